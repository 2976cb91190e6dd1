/*
 * Formats a duration in seconds as mm:ss below one hour and as hh:mm:ss from one hour up,
 * truncating fractions and capping at 99:59:59.
 */
package com.beltatra.update;

public final class TimeFormatter {
	public final static String formatDuration(float seconds){
		if (seconds <= 0) return "00:00";
		else {
			int minus;
			int secs;
			// The cast binds to seconds before dividing. For example, 3725.9 truncates to 3725 and
			// gives minus 62, so the hh:mm:ss branch yields 01:02:05.
			minus = (int) seconds / 60;
			if (minus < 60) {
				secs = (int) seconds % 60;
				return padTwoDigits(minus) + ":" + padTwoDigits(secs);
			} else {
				int hours, mnts;
				hours = minus / 60;
				if (hours > 99) return "99:59:59";
				mnts = minus % 60;
				secs = (int) seconds - hours * 3600 - mnts * 60;
				return padTwoDigits(hours) + ":" + padTwoDigits(mnts) + ":" + padTwoDigits(secs);
			}
		}
	}

	private static String padTwoDigits(int time) {
		if (time < 10 && time >= 0) {
			return "0" + Integer.toString(time);
		}
		return String.valueOf(time);
	}
}
