/*
 * Follows a push message from the C2DM RECEIVE broadcast to the notification that
 * MocheIntentService posts. receive sends the broadcast and lets the main looper deliver it. It
 * then checks that the receiver started MocheIntentService, runs that service by hand, and returns
 * the notification posted under NOTIFICATION_ID. The tests check the title, the text, the badge as
 * the notification number and the content intent. They also check the defaults for blank or
 * non-numeric values.
 */
package pt.tmn.android.mprosurf.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;

@RunWith(RobolectricTestRunner.class)
public class MocheIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A push message arrives: the receiver starts the service, which handles it. */
    private Notification receive(String title, String alert, String badge) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("pt.tmn.android.mprosurf")
                .putExtra("title", title).putExtra("alert", alert).putExtra("badge", badge));
        // Broadcast delivery is queued on the main looper; idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MocheIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is handed to a built
        // service and handled synchronously.
        Robolectric.buildIntentService(MocheIntentService.class, started).create().handleIntent();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MocheIntentService.NOTIFICATION_ID);
    }

    @Test
    public void aPushMessageShowsANotificationOpeningTheApp() {
        Notification n = receive("Final em Peniche", "A final começa às 15h.", "3");

        assertEquals("Final em Peniche", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A final começa às 15h.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        assertEquals(MProSurfActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void blankTitleAndBadgeGiveTheDefaults() {
        // A title of one space counts as blank and gets the default, as the empty badge gives 0.
        Notification n = receive(" ", "Nova etapa.", "");

        assertEquals("Surf MOCHE", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, n.number);
    }

    @Test
    public void aBadgeThatIsNoNumberCountsNothing() {
        // A badge that does not parse as a number gives 0 rather than a failure.
        assertEquals(0, receive("Etapa 3", "Nova etapa.", "2 novas").number);
    }
}
