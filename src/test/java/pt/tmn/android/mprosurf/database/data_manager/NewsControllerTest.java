/*
 * Runs NewsController.update against the league server rule, first on the feed it serves and then
 * on a two-item feed routed in the test, and reads the news table through DBProvider. Checks that
 * repeated updates don't duplicate items, that dates are stored as sortable text, which columns an
 * item fills from the feed, and that an item without an enclosure is still stored with no image.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import leagueserver.LeagueServer;
import leagueserver.LeagueServerRule;
import pt.tmn.android.mprosurf.providers.DBProvider;

@RunWith(RobolectricTestRunner.class)
public class NewsControllerTest {

    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateStoresTheFeedItemsOnce() {
        assertTrue(new NewsController(context).update());
        // Run twice; the list below must still hold each of the four titles once.
        assertTrue(new NewsController(context).update());

        List<String> titles = new ArrayList<>();
        // NewsFragment's order.
        try (Cursor c = context.getContentResolver().query(DBProvider.NEWS_URI, null, null, null, "pub_date DESC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("title")));
                // pub_date is stored as yyyy-MM-dd HH:mm:ss, so the text order used by pub_date
                // DESC is also time order.
                assertTrue(c.getString(c.getColumnIndex("pub_date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                assertTrue(c.getString(c.getColumnIndex("image_url")).endsWith(".jpg"));
            }
        }
        assertEquals("[Peniche abre a segunda etapa da liga, Carolina Mendes lidera o ranking feminino,"
                + " Wild cards confirmados para Peniche, Tiago Marques vence na Ericeira]", titles.toString());

        try (Cursor c = context.getContentResolver().query(DBProvider.NEWS_URI, null, "title LIKE 'Peniche%'", null, null)) {
            c.moveToFirst();
            assertEquals("Supertubos recebe a segunda etapa da liga com ondas de dois metros. As primeiras baterias começam às 8h.",
                    c.getString(c.getColumnIndex("description")));
            assertEquals("http://www.onfiresurfmag.com/media/noticia-1.jpg", c.getString(c.getColumnIndex("image_url")));
            // The item also keeps its enclosure image, a width of 80 and a video URL.
            assertEquals(80, c.getInt(c.getColumnIndex("width")));
            assertEquals("http://surf.example/live/etapa-2/stream.m3u8", c.getString(c.getColumnIndex("video_url")));
        }
    }

    @Test
    public void anItemWithoutEnclosuresIsStoredWithoutImageWithTheRest() {
        // With String.format, the first %s and %1$s both take the title, and the last %s takes the
        // second argument, an enclosure element or nothing.
        String item = "<item><title>%s</title><link>http://www.onfiresurfmag.com/%1$s</link>"
                + "<pubDate>Mon, 01 Jul 2024 10:00:00 +0000</pubDate><content:encoded>Texto</content:encoded>%s</item>";
        // Declares the content prefix so the content:encoded elements are namespace-valid XML.
        String feed = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Surf</title><language>pt-PT</language>"
                + String.format(item, "Sem imagem", "") + String.format(item, "Com imagem",
                "<enclosure url=\"http://www.onfiresurfmag.com/media/noticia-1.jpg\" type=\"image/jpg\" />") + "</channel></rss>";
        league.server.route("/feed/", ex -> LeagueServer.send(ex, 200, "application/rss+xml", feed));
        assertTrue(new NewsController(context).update());

        // Sorted by title, "Com imagem" comes before "Sem imagem".
        try (Cursor c = context.getContentResolver().query(DBProvider.NEWS_URI, null, null, null, "title")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("http://www.onfiresurfmag.com/media/noticia-1.jpg", c.getString(c.getColumnIndex("image_url")));
            c.moveToNext();
            assertEquals("Sem imagem", c.getString(c.getColumnIndex("title")));
            // The item without an enclosure is still stored, with a null image_url.
            assertNull(c.getString(c.getColumnIndex("image_url")));
        }
    }
}
