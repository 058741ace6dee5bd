package com.torvavel.vtp.metier.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Measures wall-clock time between start() and stop(). Both calendars are set at construction, so
 * getMilliSec() is about 0 until they are used.
 */
public class Chrono {
    private Calendar start = new GregorianCalendar();
    private Calendar stop = new GregorianCalendar();

    public Chrono() {
    }

    /**
     * To measure the elapsed time for a piece of code
     * You call start() at the beginning of the piece of code
     * and stop() at the end
     */
    public void start() {
        start.setTime(new Date());
    }

    public void stop() {
        stop.setTime(new Date());
    }

    /**
     *
     * @return the elapsed time in millis between stop and start
     */
    public long getMilliSec() {
        // This is negative when start() was called again after the last stop(). printElapsed()
        // relies on that.
        return (stop.getTimeInMillis() - start.getTimeInMillis());
    }

    /**
     * Helpful to know the time spent so far without stopping the chrono
     * @return the elapsed time as millis between now and start
     */
    public long elapsedSoFar() {
        GregorianCalendar gcTmp = new GregorianCalendar();
        gcTmp.setTime(new Date());
        return (gcTmp.getTimeInMillis() - start.getTimeInMillis());        
    }
    
    /**
     * Print the elapsed time in millis between stop and start
     * You must stop() first before printing the elapsed time
     */
    public void printElapsed() {
        // A negative value means stop() predates the latest start().
        if (getMilliSec() < 0) {
            System.out.println("Vous n'avez pas arrété le chronomètre");
        } else {
            System.out.println("Temps d'exécution : " + getMilliSec() + " ms");
        }
    }

    /**
     * To format the elapsed time as a text from hours, minutes, seconds and milliseconds
     */
    public String formatElapsed(boolean avecStopDuChrono) {
        long elapsedTime = 0;
        if(avecStopDuChrono) {
            elapsedTime = getMilliSec();
        }
        else {
            elapsedTime = this.elapsedSoFar();
        }

        // Example: 3,723,456 ms gives 456 ms, then 3723 s, shown as hours 01, minutes 02, seconds
        // 03. Hours are not wrapped at 24.
        long milliseconds = elapsedTime % 1000;
        // Builds the pattern "%02d", so each field is zero-padded to two digits.
        String format = String.format("%%0%dd", 2);
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        String hours = String.format(format, elapsedTime / 3600);
		return JournalUtil.getInfo("LOG_1113", hours, minutes, seconds, milliseconds);
    }

    /**
     * Returns the elapsed time as text
     */
    public String getElapsedTimeHoursMinutesSecondsString() {
        return formatElapsed(true);
    }

    /**
     *
     * @param entete : The text to write before
     */
    public void printLabeled(String entete) {
        System.out.println(entete + " : " + this.getElapsedTimeHoursMinutesSecondsString());
    }

    /**
     *
     * @param entete : the text to write befor the elapsed time on the standard output
     */
    public void stopAndPrint(String entete) {
        // Stops first so that getElapsedTimeHoursMinutesSecondsString() measures up to now.
        stop();
        System.out.println(entete + " : " + this.getElapsedTimeHoursMinutesSecondsString());
    }

    public static void main(String args[]) {

        Chrono c1 = new Chrono();
        c1.start();
        sleep(1500);
        c1.stop();
        c1.printLabeled("test");
    }


    private static void sleep(long millis) {

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
