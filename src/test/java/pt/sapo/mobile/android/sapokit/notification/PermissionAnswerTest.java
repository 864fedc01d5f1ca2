/*
 * Checks how ASK broadcasts from other apps are answered when no task is running. An id never seen
 * before is stored without any reply. An id already stored is sent back as a denial on the asker's
 * ApplicationCode action. Stored ids older than seven days are dropped from the list kept through
 * Utils.
 */
package pt.sapo.mobile.android.sapokit.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionAnswerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app asks every app which of these ids they have already shown. */
    private void ask(String applicationCode, int... ids) {
        // Same extras as the task's ASK: TotalIds, then ids under the keys "0", "1" and so on,
        // with ApplicationCode set last.
        Intent intent = new Intent("pt.sapo.mobile.android.intent.action.ASK").putExtra("TotalIds", ids.length);
        for (int i = 0; i < ids.length; i++) {
            intent.putExtra(String.valueOf(i), ids[i]);
        }
        app.sendBroadcast(intent.putExtra("ApplicationCode", applicationCode));
        // Runs the receiver on the main looper before the caller checks any replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> answers(String action) {
        List<Intent> answers = new ArrayList<Intent>();
        // Filters every broadcast sent so far by action, keeping only the replies addressed to one
        // asker.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                answers.add(intent);
            }
        }
        return answers;
    }

    @Test
    public void deniesKnownIdsAndRemembersNewOnes() {
        ask("first.app.BROADCAST", 5);
        assertTrue(answers("first.app.BROADCAST").isEmpty());

        // 5 was stored by the first ask and 6 is new. So the denial lists only 5 with TotalIds 1,
        // and 6 is stored silently.
        ask("second.app.BROADCAST", 5, 6);
        List<Intent> denials = answers("second.app.BROADCAST");
        assertEquals(1, denials.size());
        assertEquals(1, denials.get(0).getIntExtra("TotalIds", 0));
        assertEquals(5, denials.get(0).getIntExtra("0", 0));

        ask("third.app.BROADCAST", 6);
        // 6 was remembered from the second ask, so the third asker is denied it.
        assertEquals(6, answers("third.app.BROADCAST").get(0).getIntExtra("0", 0));
    }

    @Test
    public void forgetsIdsAfterSevenDays() {
        long now = System.currentTimeMillis();
        // The list is a JSON array of one-entry objects mapping an id to a time in ms. Here 5 is
        // eight days old and 7 is six days old.
        Utils.storeNotificationList(app, "[{\"5\":" + (now - 8 * DAY) + "},{\"7\":" + (now - 6 * DAY) + "}]");

        // Handling this ASK prunes the list: 5 is past seven days and is dropped, 7 stays, and the
        // new 8 is added.
        ask("first.app.BROADCAST", 8);

        String stored = Utils.retrieveNotificationList(app);
        assertFalse(stored.contains("\"5\""));
        assertTrue(stored.contains("\"7\""));
        assertTrue(stored.contains("\"8\""));
    }
}
