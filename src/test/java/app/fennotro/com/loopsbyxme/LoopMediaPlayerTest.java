/*
 * Checks that LoopMediaPlayer loops a file by chaining MediaPlayers, handing volume and speed from
 * each player to the next. The nested shadow records playback params and the next player, which
 * the stock shadow does not, so the test can read both. Private fields of the loop are read with
 * App.field to follow which player is current and which is queued.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * This shadow replaces Robolectric's own for every MediaPlayer in this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopMediaPlayerTest.DeviceMediaPlayer.class)
public class LoopMediaPlayerTest {

    /** ShadowMediaPlayer with the device's playback speed and next player, which Robolectric leaves out. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so speed() reads 1 until the code sets another rate.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);
        private MediaPlayer next;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            // Only stored, so nothing starts the next player; the test starts it by hand.
            this.next = next;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    static float speed(MediaPlayer player) {
        return ((DeviceMediaPlayer) shadowOf(player)).params.getSpeed();
    }

    static MediaPlayer next(MediaPlayer player) {
        return ((DeviceMediaPlayer) shadowOf(player)).next;
    }

    @Test
    public void loopsAFileHandingEachPassOverToTheNextPlayer() throws Exception {
        String path = App.download("Christian Loops", "Loop (A) 90BPM.mp3").getAbsolutePath();
        // Registers a 1000 ms file with no prepare delay, so playback completes within
        // App.idle(1000).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.context(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        LoopMediaPlayer loop = LoopMediaPlayer.create(App.context(), 0, path, null);
        MediaPlayer first = App.field(loop, "mCurrentPlayer");
        MediaPlayer second = App.field(loop, "mNextPlayer");
        assertNotSame(first, second);
        assertSame(second, next(first));

        loop.start();
        assertTrue(first.isPlaying());
        loop.setVolume(0.5f);
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);
        loop.setPlaybackRate(1.5f);
        assertEquals(1.5f, speed(first), 0);

        // After completion, the first player is released, the second becomes current with volume
        // 0.5 and speed 1.5, and a new prepared third player is queued behind it.
        App.idle(1000);
        assertSame(second, App.field(loop, "mCurrentPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(0.5f, shadowOf(second).getLeftVolume(), 0);
        assertEquals(1.5f, speed(second), 0);
        MediaPlayer third = App.field(loop, "mNextPlayer");
        assertNotSame(second, third);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(third).getState());
        assertSame(third, next(second));

        // Performs the handover a device would do itself.
        second.start();

        loop.stop();
        assertFalse(second.isPlaying());
        // Set while stopped, then expected on the current player once start runs.
        loop.setVolume(0.25f);
        loop.setPlaybackRate(0.75f);
        loop.start();
        assertEquals(0.25f, shadowOf(second).getLeftVolume(), 0);
        assertEquals(0.75f, speed(second), 0);

        // A path with no registered media: start and stop must not throw, and no current player is
        // made.
        LoopMediaPlayer missing = LoopMediaPlayer.create(App.context(), 0, path + ".gone", null);
        missing.start();
        missing.stop();
        assertNull(App.field(missing, "mCurrentPlayer"));
    }
}
