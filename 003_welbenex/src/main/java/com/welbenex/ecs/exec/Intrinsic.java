package com.welbenex.ecs.exec;

import java.time.LocalDateTime;

/**
 * Special registers computed from the clock.
 */
public final class Intrinsic {

    private Intrinsic() {
    }

    /** The time of day as HHMMSS (the EIBTIME form, 0HHMMSS). */
    public static String sr_current_julian_time() {
        LocalDateTime now = LocalDateTime.now();
        // Two digits each on a 24-hour clock: 13:05:09 gives "130509".
        return String.format("%02d%02d%02d", now.getHour(), now.getMinute(), now.getSecond());
    }

    /** The date as CYYDDD: century (0 for 19xx, 1 for 20xx), year and day of the year (EIBDATE). */
    public static String sr_current_julian_date() {
        LocalDateTime now = LocalDateTime.now();
        int year = now.getYear();
        // Day 45 of 2024 gives "124045", since 2024 / 100 - 19 = 1.
        return String.format("%d%02d%03d", (year / 100) - 19, year % 100, now.getDayOfYear());
    }
}
