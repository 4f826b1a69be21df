/*
 * Launches MainActivity through WebViewAppScreenTest.launch and calls the JavaScript interfaces
 * that the web view registers as "landApp" and "landSound", in the same way a page does.
 * Robolectric shadows record vibrations, MediaPlayer states and SoundPool playbacks, and idling
 * the main looper advances fades and delays. Every MediaPlayer the app creates lands in players in
 * creation order, so players.get(n) is the n-th track started during a test. Private SoundManager
 * fields are read by reflection to check the pool and the effect id.
 */
package net.talveren.asdk.api.webviewapp;

import static net.talveren.asdk.api.webviewapp.WebViewAppScreenTest.launch;
import static net.talveren.asdk.api.webviewapp.WebViewAppScreenTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.pf.greeapp112.MainActivity;
import jp.talveren.android.pf.greeapp112.R;
import jp.talveren.android.pf.greeapp112.util.MediaPlayerFadeComposition;
import jp.talveren.android.pf.greeapp112.util.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The page's "landApp" and "landSound" bridges, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {

    /**
     * Filled by the create listener. JUnit builds a fresh instance for each test, so the list
     * starts empty each time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        // The phone's part: the raw files are playable media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Registered before launch so that players created during startup are captured too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = launch();
        a = controller.get();
    }

    private void vibrate(long ms) throws Exception {
        Object landApp = web(a).getJavascriptInterface("landApp");
        // getMethod only finds public methods.
        Method vibrate = landApp.getClass().getMethod("vibrate", long.class);
        // from API 17 on, a page reaches only annotated methods
        assertTrue(vibrate.isAnnotationPresent(JavascriptInterface.class));
        // The bridge's class may not be public, so the method is made accessible before invoke.
        vibrate.setAccessible(true);
        vibrate.invoke(landApp, ms);
    }

    private SoundManager sound() throws Exception {
        // Checks the annotation a page needs to reach landApp_playSound before handing out the
        // bridge.
        assertTrue(SoundManager.class.getMethod("landApp_playSound", String.class).isAnnotationPresent(JavascriptInterface.class));
        return (SoundManager) web(a).getJavascriptInterface("landSound");
    }

    private ShadowSoundPool pool() throws Exception {
        // The pool is a private field, read by reflection so its shadow can report playbacks.
        Field field = SoundManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(sound()));
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void landAppVibrates() throws Exception {
        vibrate(300);
        ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
    }

    @Test
    public void noBridgeIsRegisteredBeforeApi17() throws Exception {
        // SDK_INT is set to API 16 before a second activity is launched.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
        try {
            MainActivity old = launch().get();
            for (String name : new String[] {"landApp", "landSound", "AdjustBridge"}) assertNull(web(old).getJavascriptInterface(name));
        } finally {
            // Reset in finally so later tests do not launch as API 16.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void vibrationNeedsAtMostOneSecondResumedScreenOnAndNoKeyguard() throws Exception {
        // Each of the next four calls is blocked by exactly one condition: 1001 ms is over the
        // limit, the activity is paused, the screen is off, or input is restricted.
        ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
        vibrate(1001);
        controller.pause();
        vibrate(400);
        controller.resume();
        shadowOf(a.getSystemService(PowerManager.class)).setIsScreenOn(false);
        vibrate(500);
        shadowOf(a.getSystemService(PowerManager.class)).setIsScreenOn(true);
        shadowOf(a.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        vibrate(600);
        assertFalse(vibrator.isVibrating());

        shadowOf(a.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        // 1000 ms with every condition met does vibrate, so the limit is inclusive.
        vibrate(1000);
        assertEquals(1000, vibrator.getMilliseconds());
    }

    @Test
    public void landSoundPlaysBgmAndSoundEffectAndStops() throws Exception {
        // Kind 1 plays a looping background track from the raw resource with that name.
        sound().landApp_playSound("1/bgm_title");
        MediaPlayer bgm = players.get(0);
        assertEquals(R.raw.bgm_title, shadowOf(bgm).getSourceResId());
        assertTrue(bgm.isPlaying() && bgm.isLooping());
        // With no volume given, the track plays at 0.5.
        assertEquals(0.5f, shadowOf(bgm).getLeftVolume(), 0.001f);

        // Kind 2 plays a sound effect on the SoundPool once, at 0.5.
        sound().landApp_playSound("2/se_click");
        ShadowSoundPool.Playback se = pool().getResourcePlaybacks(R.raw.se_click).get(0);
        assertEquals(0, se.loop);
        assertEquals(0.5f, se.leftVolume, 0.001f);

        // Kind 3 with no further fields stops the background track.
        sound().landApp_playSound("3");
        assertEquals(State.STOPPED, state(bgm));
    }

    @Test
    public void pauseHoldsTheBgmAndResumePlaysItAgain() throws Exception {
        sound().landApp_playSound("1/bgm_battle");
        MediaPlayer bgm = players.get(0);
        controller.pause();
        // Pausing the activity pauses the track; resuming restarts it, and effects still play
        // afterwards.
        assertEquals(State.PAUSED, state(bgm));
        controller.resume();
        assertTrue(bgm.isPlaying());
        sound().landApp_playSound("2/se_click");
        assertTrue(pool().wasResourcePlayed(R.raw.se_click));
    }

    @Test
    public void soundCommandForms() throws Exception {
        SoundManager sound = sound();
        sound.landApp_playSound("1/bgm_title");
        // Repeating the playing track creates no new player, and an unknown name creates none
        // either.
        sound.landApp_playSound("1/bgm_title");
        assertEquals(1, players.size());
        sound.landApp_playSound("1/bgm_none");
        assertEquals(1, players.size());

        // nine fields: no loop, volume 8, one second fade-in
        sound.landApp_playSound("1/bgm_battle/0/8/1/0/0/0/0");
        MediaPlayer battle = players.get(1);
        // Switching tracks releases the previous player, which ends in END.
        assertEquals(State.END, state(players.get(0)));
        assertFalse(battle.isLooping());
        idleFor(1100);
        // After 1100 ms the one-second fade-in has reached volume 8, read as 0.8.
        assertEquals(0.8f, shadowOf(battle).getLeftVolume(), 0.05f);

        // "3/volume/duration/delay" fades out
        sound.landApp_playSound("3/0/1/0");
        idleFor(500);
        // Halfway through the one-second fade-out the track is still playing; by 1100 ms it is
        // stopped.
        assertTrue(battle.isPlaying());
        idleFor(600);
        assertEquals(State.STOPPED, state(battle));

        sound.landApp_playSound("1/bgm_title");
        // An empty command stops the current track; a second empty command, with nothing playing,
        // does not stop the next start from working.
        sound.landApp_playSound("");
        assertEquals(State.STOPPED, state(players.get(2)));
        sound.landApp_playSound("");
        sound.landApp_playSound("1/bgm_title");
        assertTrue(players.get(3).isPlaying());

        // four fields: loop count and volume; six fields: played after the delay
        sound.landApp_playSound("2/se_coin/1/10");
        ShadowSoundPool.Playback coin = pool().getResourcePlaybacks(R.raw.se_coin).get(0);
        assertEquals(1, coin.loop);
        // Effect volume 10 is read as 0.5 and volume 4 as 0.2, one twentieth of the field.
        assertEquals(0.5f, coin.leftVolume, 0.001f);
        sound.landApp_playSound("2/se_click/0/4/3/1.5");
        // The 1.5 s delay means no playback at 1400 ms and one by 1500 ms.
        idleFor(1400);
        assertFalse(pool().wasResourcePlayed(R.raw.se_click));
        idleFor(100);
        assertEquals(0.2f, pool().getResourcePlaybacks(R.raw.se_click).get(0).leftVolume, 0.001f);
    }

    @Test
    public void unknownKindStopsBgmAndSoundEffect() throws Exception {
        SoundManager sound = sound();
        sound.landApp_playSound("1/bgm_title");
        sound.landApp_playSound("2/se_click");
        // An unknown kind stops the track and clears the effect id to -1; the next start still
        // creates a new player and plays.
        sound.landApp_playSound("9");
        assertEquals(State.STOPPED, state(players.get(0)));
        sound.landApp_playSound("1/bgm_title");
        assertTrue(players.get(1).isPlaying());
        Field seId = SoundManager.class.getDeclaredField("mSeId");
        seId.setAccessible(true);
        assertEquals(-1, seId.getInt(sound));
    }

    @Test
    public void fadesEndTheirOwnPlayers() throws Exception {
        // a track fading out stops when the next one fades in
        sound().landApp_playSound("1/bgm_title/1/5/0/0/0/2/0");
        sound().landApp_playSound("1/bgm_battle/1/5/1/0/0/0/0");
        idleFor(3000);
        // Three seconds on, the first track's player has been released.
        assertEquals(State.END, state(players.get(0)));
        // a second fade-out after the first one ended
        MediaPlayerFadeComposition bgm = new MediaPlayerFadeComposition();
        bgm.loadAndPlay(a, R.raw.bgm_title);
        bgm.stop(0, 1, 0);
        idleFor(1100);
        // A second fade-out requested after the first has finished leaves the player STOPPED.
        bgm.stop(0, 1, 0);
        idleFor(1100);
        assertEquals(State.STOPPED, state(players.get(2)));
    }
}
