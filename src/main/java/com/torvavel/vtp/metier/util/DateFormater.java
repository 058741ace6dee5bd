package com.torvavel.vtp.metier.util;

import java.text.DateFormat;
import java.util.Date;

public class DateFormater {

    /**
     * La date au format court de la langue par defaut, sans l'heure.
     */
    public static String getDateFormatShort(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }
}
