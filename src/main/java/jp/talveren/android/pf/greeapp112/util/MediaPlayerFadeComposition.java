package jp.talveren.android.pf.greeapp112.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 
 * MediaPlayer with Fade In/Out sample class
 * 
 * MediaPlayerがFadeEffectを有するサウンドコンポジット
 *
 */
public class MediaPlayerFadeComposition {
	
	// grain for fade control 
	// 音量のフェードコントロール用のピッチ
	private static int FADE_GRAIN_MSEC = 50;

	// --- volume
	private static float MAX_VOLUME     = 10f; // Device Provider Max
	/**
	 * Volumes in this class run from 0 to MAX_VOLUME and are divided by it for
	 * MediaPlayer.setVolume, which takes 0 to 1, so DEFAULT_VOLUME 5 plays at 0.5.
	 */
	private static float DEFAULT_VOLUME =  5f;
	
	// --- fade duration
	private static float DEFAULT_DELAY  =  0f; // fade delay (sec.)
	private static float DEFAULT_DURATION = 0f; // fade duration (sec.)
	
	private static boolean DEFAULT_LOOP = true;
	
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Every player started by loadAndPlay is queued. Stops and fade-outs act on the head, so the
	 * oldest player fades while the newest one in mMediaPlayer keeps playing.
	 */
	private Queue<MediaPlayer> mMPq = new LinkedList<MediaPlayer>();

	/**
	 * Created with the object, so fade ticks run on the Looper of the thread that built this
	 * object.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The one fade tick in progress. fadeIn and fadeOut cancel it first, so only one fade runs at
	 * a time.
	 */
	private Runnable mCallback = null;
	
	private float mTempVolume = 0f;	 // for Fade I/O
	
	private float mVolume = 0f;		 // target volume
	private float mFadeStep = 0f;	 // fade step
	
	// for SetFadeOutAttr
	private float mStopVolume = 0f;		 // target volume
	private float mStopDuration = 0f; 	 // fade duration (sec.)
	private float mStopDelay = 0f;	 	 // fade delay (sec.)
	
	
	
	/**
	 * Constructor 
	 */
	public MediaPlayerFadeComposition() {
	}

	
	/**
	 * Constructor for for Fade Out Attribute 
	 * @param stopVolume
	 * @param stopDuration
	 * @param stopDelay
	 */
	public MediaPlayerFadeComposition(float stopVolume, float stopDuration, float stopDelay) {
		SetFadeOutAttr(stopVolume, stopDuration, stopDelay);
	}
	
