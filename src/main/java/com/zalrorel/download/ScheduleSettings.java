/*
 * Holds the schedule in memory and round-trips it through a Properties object under keys starting
 * with "schedule.". load replaces every field, falling back to the defaults below for missing or
 * unreadable values, and save writes every field back in the text forms load reads. isActiveOn
 * decides for one calendar day from the exclusion, mode, week-day and dedicated-date fields only;
 * the interval, daily-run and retry fields are just stored, loaded and saved. Getters and setters
 * hand over the arrays themselves rather than copies.
 */
package com.zalrorel.download;

import java.util.Calendar;
import java.util.Properties;

/**
 * When the background worker runs download cycles: on which days (every day, chosen week days or
 * dedicated dates, never on exclusion days), every few minutes and/or daily at a fixed time, and
 * how soon it retries after a failed cycle. Dedicated dates and exclusion days hold one int per
 * month, bit (day - 1) set for a chosen day, as CalendarDialog edits them.
 */
public class ScheduleSettings {

	/**
	 * Values of activeMode; isActiveOn treats any other value like MODE_DAILY.
	 */
	public static final int MODE_DAILY = 0;
	public static final int MODE_WEEK_DAYS = 1;
	public static final int MODE_DEDICATED_DATES = 2;

	private int activeMode = MODE_DAILY;
	/** Monday to Sunday. */
	private boolean[] weekDays = { true, true, true, true, true, true, true };
	/**
	 * Index 0 is January, as Calendar.MONTH counts; for example, choosing days 1 and 3 sets bits 0
	 * and 2, giving the value 5.
	 */
	private int[] dedicatedDates = new int[12];
	private int[] exclusionDays = new int[12];
	private boolean intervalEnabled = true;
	private int intervalMinutes = 60;
	private boolean dailyRunEnabled = false;
	/**
	 * For example, 450 stands for 07:30.
	 */
	private int dailyRunMinutes = 0;
	private boolean retryEnabled = false;
	private int retryIntervalMinutes = 15;

	public void load(Properties props) {
		activeMode = parseInt(props.getProperty("schedule.activeMode"), MODE_DAILY);
		// Seven characters, Monday first; a shorter string leaves the missing days off, and any
		// character other than '1' means off.
		String days = props.getProperty("schedule.weekDays", "1111111");
		for (int i = 0; i < weekDays.length; i++) {
			weekDays[i] = i < days.length() && days.charAt(i) == '1';
		}
		dedicatedDates = parseMonths(props.getProperty("schedule.dedicatedDates"));
		exclusionDays = parseMonths(props.getProperty("schedule.exclusionDays"));
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
		// text turns the option off.
		intervalEnabled = Boolean.parseBoolean(props.getProperty("schedule.runEvery", "true"));
		intervalMinutes = parseInt(props.getProperty("schedule.runEveryMinutes"), 60);
		dailyRunEnabled = Boolean.parseBoolean(props.getProperty("schedule.runAt", "false"));
		dailyRunMinutes = parseInt(props.getProperty("schedule.runAtMinutes"), 0);
		retryEnabled = Boolean.parseBoolean(props.getProperty("schedule.retry", "false"));
		retryIntervalMinutes = parseInt(props.getProperty("schedule.retryMinutes"), 15);
	}

	public void save(Properties props) {
		props.setProperty("schedule.activeMode", String.valueOf(activeMode));
		StringBuilder days = new StringBuilder();
		for (boolean day : weekDays) {
			days.append(day ? '1' : '0');
		}
		props.setProperty("schedule.weekDays", days.toString());
		// Written as twelve comma-separated ints, January first, in the form parseMonths reads
		// back.
		props.setProperty("schedule.dedicatedDates", formatMonths(dedicatedDates));
		props.setProperty("schedule.exclusionDays", formatMonths(exclusionDays));
		props.setProperty("schedule.runEvery", String.valueOf(intervalEnabled));
		props.setProperty("schedule.runEveryMinutes", String.valueOf(intervalMinutes));
		props.setProperty("schedule.runAt", String.valueOf(dailyRunEnabled));
		props.setProperty("schedule.runAtMinutes", String.valueOf(dailyRunMinutes));
		props.setProperty("schedule.retry", String.valueOf(retryEnabled));
		props.setProperty("schedule.retryMinutes", String.valueOf(retryIntervalMinutes));
	}

