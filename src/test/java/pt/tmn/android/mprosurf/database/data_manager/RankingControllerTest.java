/*
 * Runs RankingController against the league server rule and checks the ranking_item and
 * stage_ranking_item tables through DBProvider. updateAll repeats MProSurfActivity's three
 * downloads; the tests check that repeating them adds no rows and how positions such as "4º",
 * "12º", "-" and blank are stored, that a failed download keeps stored rows, and that
 * insertOrUpdate leaves one row for an item and stage.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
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
import pt.tmn.android.mprosurf.utils.MocheDateUtils;

@RunWith(RobolectricTestRunner.class)
public class RankingControllerTest {

    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final RankingController controller = new RankingController(context);
    private final int year = MocheDateUtils.getCurrentYear();

    /** MProSurfActivity's three downloads; the first page replaces what was stored. */
    private void updateAll() {
        // The query string carries the year and gender; the wild-card ranking appends W to the
        // year.
        assertTrue(controller.update("year=" + year + "&gender=M", true));
        assertTrue(controller.update("year=" + year + "&gender=F", false));
        assertTrue(controller.update("year=" + year + "W" + "&gender=M", false));
    }

    @Test
    public void updateStoresTheRankingsWithTheirStagePositions() {
        // Twice, so the counts below also show that a second round adds no duplicates.
        updateAll();
        updateAll();

        assertEquals(5, rows(DBProvider.RANKING_ITEM_URI, "ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Masculino'"));
        assertEquals(3, rows(DBProvider.RANKING_ITEM_URI, "ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Feminino'"));
        assertEquals(2, rows(DBProvider.RANKING_ITEM_URI, "ranking_id LIKE 'Moche Wild Cards' AND ranking != 0"));
        // "4º" is 4, "-" is 0.
        assertEquals("[4 João Calado, 0 Pedro Antunes]",
                column("SELECT ranking || ' ' || name FROM ranking_item WHERE name IN ('João Calado', 'Pedro Antunes') ORDER BY _id"));

        // RankingGalleryFragment's stage ranking: "12º" is 12; blank and "-" positions store no row.
        assertEquals("[1 Tiago Marques 1000, 2 Miguel Sardinha 850, 3 Rui Fonseca 640, 12 João Calado 310]",
                column("SELECT stage_ranking_item.position || ' ' || ranking_item.name || ' ' || stage_ranking_item.score"
                        + " FROM stage_ranking_item, ranking_item WHERE stage_ranking_item.ranking_item_id = ranking_item._id"
                        + " AND stage_ranking_item.stage_id LIKE 'Etapa 1 Ericeira' AND ranking_item.type_table_id LIKE 'Masculino'"
                        + " AND stage_ranking_item.position != 0 ORDER BY stage_ranking_item.position ASC"));
        assertEquals(0, rows(DBProvider.STAGE_RANKING_ITEM_URI,
                "ranking_item_id IN (SELECT _id FROM ranking_item WHERE name LIKE 'Pedro Antunes')"));
        // Male, female and wild-card winners of the live stage.
        assertEquals(3, rows(DBProvider.STAGE_RANKING_ITEM_URI, "stage_id LIKE 'Etapa 2 Peniche' AND position == 1"));
    }

    @Test
    public void failedDownloadLeavesTheStoredRankings() {
        updateAll();
        // The 1999 download is expected to fail, and its true flag must not clear what updateAll
        // stored.
        assertFalse(controller.update("year=1999&gender=M", true));

        // The ten ranking items from updateAll are still there.
        assertEquals(10, rows(DBProvider.RANKING_ITEM_URI, null));
    }

    @Test
    public void insertOrUpdateWritesOneRowPerItemAndStage() {
        String where = "ranking_item_id == 7 AND stage_id LIKE 'Etapa 1 Ericeira'";
        ContentValues values = new ContentValues();
        values.put("ranking_item_id", 7);
        values.put("stage_id", "Etapa 1 Ericeira");
        values.put("position", 4);
        // The first call finds no row for the where clause and inserts; the second finds it and
        // updates the position to 2.
        controller.insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, where);
        values.put("position", 2);
        controller.insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, where);

        // The table holds a single row, with the second position.
        assertEquals("[2]", column("SELECT position FROM stage_ranking_item"));
    }

    /**
     * Counts rows through DBProvider.getNRows; a null selection counts them all.
     */
    private int rows(android.net.Uri uri, String selection) {
        return DBProvider.getNRows(context, uri, selection);
    }

    private String column(String sql) {
        List<String> values = new ArrayList<>();
        // RAW_URI takes a whole SQL statement as its selection; the first column of each row is
        // collected and returned as a list string.
        try (Cursor c = context.getContentResolver().query(DBProvider.RAW_URI, null, sql, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values.toString();
    }
}
