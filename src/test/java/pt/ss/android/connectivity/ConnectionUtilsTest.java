/*
 * Checks ConnectionUtils against Robolectric's connectivity shadow: with the default network the
 * check passes without a toast, and once the active network is removed isOnline turns false and
 * verifyConnectionAndWarn both fails and shows its message as a toast.
 */
package pt.ss.android.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilsTest {

    @Test
    public void warnsOnlyWhenOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // The default shadow has an active network, so the check returns true and no toast is
        // counted.
        assertTrue(ConnectionUtils.verifyConnectionAndWarn(context, "Sem rede"));
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ConnectionUtils.isOnline(context));
        assertFalse(ConnectionUtils.verifyConnectionAndWarn(context, "Sem rede"));
        assertEquals("Sem rede", ShadowToast.getTextOfLatestToast());
    }
}
