/*
 * Shows text through the project's Snackbar.showText on a FrameLayout in a set-up activity and
 * inspects the returned support-library Snackbar: its text, its horizontal centring and its queued
 * state, plus null for empty text.
 */
package pt.ss.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import pt.ss.androidlib.R;

@RunWith(RobolectricTestRunner.class)
public class SnackbarTest {

    @Test
    public void showTextShowsCentredText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        android.support.design.widget.Snackbar bar = Snackbar.showText(root, "Sem ligação à rede", Snackbar.LENGTH_SHORT, 0);
        TextView text = (TextView) bar.getView().findViewById(R.id.snackbar_text);
        assertEquals("Sem ligação à rede", text.getText().toString());
        // Only the horizontal bits are compared, so any vertical gravity set on the view doesn't
        // matter.
        assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(bar.isShownOrQueued());
        // Empty text builds no bar and returns null.
        assertNull(Snackbar.showText(root, "", Snackbar.LENGTH_SHORT, 0));
    }
}
