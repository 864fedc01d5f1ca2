package pt.tmn.android.mprosurf.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import pt.tmn.android.mprosurf.R;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void galleryThumbnailsUseTheImageService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String image = "http://surf.league.example/media/gallery/1102/1.png";

        // Height first, as the thumbs string takes it.
        assertEquals(context.getString(R.string.thumbs, 90, 160, 85, URLEncoder.encode(image, "UTF-8")),
                AppUtils.getImageGenUrlForDimensions(image, 160, 90));
    }
}
