/*
 * Checks that DefaultFragment shows its place argument as the title: it is added with PLACE_ARG
 * set to Peniche, and once it is the shown fragment, the activity title must equal that value.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.tmn.android.mprosurf.ui.Screens.shown;
import static pt.tmn.android.mprosurf.ui.Screens.title;
import static pt.tmn.android.mprosurf.ui.Screens.waitFor;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

@RunWith(RobolectricTestRunner.class)
public class DefaultFragmentTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void showsItsPlaceAsTheTitle() {
        MProSurfActivity activity = Screens.start(false);
        Bundle args = new Bundle();
        args.putString(DefaultFragment.PLACE_ARG, "Peniche");
        activity.addNewFragment(DefaultFragment.class, args);
        // The fragment is not shown as soon as it is added, so the test waits for it before
        // reading the title.
        waitFor("the default screen", () -> shown(activity) instanceof DefaultFragment);
        assertEquals("Peniche", title(activity));
    }
}
