/*
 * Checks that the video screen loads the url passed in PATH_EXTRA and starts playing only after
 * the prepared callback runs and the main looper is idled. After that, each tap on the video
 * switches between pause and play.
 */
package pt.tmn.android.mprosurf.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.tmn.android.mprosurf.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    /**
     * Sends a single ACTION_DOWN at (10, 10), with the current uptime as both the down time and
     * the event time; the test treats that one event as a tap.
     */
    private static void tap(VideoView video) {
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void playsTheGivenVideoOnceReadyAndATapPausesAndResumes() {
        String path = "http://surf.example/media/videos/final.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.PATH_EXTRA, path);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) activity.findViewById(R.id.surfaceView);
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertFalse(video.isPlaying());

        // The prepared callback is invoked by hand with a null player. The main looper is then
        // idled, so anything the callback posts has run before isPlaying is checked.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        tap(video);
        assertFalse(video.isPlaying());
        tap(video);
        assertTrue(video.isPlaying());
    }
}
