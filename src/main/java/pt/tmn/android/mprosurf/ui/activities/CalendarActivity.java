/*
 * Loads every stage row from the content provider, ordered by start date, and groups the stages
 * that have both a start and an end date into month buckets. It then shows them as a sectioned
 * list, with one CalendarAdapter section per month in order of first appearance. Row buttons call
 * back into onClick. Share opens a send chooser, while the event button is stored in calendarView,
 * passes through the WRITE_CALENDAR permission flow and reaches addEvent. addEvent adds or removes
 * a device calendar event, toggles the button's selected state and writes the event uri back to
 * the stage rows in the background. calendarView must be set before addEvent runs, because
 * addEvent reads the Stage tag and selected state from it.
 */
package pt.tmn.android.mprosurf.ui.activities;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import pt.ss.android.analytics.GAUtils;
import pt.ss.android.calendar.EventManager;
import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.views.Snackbar;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.application.MocheApplication;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.adapters.CalendarAdapter;
import pt.tmn.android.mprosurf.ui.adapters.SectionsAdapter;
import pt.tmn.android.mprosurf.ui.generics.GenericGAActivity;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;
import pt.tmn.android.mprosurf.utils.PermissionUtils;

/**
 * This class is responsible for building the calendar activity, this manages
 * the visualization of stages dates on the year.
 *
 */
