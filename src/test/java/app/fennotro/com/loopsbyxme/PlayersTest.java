/*
 * Robolectric tests that drive the loop player screens through clicks, touches and idle time on
 * the main looper, then check both the on-screen text and the ExoPlayer state read through the
 * screen's player field. The play(), playing() and player() helpers are shared with PlaylistsTest.
 * The tests share the static Global index, the files put in place by App.download and the playlist
 * file. A screen is reached from MainActivity after App.setPaid. Each test that closes its screen
 * calls assertReleasedOnDestroy last, so the playback thread is checked only after pause, stop and
 * destroy.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The loop at row 6 of the Loops tab. It is used both as the asset path the player is expected
     * to open and as the name a download is saved under.
     */
    private static final String FOREVER = "Forever (Jason Nelson) 127BPM.mp3";

    /**
     * Reads the field named player through App.field, so the same helper serves PlayerActivityExo,
     * PreviewPlayerActivityNew and PlayerPlaylistActivityExo.
     */
    static SimpleExoPlayer player(Object screen) {
        return App.field(screen, "player");
    }

    /**
     * The playback rate. Tests compare it with the shown tempo divided by the loop's BPM: 128
     * shown for a 127BPM loop gives 128/127, about 1.0079.
     */
    static float speed(Object screen) {
        return player(screen).getPlaybackParameters().speed;
    }

    /**
     * Reads the Uri from the source's media item, so each expected file is checked by its full
     * path.
     */
    static Uri uri(MediaSource source) {
        return source.getMediaItem().playbackProperties.uri;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The Loops tab's row at position, played by a paid user. */
    static PlayerActivityExo play(int position) {
        return playing(position).get();
    }

    /**
     * Paid is set before App.start, so the main screen starts with it. Returning the controller
     * rather than the activity lets a test run the lifecycle itself.
     */
    static ActivityController<PlayerActivityExo> playing(int position) {
        App.setPaid();
        MainActivity activity = App.start();
        App.loopList(activity).getChildAt(position).findViewById(R.id.btnplay).performClick();
        return App.nextScreen(activity, PlayerActivityExo.class);
    }

    /** Closes the screen as Android does after finish(); its player's thread must end with it. */
    static void assertReleasedOnDestroy(ActivityController<?> screen) throws InterruptedException {
        // The thread is taken before destroy, while the player is still reachable. join waits at
        // most 5 s, so a thread that outlives release fails the test instead of hanging it.
        Thread playback = player(screen.get()).getPlaybackLooper().getThread();
        screen.pause().stop().destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    static long spinMillis(android.app.Activity screen) {
        // Returns the duration of the animation on the spinning button. If no animation is set,
        // getAnimation gives null and the call throws.
        return screen.findViewById(R.id.imageButton).getAnimation().getDuration();
    }

    @Test
    public void loopPlayerPlaysAndTakesEveryControl() throws Exception {
        ActivityController<PlayerActivityExo> controller = playing(6);
        PlayerActivityExo screen = controller.get();
        SimpleExoPlayer player = player(screen);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Uri.fromFile(new File("/android_asset/Christian Loops/" + FOREVER)), uri(screen.mAudioSource1));
        assertEquals("Forever (Jason Nelson) 127BPM", text(screen, R.id.textView4));

        // The play/stop controls are driven by a bare ACTION_DOWN touch, not a click. The button
        // text turns to PLAY while paused.
        App.touch(screen.findViewById(R.id.buttonplaystop), MotionEvent.ACTION_DOWN);
        assertFalse(player.getPlayWhenReady());
        assertEquals("PLAY", text(screen, R.id.buttonplaystop));
        App.touch(screen.findViewById(R.id.imageButton), MotionEvent.ACTION_DOWN);
        assertTrue(player.getPlayWhenReady());

        // One step up adds 1 BPM: 127 becomes 128, and the speed becomes 128/127.
        App.tap(screen.findViewById(R.id.buttonupTempo));
        assertEquals("128", text(screen, R.id.textViewtempo));
        assertEquals(128f / 127, speed(screen), 1e-4);
        App.tap(screen.findViewById(R.id.buttondownTempo));
        App.tap(screen.findViewById(R.id.buttondownTempo));
        assertEquals("126", text(screen, R.id.textViewtempo));
        // A long press on tap-tempo returns to the loop's own 127 and a speed of exactly 1.
        screen.findViewById(R.id.buttontaptempo).performLongClick();
        assertEquals("127", text(screen, R.id.textViewtempo));
        assertEquals(1f, speed(screen), 1e-6);
        for (int i = 0; i < 10; i++) {
            App.tap(screen.findViewById(R.id.buttonupTempo));
        }
        // After ten steps up (137), reset restores both the text and the speed.
        screen.findViewById(R.id.buttonreset).performClick();
        assertEquals(1f, speed(screen), 1e-6);
        assertEquals("127", text(screen, R.id.textViewtempo));
        // Two touches pause and then resume, which leaves the spin animation at 2500 ms.
        App.touch(screen.findViewById(R.id.imageButton), MotionEvent.ACTION_DOWN);
        App.touch(screen.findViewById(R.id.imageButton), MotionEvent.ACTION_DOWN);
        assertEquals(2500, spinMillis(screen));

        ((SeekBar) screen.findViewById(R.id.seekBar2)).setProgress(40);
        assertEquals(0.4f, player.getVolume(), 1e-6);
        screen.findViewById(R.id.imageViewVol).performClick();
        assertEquals(1f, player.getVolume(), 1e-6);
        screen.findViewById(R.id.imageViewVol).performClick();
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.seekBar2)).getProgress());

        // The fade button stops playback within 2 s, clears the fade flag and puts the volume back
        // to 0.5, the value seekBar2 was left at.
        screen.findViewById(R.id.imageButton5).performClick();
        App.idle(2000);
        assertFalse(player.getPlayWhenReady());
        assertFalse(screen.fade);
        assertEquals(0.5f, player.getVolume(), 1e-6);

        // Next moves to row 7. Its title shows "3/4" while its file name holds "3:4", and its
        // tempo text comes from the 144BPM in the name.
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(7, Global.getInstance().selectedSongIndex);
        assertEquals("Good Good Father (Chris Tomlin) 144BPM 3/4", text(screen, R.id.textView4));
        assertEquals("144", text(screen, R.id.textViewtempo));
        assertEquals(Uri.fromFile(new File("/android_asset/Christian Loops/Good Good Father (Chris Tomlin) 144BPM 3:4.m4a")),
                uri(screen.mAudioSource1));
        screen.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals(6, Global.getInstance().selectedSongIndex);

        // Back finishes the screen; destroying it must then end the playback thread.
        screen.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(screen.isFinishing());
        assertReleasedOnDestroy(controller);
    }

    @Test
    public void heldTempoButtonsRepeatAndStopAtHalfAndOneAndAHalfTimes() {
        PlayerActivityExo screen = play(6);
        View up = screen.findViewById(R.id.buttonupTempo);
        // Holding up gives the first step after the long-press timeout. Another 1350 ms adds two
        // more (128 to 130), and after ACTION_UP no more steps come even 5 s later.
        App.touch(up, MotionEvent.ACTION_DOWN);
        App.idle(ViewConfiguration.getLongPressTimeout());
        assertEquals("128", text(screen, R.id.textViewtempo));
        App.idle(700 + 650);
        assertEquals("130", text(screen, R.id.textViewtempo));
        App.touch(up, MotionEvent.ACTION_UP);
        App.idle(5000);
        assertEquals("130", text(screen, R.id.textViewtempo));

        // Seventy steps from 130 would reach 200, but the tempo stops at 1.5 × 127 = 190.5. Then
        // 140 steps down stop at 0.5 × 127 = 63.5.
        for (int i = 0; i < 70; i++) {
            App.tap(up);
        }
        assertEquals("190.5", text(screen, R.id.textViewtempo));
        assertEquals(1.5f, speed(screen), 1e-6);
        for (int i = 0; i < 140; i++) {
            App.tap(screen.findViewById(R.id.buttondownTempo));
        }
        assertEquals("63.5", text(screen, R.id.textViewtempo));
        assertEquals(0.5f, speed(screen), 1e-6);
    }

    @Test
    public void threeTapsSetTheTappedTempo() throws Exception {
        PlayerActivityExo screen = play(6);
        View tap = screen.findViewById(R.id.buttontaptempo);
        // Real sleeps are used because tap tempo reads the wall clock. Two 400 ms gaps give about
        // 150 BPM, so only a range is checked. The speed tolerance of 1e-3 allows for the rounded
        // text.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(i == 0 ? 0 : 400);
            App.tap(tap);
        }
        double bpm = Double.parseDouble(text(screen, R.id.textViewtempo));
        assertTrue(bpm >= 127 / 2.0 && bpm <= 150);
        assertEquals(bpm / 127, speed(screen), 1e-3);
    }

    @Test
    public void tapTempoAveragesTheGapsAndClampsToTheSongsRange() {
        PlayerActivityExo screen = play(6);
        // Tap times are put in place directly so the result is exact. The gaps of 400 and 600 ms
        // average 500 ms, and 60000/500 = 120 BPM.
        screen.tapTimeArray.clear();
        for (long time : new long[] {0, 400, 1000}) {
            screen.tapTimeArray.add(new Date(time));
        }
        assertEquals(120, screen.computeBPM(), 1e-9);
        screen.tapTimeArray.clear();
        // Gaps of 100 ms would give 600 BPM, which is clamped to 1.5 × 127 = 190.5.
        for (long time : new long[] {0, 100, 200}) {
            screen.tapTimeArray.add(new Date(time));
        }
        assertEquals(127 * 1.5, screen.computeBPM(), 1e-9);
    }

    @Test
    public void aLoopIsTakenFromDownloadsBeforeAssetsAndAsM4aBeforeMp3() throws Exception {
        // A downloaded mp3 of the same name is chosen over the asset.
        File mp3 = App.download("Christian Loops", FOREVER);
        PlayerActivityExo screen = play(6);
        assertEquals(Uri.fromFile(mp3), uri(screen.mAudioSource1));

        // Once an m4a download exists, asking by the mp3 name still opens the m4a.
        File m4a = App.download("Christian Loops", "Forever (Jason Nelson) 127BPM.m4a");
        screen.openFileWithName(FOREVER);
        assertEquals(Uri.fromFile(m4a), uri(screen.mAudioSource1));
    }

    @Test
    public void loopVariantsShowTheirButtonsAndQueueTheirFiles() throws Exception {
        // Variants carry {n} before the extension. A {2} and a {4} exist with no {3}, so
        // frame_loop3 stays hidden while frame_loop4 shows.
        File second = App.download("Christian Loops", "Forever (Jason Nelson) 127BPM {2}.mp3");
        File fourth = App.download("Christian Loops", "Forever (Jason Nelson) 127BPM {4}.m4a");
        App.download("Secular Loops", "Closer - Wrap Me In Your Arms (William McDowell) 65BPM {2}.mp3");
        PlayerActivityExo screen = play(6);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multiLooplayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.frame_loop3).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frame_loop4).getVisibility());
        assertEquals(Uri.fromFile(second), uri(screen.mAudioSource2));
        assertEquals(Uri.fromFile(fourth), uri(screen.mAudioSource4));

        // Adding loop 2 takes effect after a real delay, so the test sleeps 1.7 s. The second file
        // then sits at index 1 of the concatenated source.
        screen.findViewById(R.id.imageButtonloop2).performClick();
        Thread.sleep(1700);
        assertEquals(2, screen.multiplleMedia.getSize());
        assertEquals(Uri.fromFile(second), uri(screen.multiplleMedia.getMediaSource(1)));

        // Row 7 has no variants, so the variant panel hides and the queue drops back to the main
        // source alone.
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.multiLooplayout).getVisibility());
        assertEquals(1, screen.multiplleMedia.getSize());
        assertEquals(uri(screen.mAudioSource1), uri(screen.multiplleMedia.getMediaSource(0)));

        // Closer's {2} is listed from another category's downloads but is not in this one.
        screen.findViewById(R.id.imageButtonPrev).performClick();
        // Two steps back from row 7 reach row 5. mAudioSource2 is then expected under
        // ChristianLoops in the files directory, the folder of the current category.
        screen.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multiLooplayout).getVisibility());
        assertEquals(Uri.fromFile(new File(App.context().getFilesDir(),
                "ChristianLoops/Closer - Wrap Me In Your Arms (William McDowell) 65BPM {2}.mp3")), uri(screen.mAudioSource2));
    }

    @Test
    public void previousAndNextWrapAroundTheList() {
        // Prev from row 0 wraps to row 11, the last of the twelve, and sets the static strAudio.
        // Next from there wraps back to 0.
        PlayerActivityExo screen = play(0);
        screen.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals(11, Global.getInstance().selectedSongIndex);
        assertEquals("Work It Out 2 (Tye Tribbett) 102BPM.mp3", PlayerActivityExo.strAudio);
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(0, Global.getInstance().selectedSongIndex);
    }

    @Test
    public void previewPlaysWithTheSameControlsAndClosesAfterFiveSeconds() throws Exception {
        // No setPaid here: preview opens without paying and plays the same asset as the full
        // player.
        MainActivity activity = App.start();
        App.loopList(activity).getChildAt(6).findViewById(R.id.btnpreview).performClick();
        ActivityController<PreviewPlayerActivityNew> controller = App.nextScreen(activity, PreviewPlayerActivityNew.class);
        PreviewPlayerActivityNew screen = controller.get();
        assertTrue(player(screen).getPlayWhenReady());
        assertEquals(Uri.fromFile(new File("/android_asset/Christian Loops/" + FOREVER)), uri(screen.mAudioSource1));

        App.tap(screen.findViewById(R.id.buttonupTempo));
        assertEquals(128f / 127, speed(screen), 1e-4);
        for (int i = 0; i < 9; i++) {
            App.tap(screen.findViewById(R.id.buttonupTempo));
        }
        screen.findViewById(R.id.buttonreset).performClick();
        assertEquals(1f, speed(screen), 1e-6);
        assertEquals("127", text(screen, R.id.textViewtempo));
        App.touch(screen.findViewById(R.id.buttonplaystop), MotionEvent.ACTION_DOWN);
        assertFalse(player(screen).getPlayWhenReady());
        App.touch(screen.findViewById(R.id.buttonplaystop), MotionEvent.ACTION_DOWN);
        assertEquals(2500, spinMillis(screen));

        assertFalse(screen.isFinishing());
        // Five seconds of idle time finish the preview and leave the player idle.
        App.idle(5000);
        assertTrue(screen.isFinishing());
        assertEquals(Player.STATE_IDLE, player(screen).getPlaybackState());
        assertReleasedOnDestroy(controller);
    }

    @Test
    public void playlistPlayerOpensAtTheStoredTempoAndSavesChanges() throws Exception {
        // Entry tempos are stored as speed multipliers in strings. Setting both prefs to yes stops
        // start-up from resetting the demo playlists, which would rewrite this file.
        PlaylistsTest.writePlaylists("[{\"Sunday\":["
                + "{\"position\":\"0\",\"title\":\"Stay Real (Brandon Joiner) 94BPM.m4a\",\"tempo\":\"1.1\",\"loop\":\"Christian Loops\"},"
                + "{\"position\":\"1\",\"title\":\"Fun String Intro (XME) 87BPM [music].mp3\",\"tempo\":\"0.9\",\"loop\":\"XME Loops\"}]}]");
        App.context().getSharedPreferences("defaultplaylistinfo", 0).edit()
                .putString("defaultplaylist", "yes").putString("resetplaylist3", "yes").commit();
        App.download("Christian Loops", "Stay Real (Brandon Joiner) 94BPM {2}.m4a");
        // Listed from Christian Loops' downloads, but the entry's loop is in XME Loops.
        App.download("Christian Loops", "Fun String Intro (XME) 87BPM [music] {2}.mp3");
        App.setPaid();
        MainActivity activity = App.start();
        ListView playlists = PlaylistsTest.playlistsTab(activity);
        PlaylistsTest.open(activity, playlists, 0);
        DetailPlaylistActivity detail = App.next(activity, DetailPlaylistActivity.class);
        ListView rows = detail.findViewById(R.id.list_view);
        rows.performItemClick(null, 0, 0);
        ActivityController<PlayerPlaylistActivityExo> controller = App.nextScreen(detail, PlayerPlaylistActivityExo.class);
        PlayerPlaylistActivityExo screen = controller.get();

        // The playlist player opens paused at the stored speed: 94 × 1.1 = 103.4 is shown.
        assertFalse(player(screen).getPlayWhenReady());
        assertEquals(1.1f, speed(screen), 1e-6);
        assertEquals("103.4", text(screen, R.id.textViewtempo));
        App.touch(screen.findViewById(R.id.buttonplaystop), MotionEvent.ACTION_DOWN);
        assertTrue(player(screen).getPlayWhenReady());

        // One step up gives whole 104, not 104.4. The saved tempo becomes 104/94, about 1.10638,
        // written back to the playlist file.
        App.tap(screen.findViewById(R.id.buttonupTempo));
        assertEquals("104", text(screen, R.id.textViewtempo));
        JSONArray saved = PlaylistsTest.playlist(PlaylistsTest.saved(), "Sunday");
        assertEquals(104f / 94, Float.parseFloat(saved.getJSONObject(0).getString("tempo")), 1e-5);

        screen.findViewById(R.id.imageButtonloop2).performClick();
        Thread.sleep(1700);
        assertEquals(2, screen.multiplleMedia.getSize());
        // Entry 1 is an XME loop: 87 × 0.9 = 78.3. Its variant is looked for under XMELoops even
        // though it was downloaded under Christian Loops, and the queue resets to one source.
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(0.9f, speed(screen), 1e-6);
        assertEquals("78.3", text(screen, R.id.textViewtempo));
        assertEquals(Uri.fromFile(new File("/android_asset/XME Loops/Fun String Intro (XME) 87BPM [music].mp3")),
                uri(screen.mAudioSource1));
        assertEquals(1, screen.multiplleMedia.getSize());
        assertEquals(uri(screen.mAudioSource1), uri(screen.multiplleMedia.getMediaSource(0)));
        assertEquals(Uri.fromFile(new File(App.context().getFilesDir(), "XMELoops/Fun String Intro (XME) 87BPM [music] {2}.mp3")),
                uri(screen.mAudioSource2));
        // Next wraps from the last entry to 0, which reopens at the speed saved above.
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(0, Global.getInstance().selectedSongIndexPlayList);
        assertEquals(104f / 94, speed(screen), 1e-5);
        screen.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals(1, Global.getInstance().selectedSongIndexPlayList);
        assertReleasedOnDestroy(controller);
    }
}
