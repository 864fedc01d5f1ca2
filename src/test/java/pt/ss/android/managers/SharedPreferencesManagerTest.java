/*
 * Saves a string, a boolean and an int through SharedPreferencesManager's static helpers and reads
 * them back, then reads a key never written with each getter to see its default.
 */
package pt.ss.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

    @Test
    public void storesValuesAndDefaultsMissingOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // A value with a non-ASCII letter, to show it round-trips unchanged.
        SharedPreferencesManager.savePreference(context, "equipa", "Açores");
        SharedPreferencesManager.saveBool(context, "alertas", true);
        SharedPreferencesManager.saveInt(context, "etapa", 3);
        assertEquals("Açores", SharedPreferencesManager.getPreference(context, "equipa"));
        assertTrue(SharedPreferencesManager.getBool(context, "alertas"));
        assertEquals(3, SharedPreferencesManager.getInt(context, "etapa"));
        // A missing string comes back empty, not null, and a missing boolean and int as false and
        // 0.
        assertEquals("", SharedPreferencesManager.getPreference(context, "outra"));
        assertFalse(SharedPreferencesManager.getBool(context, "outra"));
        assertEquals(0, SharedPreferencesManager.getInt(context, "outra"));
    }
}
