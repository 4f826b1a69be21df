/*
 * Routes text commands from a web page's JavaScript to background music and sound effects:
 * landApp_playSound splits each command and dispatches to bgmCall, seCall, bgmStop or seStop.
 * Music runs through one MediaPlayerFadeComposition, created on the first bgmCall and reused after
 * that, with its fade-out attributes refreshed on each call. Effects play through a SoundPool that
 * seLoad must build before seCall does anything, and pause releases that pool, so seLoad is needed
 * again afterwards. The public methods are synchronized on the instance, so calls from the
 * JavaScript bridge and from the activity do not interleave.
 */
package jp.talveren.android.pf.greeapp112.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Field;
import java.util.HashMap;

import jp.talveren.android.pf.greeapp112.R;

/*
 * MediaPlayerクラス, SoundPoolクラスをマネージメントするメインクラス
 * ＜概要＞
 * 
 */
public class SoundManager extends Activity {
	
 	//並行管理するストリーム数
	public static final int SOUNDPOOL_MAXSTREAM_COUNT = 100;
	/**
	 * Effect volumes are divided by this to reach SoundPool's 0 to 1 range, so the default effect
	 * volume of 10 plays at 0.5.
	 */
	private static final float MAX_VOLUME = 20;
	
	// SE ResouceID Prefix
	private static final String SE_PREFIX = "se_";
	
	/**
	 * The first '/'-separated field of a command picks one of these kinds, for example "3" stops
	 * the music at once and "2/name" plays the effect named name.
	 */
	private static final int GREE_PLAY_BGM 		= 1;
	private static final int GREE_PLAY_SE  		= 2;
	private static final int GREE_STOP_BGM  	= 3;
	private static final int GREE_STOP_SE  		= 4;

	
	private MediaPlayerFadeComposition mMediaPlayerCom;

	private SoundPool   mSoundPool;
	
	/**
	 * Holds -1 while no music is playing; bgmCall compares against it to ignore a repeated request
	 * for the same track.
	 */
	private int 	mBgmId 		= -1;
	private HashMap<String, Integer> mSoundPoolMap = new HashMap<String, Integer>();
	private int 	mSeId		= -1;
	/**
	 * Stream id from the last SoundPool.play, stopped before the next effect starts so that only
	 * the latest effect keeps sounding.
	 */
	private int     mIdInPlay	= -1;
	// Runs the delayed SEs; seStop drops those still waiting.
	private Handler mSeHandler	= new Handler();

	Activity mActivity = null;
	
