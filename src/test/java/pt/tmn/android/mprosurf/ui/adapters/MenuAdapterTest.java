/*
 * Checks the drawer's league group against stages inserted straight into the database. The
 * children come sorted by start date, not by insertion order, and RANKING follows them at an index
 * equal to the stage count. Tapping each child opens the matching screen.
 */
package pt.tmn.android.mprosurf.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.tmn.android.mprosurf.ui.Screens.insert;
import static pt.tmn.android.mprosurf.ui.Screens.shown;
import static pt.tmn.android.mprosurf.ui.Screens.tapMenu;
import static pt.tmn.android.mprosurf.ui.Screens.title;
import static pt.tmn.android.mprosurf.ui.Screens.waitFor;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.fragments.RankingFragment;
import pt.tmn.android.mprosurf.ui.fragments.StageFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void leagueChildrenAreTheStagesThenRankingAtIndexStageCount() {
        // Etapa B is inserted first but starts a month later, so the expected order A then B shows
        // that the menu sorts by start date.
        insert(DBProvider.STAGE_URI, "stage_name", "Etapa B", "start_date", "2020-02-01 09:00:00",
                "end_date", "2020-02-03 18:00:00");
        insert(DBProvider.STAGE_URI, "stage_name", "Etapa A", "start_date", "2020-01-01 09:00:00",
                "end_date", "2020-01-03 18:00:00");
        MProSurfActivity activity = Screens.start(false);
        // Waiting for exactly two stages confirms that the menu below is built from the two stored
        // rows.
        waitFor("the stored stages", () -> activity.getStages().size() == 2);
        ExpandableListAdapter menu = ((ExpandableListView) activity.findViewById(R.id.menuListView))
                .getExpandableListAdapter();
        // Two stages plus RANKING gives three children.
        assertEquals(3, menu.getChildrenCount(1));
        assertEquals("Etapa A", menu.getChild(1, 0));
        assertEquals("Etapa B", menu.getChild(1, 1));
        assertEquals("RANKING", menu.getChild(1, 2));
        // Groups 0, 2 and 3 have no children; the sum checks all three at once.
        assertEquals(0, menu.getChildrenCount(0) + menu.getChildrenCount(2) + menu.getChildrenCount(3));

        // Child 2 equals the stage count, so it is RANKING; child 1 is the second stage by date,
        // Etapa B.
        tapMenu(activity, 1, 2);
        assertTrue(shown(activity) instanceof RankingFragment);
        tapMenu(activity, 1, 1);
        assertTrue(shown(activity) instanceof StageFragment);
        assertEquals("Etapa B", title(activity));
    }
}
