/*
 * Checks DateUtils against the real clock: getTimeAgo's wording for past times, null for a future
 * one, and isWithinInterval on a timestamp formatted with formaterSQLLITE.
 */
package pt.ss.android.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void timeAgoAndIntervalsFollowTheClock() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("just now", DateUtils.getTimeAgo(now - 5000, context));
        // 150 minutes is 2.5 hours and still reads "2 hours ago", so the hour count is not rounded
        // up.
        assertEquals("2 hours ago", DateUtils.getTimeAgo(now - 150 * 60000L, context));
        // Here the time is given in seconds, 30 hours back, and still reads as yesterday.
        assertEquals("yesterday", DateUtils.getTimeAgo((now - 30 * 3600000L) / 1000, context));
        assertNull(DateUtils.getTimeAgo(now + 60000, context));

        String halfHourAgo = DateUtils.formaterSQLLITE.format(new Date(now - 1800000));
        // The interval is in seconds: 1800 seconds back lies within 3600 but not within 600.
        assertTrue(DateUtils.isWithinInterval(3600, halfHourAgo, DateUtils.formaterSQLLITE));
        assertFalse(DateUtils.isWithinInterval(600, halfHourAgo, DateUtils.formaterSQLLITE));
    }
}
