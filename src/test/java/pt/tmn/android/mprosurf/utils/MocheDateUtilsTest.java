/*
 * Checks the date conversions. Back-office ISO local times and feed dates with a zone offset
 * become the database's yyyy-MM-dd HH:mm:ss form, and the other layouts tried give null. The
 * calendar helpers list a stage's days and give its month name in Portuguese.
 */
package pt.tmn.android.mprosurf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import pt.ss.android.datatypes.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class MocheDateUtilsTest {

    @Test
    public void backOfficeAndFeedDatesBecomeDatabaseDates() throws Exception {
        assertEquals("2026-07-12 09:00:00", MocheDateUtils.getSQLiteFormattedDateFromBO("2026-07-12T09:00:00"));
        assertNull(MocheDateUtils.getSQLiteFormattedDateFromBO("12/07/2026"));

        // The same instant, in the database's (local) form.
        String fromFeed = MocheDateUtils.getSQLiteFormattedDateFromFeed("Tue, 14 Jul 2026 10:00:00 +0000");
        // Parsing the result back with formaterSQLLITE must give the same epoch millis as 10:00
        // UTC, whatever the local zone is.
        assertEquals(Instant.parse("2026-07-14T10:00:00Z").toEpochMilli(), DateUtils.formaterSQLLITE.parse(fromFeed).getTime());
        assertNull(MocheDateUtils.getSQLiteFormattedDateFromFeed("2026-07-14"));
    }

    @Test
    public void calendarRowsGetTheStageDaysAndTheMonthName() {
        // The days run past the month's end: 30 and 31 July, then 1 and 2 August. The end time of
        // 08:00 is earlier than the start's 09:00, yet the last day is still counted.
        assertEquals("[30, 31, 1, 2]", MocheDateUtils.getDays("2026-07-30 09:00:00", "2026-08-02 08:00:00").toString());
        // A stage that starts and ends on the same day gives a single day.
        assertEquals("[12]", MocheDateUtils.getDays("2026-03-12 09:00:00", "2026-03-12 18:00:00").toString());
        assertEquals("Março", MocheDateUtils.getMonth("2026-03-12 09:00:00"));
    }
}
