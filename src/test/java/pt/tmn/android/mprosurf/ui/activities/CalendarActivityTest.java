package pt.tmn.android.mprosurf.ui.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import calendarprovider.CalendarProviderStandIn;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;

import static android.Manifest.permission.WRITE_CALENDAR;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Job: month list, share, and the event button asking for the permission then adding the event. */
    @Test
    public void listsSharesAndAddsEventOnceCalendarPermissionIsGranted() throws Exception {
        stage("Peniche", "2026-10-20 08:00:00", "2026-10-22 18:00:00");
        CalendarActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.calendarListView);
        // Month headers are Portuguese names; the days column lists each day from start to end,
        // here 20, 21 and 22.
        assertEquals(Arrays.asList("Outubro", "Peniche|Liga|20, 21, 22"), shown(list));
        assertEquals(View.GONE, activity.findViewById(R.id.noCalendarTextView).getVisibility());

        button(list, "Peniche", R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the stage's share text, a space, then its share link.
        assertEquals("Vem ver Peniche http://surf.example/Peniche", send.getStringExtra(Intent.EXTRA_TEXT));

        View event = button(list, "Peniche", R.id.eventButton);
        event.performClick();
        // Without the permission, the first tap only requests WRITE_CALENDAR.
        assertEquals(WRITE_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_CALENDAR);
        // Robolectric does not answer the request, so the test grants the permission and delivers
        // the result by hand; the pending add then runs.
        activity.onRequestPermissionsResult(CalendarActivity.REQUEST_CALENDAR_PERMISSIONS,
                CalendarActivity.PERMISSIONS_CALENDAR, new int[]{PERMISSION_GRANTED});

        assertTrue(event.isSelected());
        assertEquals(activity.getString(R.string.event_added_success), ShadowToast.getTextOfLatestToast());
        Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events._ID, Events.TITLE}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The event title is the league, a dash, then the stage name.
        assertEquals("Liga - Peniche", c.getString(1));
        final String uri = Events.CONTENT_URI + "/" + c.getLong(0);
        c.close();
        // The event URI reaches the stage row after the insert, so the test polls until it equals
        // Events.CONTENT_URI plus the new id.
        await(() -> uri.equals(eventUri("Peniche")));
    }

    /** Months in start-date order, a stage under its start month, stages missing a date left out. */
    @Test
    public void groupsByStartMonthAndSkipsStagesWithoutBothDates() throws Exception {
        stage("SemFim", "2026-05-01 08:00:00", null);
        stage("SemInicio", null, "2026-05-03 08:00:00");
        // Neither half-dated stage is listed, which leaves the empty-calendar text visible.
        CalendarActivity empty = open();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noCalendarTextView).getVisibility());

        stage("Ericeira", "2026-07-10 08:00:00", "2026-07-11 18:00:00");
        stage("Sines", "2026-03-31 08:00:00", "2026-04-01 18:00:00");
        stage("Nazare", "2026-07-01 08:00:00", "2026-07-01 18:00:00");
        CalendarActivity activity = open();
        // Sines runs from the 31st into the next month and shows only under its start month,
        // Março, with days 31, 1. Nazare was inserted after Ericeira but comes first in July
        // because rows follow start date.
        assertEquals(Arrays.asList("Março", "Sines|Liga|31, 1", "Julho", "Nazare|Liga|1", "Ericeira|Liga|10, 11"),
                shown((ListView) activity.findViewById(R.id.calendarListView)));
        assertEquals(View.GONE, activity.findViewById(R.id.noCalendarTextView).getVisibility());
    }

    /** With the permission held, a tap adds the event; the selected button, also when reopened, removes it. */
    @Test
    public void selectedButtonRemovesTheEventOtherwiseAddsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_CALENDAR);
        stage("Peniche", "2026-10-20 08:00:00", "2026-10-22 18:00:00");
        CalendarActivity activity = open();
        eventButton(activity).performClick();
        // With the permission already held, no request is made and the event is added at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, events());
        await(() -> eventUri("Peniche") != null);

        // A fresh screen reads the stored event URI and shows the button selected.
        View event = eventButton(open());
        assertTrue(event.isSelected());
        event.performClick();
        assertFalse(event.isSelected());
        assertEquals(activity.getString(R.string.event_removed_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, events());
        // Removal leaves an empty string in the event URI column, not null.
        await(() -> "".equals(eventUri("Peniche")));
        // With the empty URI, a reopened screen shows the button unselected.
        assertFalse(eventButton(open()).isSelected());
    }

    /** Refused permission: a warning snackbar and nothing written anywhere. */
    @Test
    public void refusedPermissionWarnsAndWritesNothing() throws Exception {
        stage("Peniche", "2026-10-20 08:00:00", "2026-10-22 18:00:00");
        CalendarActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.calendarListView);
        // Robolectric's getCurrentFocus() only returns what the test sets; on a device the list holds focus.
        shadowOf(activity).setCurrentFocus(list);
        View event = eventButton(activity);
        event.performClick();
        activity.onRequestPermissionsResult(CalendarActivity.REQUEST_CALENDAR_PERMISSIONS,
                CalendarActivity.PERMISSIONS_CALENDAR, new int[]{PERMISSION_DENIED});
        // Runs the posted snackbar work so its text view is in the decor view.
        ShadowLooper.idleMainLooper();

        TextView snack = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.calendar_permission_warning), snack.getText().toString());
        assertFalse(event.isSelected());
        assertEquals(0, events());
        // The event URI stays null, so the stage row was never written.
        assertNull(eventUri("Peniche"));
    }

    /** A calendar that takes no event, as on a device without a calendar account: nothing shown as added. */
    @Test
    public void eventTheCalendarRefusesIsNotShownAsAdded() throws Exception {
        // Registers NoEvents under the same authority for this test, so inserts return null.
        Robolectric.setupContentProvider(NoEvents.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_CALENDAR);
        stage("Peniche", "2026-10-20 08:00:00", "2026-10-22 18:00:00");
        View event = eventButton(open());
        event.performClick();
        // A null insert result leaves the button unselected and shows no toast.
        assertFalse(event.isSelected());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    public static class NoEvents extends CalendarProviderStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    /**
     * Inserts a stage with league Liga and a share text and link built from the name; a null start
     * or end is stored as null.
     */
    private void stage(String name, String start, String end) {
        ContentValues v = new ContentValues();
        v.put(Stage.STAGE_NAME, name);
        v.put(Stage.LEAGUE, "Liga");
        v.put(Stage.START_DATE, start);
        v.put(Stage.END_DATE, end);
        v.put(Stage.SHARE_TEXT, "Vem ver " + name);
        v.put(Stage.SHARE_LINK, "http://surf.example/" + name);
        resolver.insert(DBProvider.STAGE_URI, v);
    }

    /**
     * Returns the stage's stored event URI, or null if it was never set; it expects a row for that
     * stage name.
     */
    private String eventUri(String stage) {
        Cursor c = resolver.query(DBProvider.STAGE_URI, new String[]{Stage.EVENT_URI}, "stage_name = ?", new String[]{stage}, null);
        c.moveToFirst();
        String uri = c.getString(0);
        c.close();
        return uri;
    }

    private int events() {
        Cursor c = resolver.query(Events.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * setup runs create, start and resume; the list fills only once the loader delivers, so this
     * waits for the first row view.
     */
    private CalendarActivity open() throws Exception {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.calendarListView);
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /** The loader queries off the main thread: runs the main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of a 10 ms sleep and a main-looper idle, about five seconds, then the
        // final assert fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** The rows on screen: a month header's text, or a stage's name|league|days. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only the row views laid out now are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Month headers are plain TextViews; stage rows are layouts holding stageNameTextView;
            // any other view is skipped.
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            } else if (row.findViewById(R.id.stageNameTextView) != null) {
                rows.add(text(row, R.id.stageNameTextView) + "|" + text(row, R.id.leagueTextView) + "|" + text(row, R.id.daysTextView));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View eventButton(CalendarActivity activity) {
        return button((ListView) activity.findViewById(R.id.calendarListView), "Peniche", R.id.eventButton);
    }

    private static View button(ListView list, String stage, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by stage name text and the first match wins; no match fails the
            // test.
            if (row instanceof ViewGroup && row.findViewById(R.id.stageNameTextView) != null
                    && stage.equals(text(row, R.id.stageNameTextView))) {
                return row.findViewById(id);
            }
        }
        throw new AssertionError("No row for " + stage);
    }
}