public class CalendarActivity extends GenericGAActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The Cons title TITLE.
     */
    private static final String TITLE = "CALENDÁRIO";

    /**
     * Loader id shared by initLoader, onCreateLoader and onLoadFinished to tell the stages query
     * apart from any other loader.
     */
    private static final int GET_STAGES_MESSAGE = 1;

    /**
     * Request code used when asking for the calendar permission.
     */
    public static final int REQUEST_CALENDAR_PERMISSIONS = 6;

    /**
     * Permissions needed to write events on the calendar.
     */
    public static String[] PERMISSIONS_CALENDAR = {Manifest.permission.WRITE_CALENDAR};

    /**
     * Event button from the last click, kept across the asynchronous permission request so
     * addEvent can read its Stage tag and selected state; addEvent sets it back to null when it
     * finishes.
     */
    private View calendarView;

    /**
     * The HashMap calendar that uses the months and stages as a list.
     */
    private HashMap<String, ArrayList<Stage>> calendar = new HashMap<>();

    /**
     * The ArrayList months with the months inside the list.
     */
    private ArrayList<String> months = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, which looks up the action bar's custom view and
        // starts the stages loader whose results fill the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_calendar);

        initSettings();
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true when the home item is handled here, telling the framework the selection was
        // consumed.
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                break;

            default:

                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    /**
     * This method handles the views onClick actions, doing the actions binded
     * to the clicked object.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.shareButton:

                // The share button's tag is expected to hold its row's Stage; any other tag makes
                // this cast throw ClassCastException.
                Stage stage = (Stage) v.getTag();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("text/plain");

                // Shared text is the stage's share text, a space, then its link.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, stage.shareText + " " + stage.shareLink);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, stage.league + " - " + stage.stageName);

                startActivity(Intent.createChooser(sharingIntent, stage.league + " - " + stage.stageName));

                GAUtils.fireGAEvent(((MocheApplication) getApplication()).getTracker(), TITLE,
                        "Partilha", stage.stageName, 1L);

                break;

            case R.id.eventButton:

                // Remembered here because the permission grant may arrive later in
                // onRequestPermissionsResult, which has no access to the clicked view.
                calendarView = v;

                requestCalendarPermission();

                break;

            default:

                break;

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CALENDAR_PERMISSIONS:

                // On grant, addEvent works on the button stored earlier in onClick; on denial only
                // a warning is shown.
                if (PermissionUtils.verifyPermissions(grantResults)) {

                    addEvent();

                } else {

                    Snackbar.showText(getCurrentFocus(), getString(R.string.calendar_permission_warning), Snackbar.LENGTH_LONG, 0);
                }

                break;

            default:

                break;
        }
    }

    private void requestCalendarPermission() {

        // When already granted, addEvent runs at once. Otherwise the permission is requested,
        // directly or after a rationale, and the answer comes back through
        // onRequestPermissionsResult under REQUEST_CALENDAR_PERMISSIONS.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {

                // In the rationale path the request is only made if the user taps OK on the
                // snackbar.
                Snackbar.showText(getCurrentFocus(), getString(R.string.calendar_permission_warning), Snackbar.LENGTH_LONG, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        requestPermissions(PERMISSIONS_CALENDAR, REQUEST_CALENDAR_PERMISSIONS);
                    }
                }, 0);

            } else {
                requestPermissions(PERMISSIONS_CALENDAR, REQUEST_CALENDAR_PERMISSIONS);
            }

        } else {

            addEvent();
        }
    }

    /**
     * This method will initiate all of the screen settings, this will set any extra setting
     * that we have to apply on the instance of the activity.
     */
    private void initSettings() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * This method intents to init all the UI elements of the instanced activity, applying values, settings, etc...
     */
    private void initUI() {

        setupActionBar();

        View view = getSupportActionBar().getCustomView();

        // The calendar shortcut in the shared action bar is hidden while this calendar screen is
        // showing.
        view.findViewById(R.id.calendarButton).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(TITLE);
        view.findViewById(R.id.logoImageView).setVisibility(View.GONE);

        // The stages query results are delivered asynchronously to onLoadFinished, which rebuilds
        // the list.
        initLoader(GET_STAGES_MESSAGE, null);
    }

    /**
     * This method builds the sectioned list view of the calendar, one section per month.
     */
    private void updateListView() {

        ListView listView = (ListView) findViewById(R.id.calendarListView);

        // A new sectioned adapter is built on every load, so sections reflect only the current
        // months and calendar contents.
        SectionsAdapter mAdapter = new SectionsAdapter(this);

        listView.setAdapter(mAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.footer_calendar, null, false);

        listView.addFooterView(footerView);

        // months holds months in the order first seen in the start-date-sorted cursor, so stages
        // starting in March then April give a March section before an April section.
        for (String month : months) {

            CalendarAdapter gamesAdapter = new CalendarAdapter(this, this, calendar.get(month));

            mAdapter.addSection(month, gamesAdapter);
        }

        listView.setAdapter(mAdapter);

        // The empty message shows only when no stage had both dates, which leaves months empty.
        findViewById(R.id.noCalendarTextView).setVisibility(months.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * This method returns the GA tracker Screen name.
     */
    @Override
    protected String getScreenName() {
        return TITLE;
    }

    /**
     * Auxiliary Method to add/remove event on calendar
     */
    private void addEvent() {

        try {
            Stage stage = (Stage) calendarView.getTag();

            ContentValues values = new ContentValues();

            // A selected button means the stage already has an event. The event is removed by its
            // stored uri, the column is cleared to an empty string and the stage's uri set to
            // null.
            if (calendarView.isSelected()) {

                Logger.i(this, "Removing event '%s'...", stage.eventUri);

                EventManager.removeEvent(this, Uri.parse(stage.eventUri), null, null);

                values.put("event_uri", "");

                stage.eventUri = null;

                Toast.makeText(this, R.string.event_removed_success, Toast.LENGTH_LONG).show();

            } else {

                // Both dates are parsed with the SQLite formatter. A ParseException skips every
                // later step, so the button state, the database and calendarView stay as they
                // were.
                Date startTime = DateUtils.formaterSQLLITE.parse(stage.startDate);

                Calendar start = Calendar.getInstance();
                start.setTime(startTime);

                Date stopTime = DateUtils.formaterSQLLITE.parse(stage.endDate);

                Calendar end = Calendar.getInstance();
                end.setTime(stopTime);

                // For example, league "Pro" and stage "Peniche" give the title "Pro - Peniche".
                String title = stage.league + " - " + stage.stageName;
                String descricao = stage.stageName;

                // The event goes into the calendar that EventManager reports as the first one; a
                // null uri is stored as null rather than as text.
                Uri eventUri = EventManager.addEventToCalendar(this, EventManager.getFirstCalendarId(this),
                        title, title, descricao, start, end, true, "");

                Logger.i(this, "Saving event with id %s.", eventUri);

                stage.eventUri = eventUri != null ? eventUri.toString() : null;

                values.put("event_uri", stage.eventUri);

                // No uri means the calendar took no event (e.g. no calendar account), so no success
                // is shown.
                if (eventUri != null) {
                    Toast.makeText(this, R.string.event_added_success, Toast.LENGTH_LONG).show();
                }
            }

            // The selected state follows whether the stage now holds an event uri, so the next
            // click takes the other branch.
            calendarView.setSelected(stage.eventUri != null);

            // AsyncQueryHandler is abstract, hence the empty anonymous subclass; no completion
            // callback is overridden, so the update's result is ignored.
            AsyncQueryHandler asyncHandler = new AsyncQueryHandler(getContentResolver()) {
            };

            // Every stage row whose name matches the stage's name through LIKE receives the same
            // event_uri value, and the update runs off the main thread.
            asyncHandler.startUpdate(-1, null, DBProvider.STAGE_URI, values, "stage_name LIKE ?", new String[]{stage.stageName});

            // The analytics action is read from the new selected state, so it names an addition
            // when an event now exists and a removal otherwise.
            GAUtils.fireGAEvent(((MocheApplication) getApplication()).getTracker(), TITLE,
                    calendarView.isSelected() ? "Adi\u00e7\u00e3o" : "Remo\u00e7\u00e3o",
                    stage.stageName, 1L);

            // Cleared so a later permission result cannot act on a button from an earlier click.
            calendarView = null;

        } catch (ParseException e) {

            e.printStackTrace();
        }
    }


    /**
     * Starts the loader with the given id, restarting it if it already exists.
     */
    private void initLoader(int queryId, Bundle args) {

        Loader<Cursor> loader;
        try {

            loader = getSupportLoaderManager().getLoader(queryId);

            // An existing, live loader is restarted to run the query again; otherwise initLoader
            // creates it and delivers results through this activity's callbacks.
            if (loader != null && !loader.isReset()) {

                getSupportLoaderManager().restartLoader(queryId, args, this);

            } else {

                getSupportLoaderManager().initLoader(queryId, args, this);
            }

        } catch (Exception e) {

            // Any failure is only logged, leaving the list without data.
            Logger.e(this, "Error creating DB Loader.");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "[LoaderManager.LoaderCallbacks] onCreateLoader");

        CursorLoader cursorLoader = null;

        switch (id) {
            case GET_STAGES_MESSAGE:
                // A null projection, selection and arguments ask for all columns of all stage
                // rows; the start_date ordering decides the month section order.
                cursorLoader = new CursorLoader(this, DBProvider.STAGE_URI, null, null, null, "start_date ASC");
                break;

            default:
                break;
        }

        // Unknown ids return null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "[LoaderManager.LoaderCallbacks] onLoadFinished");

        switch (loader.getId()) {
            case GET_STAGES_MESSAGE:

                // Both collections are emptied so a repeated load does not duplicate sections or
                // stages.
                months.clear();
                calendar.clear();

                Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "There are " + cursor.getCount() + " stages.");

                while (cursor.moveToNext()) {

                    Stage stage = Stage.getObject(cursor);

                    // Stages missing either date are skipped, since days and the month key are
                    // both computed from these strings.
                    if (stage.startDate != null && stage.endDate != null) {

                        stage.days = MocheDateUtils.getDays(stage.startDate, stage.endDate);

                        String month = MocheDateUtils.getMonth(stage.startDate);

                        // The first stage of a month creates its bucket and fixes that month's
                        // position in months.
                        if(!calendar.containsKey(month)) {
                            calendar.put(month, new ArrayList<Stage>());
                            months.add(month);
                        }

                        (calendar.get(month)).add(stage);

                    }
                }

                updateListView();

                break;

            default:

                break;

        }

        // The cursor is closed after every row has been copied into Stage objects, for whichever
        // loader id arrived.
        cursor.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing needs releasing here, because the list uses the Stage objects copied in
        // onLoadFinished, not the cursor.
        Logger.d(this, "[LoaderManager.LoaderCallbacks][onLoaderReset]");
    }

}
