package pt.tmn.android.mprosurf.database.data_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import leagueserver.LeagueServerRule;
import pt.tmn.android.mprosurf.providers.DBProvider;

@RunWith(RobolectricTestRunner.class)
public class VideosControllerTest {

    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateStoresTheStageVideosOnce() {
        VideosController controller = new VideosController(context);
        assertTrue(controller.update("http://surf.example/rss/videos/etapa-2.xml", "Etapa 2 Peniche"));
        assertTrue(controller.update("http://surf.example/rss/videos/etapa-2.xml", "Etapa 2 Peniche"));
        assertFalse(controller.update("http://surf.example/rss/videos/etapa-9.xml", "Etapa 9"));

        // RankingGalleryFragment's query.
        try (Cursor c = context.getContentResolver().query(DBProvider.VIDEO_URI, null, "stage_name LIKE 'Etapa 2 Peniche'", null, "pub_date DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("etapa-2-video-2", c.getString(c.getColumnIndex("uid")));
            assertEquals("http://surf.example/media/videos/etapa-2-dia-2.png", c.getString(c.getColumnIndex("image_url")));
            assertEquals("http://surf.example/media/videos/etapa-2-dia-2.mp4", c.getString(c.getColumnIndex("video_url")));
        }
    }
}