	/**
	 * Setter Fade Out Attribute 
	 * @param stopVolume
	 * @param stopDuration
	 * @param stopDelay
	 */
	public void SetFadeOutAttr(float stopVolume, float stopDuration, float stopDelay) {
		mStopVolume   = stopVolume;
		mStopDuration = stopDuration;
		mStopDelay 	  = stopDelay;
	}
	
	
	/**
	 * Return player state
	 * @return
	 */
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}
	
	
	/**
	 * Load and Play (call fade in)
	 * @param activity
	 * @param resid
	 */
	public void loadAndPlay(Activity activity, int resid) {
		loadAndPlay(activity, resid, DEFAULT_LOOP, DEFAULT_VOLUME, DEFAULT_DURATION, DEFAULT_DELAY);
	}
	
	/**
	 * Load and Play (call fade in)
	 * @param activity
	 * @param resid
	 * @param isLoop
	 * @param volume
	 * @param seconds
	 * @param delay
	 */
	public void loadAndPlay(Activity activity, int resid, boolean isLoop, float volume, float seconds, float delay) {
		// The player replaced here is released once it has been stopped and dequeued.
		if ((mMediaPlayer != null) && !mMPq.contains(mMediaPlayer)) mMediaPlayer.release();
		mMediaPlayer = MediaPlayer.create(activity, resid);
		mMPq.offer(mMediaPlayer);
		
		mVolume = volume;
		
		// about 'isLoop'
		mMediaPlayer.setLooping(isLoop);
		
		// Starts silent so the fade-in, or the direct setVolume below, sets the audible level.
		mMediaPlayer.setVolume(0f, 0f);
		mMediaPlayer.start();
		
		if ((seconds > 0) || (delay > 0)) {
			// reset
			mTempVolume = 0f;
			// set fade attr
			setFadeStep(volume, seconds);
			// call fade-in
			if (delay > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						fadeIn();
					}
				}, (long)(delay * 1000));

			} else {
				// Call Fade-in immediately
				fadeIn();
			}
		} else {
			// If Fade-In attribute(secnod, delay) isn't valid
			mMediaPlayer.setVolume(mVolume/MAX_VOLUME, mVolume/MAX_VOLUME);
		}
	}
	
	
	public void stop() {
		// Stored fade-out attributes are used if any of them is positive; otherwise playback stops
		// at once.
		if ((mStopVolume > 0) || (mStopDuration > 0) || (mStopDelay > 0)) {
			stop(mStopVolume, mStopDuration, mStopDelay);
		} else {
			stop(0f, 
				 DEFAULT_DURATION,
				 DEFAULT_DELAY);
		}
	}
	
	
	/**
	 * stop (call fade out)
	 * @param stopVolume
	 * @param stopDuration
	 * @param stopDelay
	 */
	public void stop(final float stopVolume, final float stopDuration, final float stopDelay) {
		if (mMediaPlayer == null) {
			return;
		}
		if ((stopDuration > 0.0) || (stopDelay > 0.0)) {
			// fade-out setting
			mTempVolume = mVolume;
			// The step spreads the drop from the target volume to stopVolume over stopDuration.
			setFadeStep(mVolume - stopVolume, stopDuration);
			// fade-out start
			if (stopDelay > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						fadeOut();
					}
				}, (long)(stopDelay * 1000));
			} else {
				// Call Fade-out immediately
				fadeOut();
			}
		} else {
			// If fade-out attribute (duration, delay) is 0
			if (mMPq.peek() != null) {	// dequeue & middle bgm stop
				// An immediate stop takes the oldest queued player. With an empty queue the
				// current player is stopped without dequeuing.
				stopDequeued(mMPq.poll());
			} else {
				mMediaPlayer.stop();
			}
		}
	}
	
	
	public void pause() {
		if (mMediaPlayer != null) mMediaPlayer.pause();
	}
	
	
	public void restart() {
		if (mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
		}
	}
	
	
	public void release() {
		for (MediaPlayer player : mMPq) if (player != mMediaPlayer) player.release();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMPq.clear();
	}

	
	// Fade In/Out
	private void fadeIn() {
		// A fade-out still running for an older player ends here, its player stopped at once.
		if ((mCallback != null) && (mMPq.size() > 1)) stopDequeued(mMPq.poll());
		removeCallback();
		registAndStartFadeInCallback();
	}
	
	private Runnable getFadeInCallback() {
		return new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer == null) return;
				// A step under 0.001 ends the loop without rescheduling.
				if (mFadeStep < 0.001 ) return;
				mTempVolume += mFadeStep;
				// The last volume set is at most mVolume. With step 0.125 toward 5, the tick at
				// 5.0 is applied and the tick at 5.125 ends the fade.
				if (mTempVolume > mVolume) {
					removeCallback();
				} else {
					mMediaPlayer.setVolume(mTempVolume/MAX_VOLUME, mTempVolume/MAX_VOLUME);
					mHandler.postDelayed(this, FADE_GRAIN_MSEC);
				}
			}
		};
	}

	
	private void fadeOut() {
		removeCallback();
		registAndStartFadeOutCallback();
	}
	
	private Runnable getFadeOutCallback() {
		return new Runnable() {
			@Override
			public void run() {
				// With the queue empty, every player has already been stopped.
				if ((mMediaPlayer == null) || (mMPq.peek() == null)) return;
				if (mFadeStep < 0.001 ) return;
				mTempVolume -= mFadeStep;
				// Once the volume drops below zero, the head player is dequeued and stopped, and
				// later players stay in the queue.
				if (mTempVolume < 0f) {
					removeCallback();
					stopDequeued(mMPq.poll());
				} else {
					mMPq.peek().setVolume(mTempVolume/MAX_VOLUME, mTempVolume/MAX_VOLUME);
					mHandler.postDelayed(this, FADE_GRAIN_MSEC);
				}
			}
		};
	}

	
	/**
	 * Stops a player taken off the queue, and releases it unless it is still the current one.
	 */
	private void stopDequeued(MediaPlayer player) {
		player.stop();
		if (player != mMediaPlayer) player.release();
	}
	
	
	/**
	 * This is the step per FADE_GRAIN_MSEC tick: 5 over 2 s is 40 ticks of 0.125. Under 1 ms, the
	 * whole amount is applied in one tick.
	 */
	private void setFadeStep(float inVolume, float inSec) {
		if (inSec < 0.001f) {
			mFadeStep = inVolume;
		} else {
			mFadeStep = inVolume / (inSec / (FADE_GRAIN_MSEC/1000f) );
		}
	}
	
	
	private void registAndStartFadeInCallback() {
		// Does nothing while another callback is registered.
		if (mCallback == null) {
			mCallback = getFadeInCallback();
			mHandler.postDelayed(mCallback, 0);
		}
	}
	
	
	private void registAndStartFadeOutCallback() {
		if (mCallback == null) {
			mCallback = getFadeOutCallback();
			mHandler.postDelayed(mCallback, 0);
		}
	}
	
	
	private void removeCallback() {
		if (mCallback != null) {
			mHandler.removeCallbacks(mCallback);
			mCallback = null;
		}
	}
	
}
