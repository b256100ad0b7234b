/*
 * Checks TimeUtils date arithmetic on UpdateBean values, whose year, month and day are strings and
 * whose number comes from getMonthDateNumber, and the mapping of Calendar weekday constants to
 * Chinese day names.
 */
package com.telveza;

import static org.junit.Assert.assertEquals;

import com.UpdateTime.UpdateBean;

import org.junit.Test;

public class TimeUtilsTest {

    /**
     * Builds a bean with number set from getMonthDateNumber for the same year and month, as the
     * stepping methods read it.
     */
    private static UpdateBean date(int y, int m, int d) {
        UpdateBean b = new UpdateBean();
        b.setYear("" + y);
        b.setMonth("" + m);
        b.setDate("" + d);
        b.setNumber(TimeUtils.getMonthDateNumber(y, m));
        return b;
    }

    @Test
    public void nextDateRollsOverMonthsYearsAndLeapFebruary() {
        // 30 December plus 3 steps through the 31st and 1 January to 2 January of the next year.
        assertEquals("2024-1-2", TimeUtils.getNextDateWith(date(2023, 12, 30), 3).toString());
        assertEquals("2024-2-29", TimeUtils.getNextDateWith(date(2024, 2, 28), 1).toString());
        assertEquals("2023-3-1", TimeUtils.getNextDateWith(date(2023, 2, 28), 1).toString());
        // more than a whole month ahead: 31 Jan + 30 days crosses February into March
        assertEquals("2023-3-2", TimeUtils.getNextDateWith(date(2023, 1, 31), 30).toString());
        assertEquals("2023-3-2", TimeUtils.getNextDateWith(date(2023, 3, 2), 0).toString());
    }

    @Test
    public void lastDateWithCountsTodayAndWalksBackOverMonths() {
        // Today counts as one of the five days: 3, 2 and 1 March, then 28 and 27 February.
        assertEquals("2023-2-27", TimeUtils.getLastDateWith(date(2023, 3, 3), 5).toString());
        // With a count of 2, 1 January steps back once, to the last day of the previous year.
        assertEquals("2022-12-31", TimeUtils.getLastDateWith(date(2023, 1, 1), 2).toString());
    }

    @Test
    public void weekdayNamesFollowCalendarDays() {
        assertEquals("星期一", TimeUtils.getChinaWeekday(java.util.Calendar.MONDAY));
        assertEquals("星期日", TimeUtils.getChinaWeekday(java.util.Calendar.SUNDAY));
        // A value outside the Calendar weekday constants gives the empty string.
        assertEquals("", TimeUtils.getChinaWeekday(0));
    }
}
