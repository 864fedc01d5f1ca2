/*
 * Calls GalleryController.update with a gallery URL and a stage name against the data the league
 * server rule serves, then reads the stored rows through DBProvider. A repeated update must not
 * add rows, and a failed one must return false and keep what an earlier one stored.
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

import leagueserver.LeagueServerRule;
import pt.tmn.android.mprosurf.providers.DBProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryControllerTest {

    private static final String GALLERY = "http://surf.league.example//api/LigaMocheGallery/GetDays/";

    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateStoresTheStageImagesOnce() {
        // As StageFragment calls it.
        GalleryController controller = new GalleryController(context);
        assertTrue(controller.update(GALLERY + "1102", "Etapa 2 Peniche"));
        // A second update of the same day is expected to leave three rows, not six.
        assertTrue(controller.update(GALLERY + "1102", "Etapa 2 Peniche"));

        try (Cursor c = context.getContentResolver().query(DBProvider.GALLERY_URI, null, "stage_name LIKE 'Etapa 2 Peniche'", null, "_id")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            // The first image of day 1102 is stored with _id 110201; its image_url carries the
            // host while thumb_url is stored without it.
            assertEquals(110201, c.getInt(c.getColumnIndex("_id")));
            assertEquals("http://surf.league.example/media/gallery/1102/1.png", c.getString(c.getColumnIndex("image_url")));
            assertEquals("media/gallery/1102/1-thumb.png", c.getString(c.getColumnIndex("thumb_url")));
        }
    }

    @Test
    public void failedDownloadLeavesTheStoredImages() {
        GalleryController controller = new GalleryController(context);
        assertTrue(controller.update(GALLERY + "1101", "Etapa 1 Ericeira"));

        // For day 9999 the update returns false, and the two rows of day 1101 remain.
        assertFalse(controller.update(GALLERY + "9999", "Etapa 1 Ericeira"));
        assertEquals(2, DBProvider.getNRows(context, DBProvider.GALLERY_URI, null));
    }
}
