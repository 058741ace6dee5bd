package com.torvavel.vtp.metier.util;

import java.util.Date;

public class DateUtil {

    /**
     * Millisecondes de date2 a date1, negatif quand date1 est avant date2.
     */
    public static long getMillisecondBetweenDates(Date date1, Date date2) {
        return date1.getTime() - date2.getTime();
    }
}
