package com.garmerex.common.utils;

import java.util.Calendar;

public class DateUtils {

    /**
     * Current time in milliseconds since the epoch.
     */
    public static long getUnixTimeByCalendar() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }
}