	/**
	 * Whether cycles may run on the given day: never on an exclusion day, otherwise by the active
	 * mode.
	 */
	public boolean isActiveOn(Calendar day) {
		int month = day.get(Calendar.MONTH);
		// Day 1 maps to bit 0 and day 31 to bit 30, so every day of a month fits in one int.
		int dayBit = 1 << (day.get(Calendar.DAY_OF_MONTH) - 1);
		// Exclusion is checked before the mode, so it overrides week days and dedicated dates
		// alike.
		if ((exclusionDays[month] & dayBit) != 0) {
			return false;
		}
		switch (activeMode) {
		// Worked example: Monday (2) gives (2 + 5) % 7 = 0, and Sunday (1) gives 6.
		case MODE_WEEK_DAYS:
			// Calendar counts Sunday as 1 and Monday as 2; weekDays starts with Monday.
			return weekDays[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7];
		case MODE_DEDICATED_DATES:
			return (dedicatedDates[month] & dayBit) != 0;
		default:
			return true;
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a missing
	 * key and an unreadable value both yield defaultValue.
	 */
	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static int[] parseMonths(String value) {
		int[] months = new int[12];
		if (value != null) {
			String[] parts = value.split(",");
			// Missing or unparsable month parts become 0 (no days chosen), and parts beyond the
			// twelfth are ignored, so the result always has twelve entries.
			for (int i = 0; i < months.length && i < parts.length; i++) {
				months[i] = parseInt(parts[i].trim(), 0);
			}
		}
		return months;
	}

	private static String formatMonths(int[] months) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < months.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append(months[i]);
		}
		return result.toString();
	}

	public int getActiveMode() {
		return activeMode;
	}

	public void setActiveMode(int activeMode) {
		this.activeMode = activeMode;
	}

	/**
	 * Returns the live array, so writing into it changes these settings without a setter.
	 */
	public boolean[] getWeekDays() {
		return weekDays;
	}

	/**
	 * Keeps the given array itself; isActiveOn indexes it from 0 to 6, so it needs seven entries.
	 */
	public void setWeekDays(boolean[] weekDays) {
		this.weekDays = weekDays;
	}

	public int[] getDedicatedDates() {
		return dedicatedDates;
	}

	public void setDedicatedDates(int[] dedicatedDates) {
		this.dedicatedDates = dedicatedDates;
	}

	public int[] getExclusionDays() {
		return exclusionDays;
	}

	public void setExclusionDays(int[] exclusionDays) {
		this.exclusionDays = exclusionDays;
	}

	public boolean isIntervalEnabled() {
		return intervalEnabled;
	}

	public void setIntervalEnabled(boolean intervalEnabled) {
		this.intervalEnabled = intervalEnabled;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
	}

	public boolean isDailyRunEnabled() {
		return dailyRunEnabled;
	}

	public void setDailyRunEnabled(boolean dailyRunEnabled) {
		this.dailyRunEnabled = dailyRunEnabled;
	}

	/**
	 * Minutes after midnight.
	 */
	public int getDailyRunMinutes() {
		return dailyRunMinutes;
	}

	public void setDailyRunMinutes(int dailyRunMinutes) {
		this.dailyRunMinutes = dailyRunMinutes;
	}

	public boolean isRetryEnabled() {
		return retryEnabled;
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	public int getRetryIntervalMinutes() {
		return retryIntervalMinutes;
	}

	public void setRetryIntervalMinutes(int retryIntervalMinutes) {
		this.retryIntervalMinutes = retryIntervalMinutes;
	}
}
