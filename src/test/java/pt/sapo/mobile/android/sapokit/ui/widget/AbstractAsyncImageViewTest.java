/*
 * Tests AbstractAsyncImageView through a minimal subclass that supplies the shared
 * redirect-following client. The cases are a network download routed through a thumbnail service
 * with size and quality parameters, followed by a later load served from the cache with the server
 * stopped. They also check that a view with no size asks for the raw URL, and that a local file is
 * cropped, given a scale type, faded and shadowed. The last case covers the static cleanup of
 * persistent cached files missing from a keep list. The downloader threads outlive a test, so
 * their cache folders are repointed before a download.
 */
package pt.sapo.mobile.android.sapokit.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import org.apache.http.client.HttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.ui.R;

@RunWith(RobolectricTestRunner.class)
public class AbstractAsyncImageViewTest {

    @Rule public LeagueServerRule league = new LeagueServerRule();

    static class Img extends AbstractAsyncImageView {
        Img(Context c, AttributeSet a) { super(c, a); }
        Img(Context c, int w, int h) { super(c, w, h); }
        /**
         * Redirects are turned on, so the client follows any redirect the server sends.
         */
        @Override public HttpClient getHttpClient() {
            return MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(getContext())).getHttpClient(true);
        }
    }

    /**
     * Encodes a blank RGB image of the given size as PNG with ImageIO, so a test can check the
     * decoded width.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Polls up to 500 rounds of 10 ms, idling the main looper so the view's posted updates run,
     * then fails if the condition is still false.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The two download workers live as long as the process, but Robolectric gives every test its own cache folder. */
    static void pointWorkersAt(Context c) throws Exception {
        // Finds the downloader threads among all live threads and overwrites their two private
        // cache folder fields by reflection. The field names must match ImageDownloader's, or
        // getDeclaredField throws.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof AbstractAsyncImageView.ImageDownloader) {
                for (String name : new String[] {"cacheDirNormal", "cacheDirPersistent"}) {
                    Field f = AbstractAsyncImageView.ImageDownloader.class.getDeclaredField(name);
                    f.setAccessible(true);
                    // The name ending in "Persistent" selects the persistent folder, and the other
                    // name selects the normal one.
                    f.set(t, AbstractAsyncImageView.getCacheDir(c, name.endsWith("Persistent")));
                }
            }
        }
    }

    static int width(ImageView v) {
        // Throws ClassCastException while the view still shows something other than a decoded
        // bitmap.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void downloadsThroughThumbsAndLaterServesFromCache() throws Exception {
        byte[] image = png(40, 30);
        league.server.route("/", ex -> LeagueServer.send(ex, 200, "image/png", image));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        pointWorkersAt(activity);
        // A quality of 70 shows up as Q=70 in the thumbnail request.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.quality, "70").build();

        Img first = new Img(activity, attrs);
        root.addView(first);
        first.setImageURI(Uri.parse("http://media.example/a.png"));
        await(() -> first.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, width(first));
        // With no explicit size, both H and W are half the configured larger size; for example, a
        // larger size of 800 would give H=400 and W=400.
        int half = ImageSizeLimitsConfiguration.getInstance(activity).getLargerSize() / 2;
        String asked = league.server.getRequests().get(0);
        // Only the presence of the trailing h parameter is checked, not its value.
        assertTrue(asked, asked.startsWith("http://thumbs.example/?H=" + half + "&W=" + half
                + "&Q=70&file=" + URLEncoder.encode("http://media.example/a.png", "UTF-8") + "&h="));

        // With the server stopped, the second view can get the image only from the cache, and it
        // has it at once with no wait.
        league.server.stop();
        Img second = new Img(activity, attrs);
        root.addView(second);
        second.setImageURI(Uri.parse("http://media.example/a.png"));
        assertEquals(40, width(second));
    }

    @Test
    public void setUrlAsksThumbsOnlyWhenSized() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // -1 for width and height means no size, so the raw image URL is fetched instead of a
        // thumbnail.
        Img plain = new Img(activity, -1, -1);
        plain.setUrl(Uri.parse("http://media.example/b.png"));
        plain.downloadImage();
        await(() -> league.server.getRequests().contains("http://media.example/b.png"));

        Img sized = new Img(activity, 120, 90);
        sized.setUrl(Uri.parse("http://media.example/b.png"));
        sized.downloadImage();
        // With 120 by 90, H is the height and W the width. Q falls back to 85 when no quality
        // attribute is set, and since List.contains compares whole strings, this request carries
        // no h parameter.
        await(() -> league.server.getRequests().contains("http://thumbs.example/?H=90&W=120&Q=85&file=http%3A%2F%2Fmedia.example%2Fb.png"));
    }

    @Test
    public void fileImageIsCroppedScaledFadedAndShadowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(40, 30));
        }
        Img view = new Img(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.crop_start_x, "10px")
                .addAttribute(R.attr.scale_type_after_downloading, "CENTER_CROP")
                .addAttribute(R.attr.use_fade_animation, "true")
                .addAttribute(R.attr.shadow, "#80000000").build());
        // A file URI is decoded at once without the network, so the assertions follow with no
        // wait.
        view.setImageURI(Uri.fromFile(file));
        // With crop_start_x at 10px the bitmap comes out 10 pixels wide, and the height stays at
        // the source's 30.
        assertEquals(10, width(view));
        assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        assertTrue(view.getAnimation() instanceof AlphaAnimation);
        // The shadow colour becomes the view's ColorDrawable background.
        assertEquals(0x80000000, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void deletesPersistentImagesNotInUse() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = AbstractAsyncImageView.getCacheDir(c, true);
        // A persistent file is named with a prefix, a dot and the hex String.hashCode of its key;
        // the prefixes here differ.
        File kept = new File(dir, "1a." + Integer.toHexString("kept".hashCode()));
        File gone = new File(dir, "2b." + Integer.toHexString("gone".hashCode()));
        assertTrue(kept.createNewFile() && gone.createNewFile());
        // Only "gone" is missing from the keep list, so one file is deleted and the return value
        // counts it.
        assertEquals(1, AbstractAsyncImageView.deletePersistentsNotInUse(c, new ArrayList<String>(Arrays.asList("kept"))));
        assertTrue(kept.exists());
        assertFalse(gone.exists());
    }
}
