/*
 * Tests the league ranking screen on rows inserted straight into the database, with no stored
 * stage. A category button is enabled only when that category has rows. The list shows rows ranked
 * above zero, ordered by ranking, and the no-results text replaces the list when nothing is
 * stored. Rows inserted later reach the list only if they belong to the selected category.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.tmn.android.mprosurf.ui.Screens.insert;
import static pt.tmn.android.mprosurf.ui.Screens.shown;
import static pt.tmn.android.mprosurf.ui.Screens.tapMenu;
import static pt.tmn.android.mprosurf.ui.Screens.waitFor;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.RankingInfo;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

/** The league ranking's category buttons and no-results text, on stored rows (offline). */
@RunWith(RobolectricTestRunner.class)
public class RankingFragmentTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** Offline with no stored stage, the league group's first child is RANKING. */
    private View openRanking() {
        MProSurfActivity activity = Screens.start(false);
        tapMenu(activity, 1, 0);
        assertTrue(shown(activity) instanceof RankingFragment);
        // Returns the fragment's root view, so each test looks up the buttons and the list inside
        // it.
        return shown(activity).getView();
    }

    /**
     * Inserts one row whose totalPoints is 100 minus the rank: rank 1 gets 99 and rank 2 gets 98.
     * Rank 0 gets 100, the most points, yet the tests expect that row left out, so the filter goes
     * by ranking and not by points.
     */
    private static void ranking(String rankingId, String table, String name, int ranking) {
        insert(DBProvider.RANKING_ITEM_URI, "ranking_id", rankingId, "type_table_id", table,
                "name", name, "totalPoints", 100 - ranking, "ranking", ranking);
    }

    @Test
    public void noRankingAtAllDisablesEveryCategoryAndShowsNoResults() {
        View screen = openRanking();
        // With no rows at all, all three category buttons are disabled.
        assertFalse(screen.findViewById(R.id.maleButton).isEnabled());
        assertFalse(screen.findViewById(R.id.femaleButton).isEnabled());
        assertFalse(screen.findViewById(R.id.wildcardButton).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noResultsTextView).getVisibility());
        // The list becomes INVISIBLE, not GONE, while the no-results text is visible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rankingListView).getVisibility());
    }

    @Test
    public void emptyCategoryIsDisabledAndUnrankedRowsAreLeftOut() {
        // Bruno, rank 2, is inserted before Afonso, rank 1, so the list order must come from
        // ranking and not from insertion order.
        ranking("Liga Moche", "Masculino", "Bruno", 2);
        ranking("Liga Moche", "Masculino", "Afonso", 1);
        // Rank 0 marks a surfer with no ranking; this row must not appear.
        ranking("Liga Moche", "Masculino", "Sem classificação", 0);
        // Wild-card rows use the same value for ranking_id and type_table_id.
        ranking("Moche Wild Cards", "Moche Wild Cards", "Wanda", 1);
        View screen = openRanking();
        assertTrue(screen.findViewById(R.id.maleButton).isEnabled());
        // There are no female rows, so only the female button is disabled.
        assertFalse(screen.findViewById(R.id.femaleButton).isEnabled());
        assertTrue(screen.findViewById(R.id.wildcardButton).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.noResultsTextView).getVisibility());

        ListView list = (ListView) screen.findViewById(R.id.rankingListView);
        waitFor("the male ranking", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter rows = list.getAdapter();
        // Two rows, Afonso then Bruno, with the rank-0 row left out.
        assertEquals(2, rows.getCount());
        assertEquals("Afonso", ((RankingInfo) rows.getItem(0)).name);
        assertEquals("Bruno", ((RankingInfo) rows.getItem(1)).name);

        // Rankings stored while the list shows (a download still under way) come in, those of
        // the selected category only.
        screen.findViewById(R.id.wildcardButton).performClick();
        // The click refills the same adapter object held in rows, which then holds only the wild
        // card Wanda.
        waitFor("the wild cards", () -> rows.getCount() == 1);
        // Carlos is male and must not reach the wild-card list, while Xavier, inserted next, must
        // reach it.
        ranking("Liga Moche", "Masculino", "Carlos", 3);
        ranking("Moche Wild Cards", "Moche Wild Cards", "Xavier", 2);
        waitFor("the new wild card", () -> rows.getCount() == 2);
        // Settling and checking again shows that the count stays at 2, so the male insert never
        // reached the list.
        Screens.settle(500);
        assertEquals(2, rows.getCount());
        // Xavier, rank 2, follows Wanda, rank 1.
        assertEquals("Xavier", ((RankingInfo) rows.getItem(1)).name);
    }
}