	public SoundManager(Activity activity) {
		mActivity = activity;
	}

	
	/**
	 * Commands are "kind/args" split on '/'. An empty command stops a playing BGM and returns.
	 */
	@JavascriptInterface
	synchronized public void landApp_playSound(String cmdStr) {
		if (cmdStr == null) return;
		if (cmdStr.length() == 0) {
			if ((mMediaPlayerCom != null) && (mMediaPlayerCom.isPlaying())){
				mMediaPlayerCom.stop();
			}
			mBgmId = -1;
			return;
		}
		
		String[] cmdParam = cmdStr.split("/"); 
		if (cmdParam.length == 0) return;

		// A non-numeric kind makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(cmdParam[0])) {
			case GREE_PLAY_BGM:
				// Two fields play looped at volume 5 with no fades; nine fields give the loop
				// flag, volume, fade-in duration and delay, then fade-out volume, duration and
				// delay. Any other count plays nothing, but the pending effects are still stopped.
				if 		(cmdParam.length == 2) bgmCall(cmdParam[1], true, 5.0f, 0, 0, 0, 0, 0);
				else if (cmdParam.length == 9) bgmCall(cmdParam[1], Integer.parseInt(cmdParam[2]) != 0, Float.parseFloat(cmdParam[3]),
													   Float.parseFloat(cmdParam[4]), Float.parseFloat(cmdParam[5]),
													   Float.parseFloat(cmdParam[6]), Float.parseFloat(cmdParam[7]), Float.parseFloat(cmdParam[8]));		
				seStop();		// Android だけ
				break;
			case GREE_PLAY_SE:
				// Two fields play once at volume 10; four fields add the loop count and volume,
				// and six fields add two more values, the last being the start delay in seconds.
				if 		(cmdParam.length == 2) seCall(cmdParam[1], 0, 10f, 0, 0);
				else if (cmdParam.length == 4) seCall(cmdParam[1], Integer.parseInt(cmdParam[2]), Float.parseFloat(cmdParam[3]), 0, 0);
				else if (cmdParam.length == 6) seCall(cmdParam[1], Integer.parseInt(cmdParam[2]), Float.parseFloat(cmdParam[3]),
													  Float.parseFloat(cmdParam[4]), Float.parseFloat(cmdParam[5]));		
				break;
			case GREE_STOP_BGM:
				// Without exactly three stop values the music stops at once, since all-zero
				// attributes skip the fade.
				if (cmdParam.length == 4)
					bgmStop(Float.parseFloat(cmdParam[1]), Float.parseFloat(cmdParam[2]), Float.parseFloat(cmdParam[3]));
				else
					bgmStop(0, 0, 0);
				break;
			case GREE_STOP_SE:
				seStop();
				break;
			// An unknown kind stops both the music and the effects.
			default:
				if ((mMediaPlayerCom != null) && (mMediaPlayerCom.isPlaying())) mMediaPlayerCom.stop();
				mBgmId = -1;
				seStop();
				break;
		}
	}
	

	synchronized public void bgmCall(final String resName, final boolean loop, final float volume, final float duration, final float delay, 
			   					     final float stopVolume, final float stopDuration, final float stopDelay) {
		
		final int bgmId = getResourceIdByName(resName);
		
		// getResourceIdByName gives -1 for a name with no raw resource.
		if (bgmId < 0) return;
		if (bgmId == mBgmId) return;
		
		// --- stop bgm
		if ((mMediaPlayerCom != null) && (mMediaPlayerCom.isPlaying()) ) mMediaPlayerCom.stop();
		// The fade-out attributes are stored before loading, so a later stop() without arguments
		// fades with this call's values.
		if (mMediaPlayerCom == null)
			mMediaPlayerCom = new MediaPlayerFadeComposition(stopVolume, stopDuration, stopDelay);
		else
			mMediaPlayerCom.SetFadeOutAttr(stopVolume, stopDuration, stopDelay);
		
		// --- load & play bgm
		mMediaPlayerCom.loadAndPlay(mActivity, bgmId, loop, volume, duration, delay);
		mBgmId 	= bgmId;
	}


	synchronized public void bgmStop(float stopVolume, float stopDuration, float stopDelay) {
		if ((mMediaPlayerCom != null) && (mMediaPlayerCom.isPlaying()) ) mMediaPlayerCom.stop(stopVolume, stopDuration, stopDelay);		
		mBgmId 		= -1;
	}
	
	
	synchronized public void seCall(final String resName, final int loop, final float volume, final float duration, final float delay) {
		if (mSoundPool == null) return;
		
		
		final Integer idObj = mSoundPoolMap.get(resName);
		if (idObj == null) return;
		final int soundId = idObj.intValue();
		if (mIdInPlay > 0) mSoundPool.stop(mIdInPlay);
		
		// Delay 対応
		if (delay > 0) {
			mSeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// the pool may have been released by pause() or release() meanwhile
					if (mSoundPool == null) return;
					// Arguments are left and right volume, priority 1, loop count and normal rate.
					mIdInPlay = mSoundPool.play(soundId, volume/MAX_VOLUME, volume/MAX_VOLUME, 1, loop, 1f);
				}
			}, (long)(delay * 1000));
		} else {
			mIdInPlay = mSoundPool.play(soundId, volume/MAX_VOLUME, volume/MAX_VOLUME, 1, loop, 1f);
		}
		mSeId 		= soundId;
	}


	synchronized public void seStop() {
		// A null token removes every runnable posted to this handler, so no queued effect starts
		// after the stop.
		mSeHandler.removeCallbacksAndMessages(null);
		if (mSoundPool != null) {
			mSoundPool.stop(mIdInPlay);
		}
		mSeId 		= -1;
	}
	
	
	synchronized public void pause() {
		if (mMediaPlayerCom != null) mMediaPlayerCom.pause();
		if (mSoundPool != null) {
			// Releasing the pool invalidates the loaded sound ids; seLoad rebuilds the pool and
			// clears and refills the map.
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	
	
	synchronized public void restart() {
		if (mMediaPlayerCom != null) mMediaPlayerCom.restart();
	}
	
	
	synchronized public void release() {
		if (mMediaPlayerCom != null) {
			mMediaPlayerCom.release();
			mMediaPlayerCom = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	

	synchronized public void seLoad() {
		if (mSoundPool != null) return;
		
		mSoundPool = new SoundPool(SOUNDPOOL_MAXSTREAM_COUNT, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap.clear();
		// Each public field of R.raw whose name starts with se_ is loaded, and the map key is the
		// full field name, prefix included, which is what seCall expects.
		R.raw rawRes = new R.raw();
		Field[] fields = rawRes.getClass().getFields();
		
		// ResourcIDのPrefix文字列でSEを特定
		// => key: ResourceID Name、Value: SoundPool ID をMapにPut
		for (Field field : fields) {
			String resIdName = field.getName();
			if (  resIdName.startsWith(SE_PREFIX)  ) {
				try {
					int id = field.getInt(rawRes);
					Integer soundPoolId = mSoundPool.load(mActivity, id, 1);
					mSoundPoolMap.put(resIdName, soundPoolId);
				} catch (IllegalAccessException e) {
					Log.e("SoundManager: seLoad", "unexpected " + e);
				}
			}
		}
	}

	
	private int getResourceIdByName(String name){
		Class<?> idClass = R.raw.class;
        try {
			// The resource fields are static, so getInt takes null; an unknown name ends in
			// NoSuchFieldException and the method returns -1.
			Field idField = idClass.getField(name);
			return idField.getInt(null);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
			Log.e("SoundMa:getResIdByName",  "Unexpected " + e);
		}
		return -1;
	}

}
