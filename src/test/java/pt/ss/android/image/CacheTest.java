/*
 * Drives Cache.loadBitmap against the league server rule, whose one route answers with a 40x30
 * PNG, and waits for results by idling the main looper. One test checks the download, the scaling
 * and a memory hit on a second view; the other checks that a late download for a view's older key
 * doesn't replace the image of its current key.
 */
package pt.ss.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test expects the 40-pixel-wide PNG to come back 20 pixels wide from this cache.
     */
    private final Cache cache = new Cache(1 << 20, 20, 15);

    @Before
    public void servePhotos() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        league.server.route("/foto", ex -> LeagueServer.send(ex, 200, "image/png", png.toByteArray()));
    }

    @Test
    public void downloadsResizesAndThenServesFromMemory() throws Exception {
        ImageView first = new ImageView(app);
        cache.loadBitmap(app, "http://images.example/foto.png", first, false, 0);
        assertEquals(20, waitForBitmap(first).getWidth());

        ImageView second = new ImageView(app);
        cache.loadBitmap(app, "http://images.example/foto.png", second, false, 0);
        // No looper idling here: a cached key sets the drawable during the call itself.
        assertTrue(second.getDrawable() instanceof BitmapDrawable);
        // Only the first load reached the server.
        assertEquals(1, league.server.getRequests().size());
    }

    @Test
    public void aRecycledViewKeepsTheImageOfItsNewKey() throws Exception {
        ImageView row = new ImageView(app);
        ImageView other = new ImageView(app);
        cache.loadBitmap(app, "http://images.example/foto1.png", row, false, 0);
        Bitmap first = waitForBitmap(row);
        // The row is shown for another image, then back for the cached one before that download ends.
        cache.loadBitmap(app, "http://images.example/foto2.png", row, false, 0);
        cache.loadBitmap(app, "http://images.example/foto1.png", row, false, 0);
        // Downloads run one at a time, so this one ends after the row's.
        cache.loadBitmap(app, "http://images.example/foto3.png", other, false, 0);
        waitForBitmap(other);
        // By now the foto2 download has finished too, and the row must still show the foto1 bitmap
        // from the first load.
        assertSame(first, ((BitmapDrawable) row.getDrawable()).getBitmap());
    }

    private static Bitmap waitForBitmap(ImageView view) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds; if no bitmap arrives,
        // the cast or getBitmap fails instead of an assertion.
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
