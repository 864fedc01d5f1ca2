/*
 * Tests VideosController.update, which reads a video RSS feed from the league test server and
 * stores its items in DBProvider's video table under a stage name. The first test runs the same
 * feed twice and then a feed the server does not answer. It reads the rows back with the gallery's
 * query. The second test serves a hand-built feed in which one item has no media:content image.
 */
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

import leagueserver.LeagueServer;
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
        // A second update of the same feed still succeeds and, as the count below shows, adds no
        // duplicate rows.
        assertTrue(controller.update("http://surf.example/rss/videos/etapa-2.xml", "Etapa 2 Peniche"));
        // A feed the server does not serve makes update return false.
        assertFalse(controller.update("http://surf.example/rss/videos/etapa-9.xml", "Etapa 9"));

        // RankingGalleryFragment's query.
        try (Cursor c = context.getContentResolver().query(DBProvider.VIDEO_URI, null, "stage_name LIKE 'Etapa 2 Peniche'", null, "pub_date DESC")) {
            // Two rows, not four, after two updates; pub_date DESC puts the day-2 item first.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("etapa-2-video-2", c.getString(c.getColumnIndex("uid")));
            assertEquals("http://surf.example/media/videos/etapa-2-dia-2.png", c.getString(c.getColumnIndex("image_url")));
            assertEquals("http://surf.example/media/videos/etapa-2-dia-2.mp4", c.getString(c.getColumnIndex("video_url")));
        }
    }

    @Test
    public void aVideoWithoutImageIsStoredWithTheRest() {
        // The template takes the guid and an optional media:content element; both items share the
        // same pubDate.
        String item = "<item><guid>%s</guid><title>Resumo</title><description>Ondas</description><link>http://surf.example/v</link>"
                + "<videoURL>http://surf.example/v.mp4</videoURL><pubDate>Mon, 01 Jul 2024 10:00:00 +0000</pubDate>%s</item>";
        String feed = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Vídeos</title>" + String.format(item, "sem-imagem", "")
                + String.format(item, "com-imagem", "<media:content url=\"http://surf.example/v.png\" />") + "</channel></rss>";
        league.server.route("/rss/videos/nova.xml", ex -> LeagueServer.send(ex, 200, "application/rss+xml", feed));
        assertTrue(new VideosController(context).update("http://surf.example/rss/videos/nova.xml", "Etapa 3 Nazaré"));

        assertEquals(2, DBProvider.getNRows(context, DBProvider.VIDEO_URI, "stage_name LIKE 'Etapa 3 Nazaré'"));
        // Only the item with media:content has this image_url, yet the count of two above shows
        // the imageless item is stored too.
        assertEquals(1, DBProvider.getNRows(context, DBProvider.VIDEO_URI, "image_url LIKE 'http://surf.example/v.png'"));
    }
}
