package pt.tmn.android.mprosurf.database.data_manager;

import static org.junit.Assert.assertEquals;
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
        assertTrue(new NewsController(context).update());

        List<String> titles = new ArrayList<>();
        // NewsFragment's order.
        try (Cursor c = context.getContentResolver().query(DBProvider.NEWS_URI, null, null, null, "pub_date DESC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("title")));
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
            assertEquals(80, c.getInt(c.getColumnIndex("width")));
            assertEquals("http://surf.example/live/etapa-2/stream.m3u8", c.getString(c.getColumnIndex("video_url")));
        }
    }
}
