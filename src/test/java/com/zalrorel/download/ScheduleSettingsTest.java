/*
 * Checks how ScheduleSettings decides whether a day is active in its three modes, each time
 * through a save and load round trip so that the properties form is tested as well. Days are given
 * as one int mask per month, where bit n-1 stands for day n, so 1 << 20 marks the 21st.
 */
package com.zalrorel.download;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ScheduleSettingsTest {

    /**
     * Months are the zero-based Calendar constants that GregorianCalendar takes; the year is fixed
     * so the weekdays in the checks stay known.
     */
    private static Calendar day(int month, int dayOfMonth) {
        return new GregorianCalendar(2026, month, dayOfMonth);
    }

    /** Settings as download.properties holds them after a save. */
    private static ScheduleSettings reloaded(ScheduleSettings settings) {
        Properties props = new Properties();
        settings.save(props);
        // A fresh object makes sure the result comes only from the properties and not from state
        // left in the original.
        ScheduleSettings result = new ScheduleSettings();
        result.load(props);
        return result;
    }

    @Test
    void weekDaysDedicatedDatesAndExclusionDaysDecideTheActiveDays() {
        ScheduleSettings settings = new ScheduleSettings();
        // 2026-12-14 is a Monday, 2026-12-20 a Sunday.
        settings.setActiveMode(ScheduleSettings.MODE_WEEK_DAYS);
        // Two of the seven flags are set; since the Monday and the Sunday named above are both
        // active, the first flag stands for Monday and the last for Sunday.
        settings.setWeekDays(new boolean[] { true, false, false, false, false, false, true });
        int[] excluded = new int[12];
        excluded[Calendar.DECEMBER] = 1 << (21 - 1);
        settings.setExclusionDays(excluded);
        ScheduleSettings weekDays = reloaded(settings);
        assertTrue(weekDays.isActiveOn(day(Calendar.DECEMBER, 14)));
        assertFalse(weekDays.isActiveOn(day(Calendar.DECEMBER, 15)));
        assertTrue(weekDays.isActiveOn(day(Calendar.DECEMBER, 20)));
        assertFalse(weekDays.isActiveOn(day(Calendar.DECEMBER, 21)), "an excluded Monday");

        settings.setActiveMode(ScheduleSettings.MODE_DEDICATED_DATES);
        int[] dedicated = new int[12];
        dedicated[Calendar.JANUARY] = 1 << (31 - 1);
        // Day 21 and day 1 of December combined with OR; the exclusion mask set earlier still
        // removes day 21.
        dedicated[Calendar.DECEMBER] = 1 << (21 - 1) | 1 << (1 - 1);
        settings.setDedicatedDates(dedicated);
        ScheduleSettings dates = reloaded(settings);
        assertTrue(dates.isActiveOn(day(Calendar.JANUARY, 31)));
        assertTrue(dates.isActiveOn(day(Calendar.DECEMBER, 1)));
        assertFalse(dates.isActiveOn(day(Calendar.DECEMBER, 2)));
        assertFalse(dates.isActiveOn(day(Calendar.DECEMBER, 21)), "exclusion wins over a dedicated date");

        // Daily mode makes each day active except the excluded ones, which the same mask still
        // decides.
        settings.setActiveMode(ScheduleSettings.MODE_DAILY);
        ScheduleSettings daily = reloaded(settings);
        assertTrue(daily.isActiveOn(day(Calendar.DECEMBER, 15)));
        assertFalse(daily.isActiveOn(day(Calendar.DECEMBER, 21)));
    }
}
