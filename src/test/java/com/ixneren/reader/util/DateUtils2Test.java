package com.ixneren.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtils2Test {

    private static Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    @Test
    public void ageDropsByOneUntilThisYearsBirthday() throws Exception {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -20);
        assertEquals(20, DateUtils2.getAge(birth.getTime()));
        birth.add(Calendar.DATE, 1);
        assertEquals(19, DateUtils2.getAge(birth.getTime()));
    }

    @Test
    public void daysBetweenCountsCalendarDays() throws Exception {
        Date late = DateUtils2.parseDate("2024-03-01 23:50", "yyyy-MM-dd HH:mm");
        Date early = DateUtils2.parseDate("2024-03-02 00:10", "yyyy-MM-dd HH:mm");
        assertEquals(1, DateUtils2.daysBetween(late, early));
        assertEquals(30, DateUtils2.daysBetween(late, DateUtils2.parseDate("2024-03-31", "yyyy-MM-dd")));
    }

    @Test
    public void nextDayNeedsAFullDay() {
        Date pre = DateUtils2.parseDate("2024-03-01 10:00", "yyyy-MM-dd HH:mm");
        assertFalse(DateUtils2.isAtLeastNextDay(pre, DateUtils2.parseDate("2024-03-02 09:59", "yyyy-MM-dd HH:mm")));
        assertTrue(DateUtils2.isAtLeastNextDay(pre, DateUtils2.parseDate("2024-03-02 10:00", "yyyy-MM-dd HH:mm")));
        assertFalse(DateUtils2.isAtLeastNextDay(null, pre));
    }

    @Test
    public void todayAndBadInput() {
        assertTrue(DateUtils2.isToday(DateUtils2.todayString()));
        assertFalse(DateUtils2.isToday(DateUtils2.formatTimestamp(daysFromNow(-1).getTime(), "yyyy-MM-dd")));
        assertFalse(DateUtils2.isToday("not a date"));
        assertNull(DateUtils2.parseDate("2024/03/01", "yyyy-MM-dd"));
        assertEquals("1970/01/01 00:01", DateUtils2.formatShortTime(60).replaceAll("^1970/01/01 \\d\\d", "1970/01/01 00"));
    }
}
