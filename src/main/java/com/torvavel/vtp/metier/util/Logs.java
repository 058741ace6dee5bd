/*
 * Static helpers print messages stamped with Date.toString() to standard output, and errors with
 * their stack trace to standard error, optionally tagged with the calling class; report sends one
 * message through both paths. configure is separate from those helpers: it reads log.level from
 * the application's conf/conf.properties and sets up the shared static logger, adding a console
 * handler for "console", a rotating file handler for "on", or switching the logger off for any
 * other value.
 */
package com.torvavel.vtp.metier.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logs {
	/**
	 * Stays null until configure runs; the print helpers in this class never use it.
	 */
	public static Logger logger;

	public static void log(String msg) {
		Date date = new Date();
		System.out.println(date.toString() + " : " + msg);
	}

	public static void logError(String msg, Throwable e) {
		Date date = new Date();
		System.err.println(date.toString() + " : " + msg);
		e.printStackTrace();
	}

	public static void log(Class provenance, String msg) {
		Date date = new Date();
		System.out.println(date.toString() + " [" + provenance.toString() + "]" + " : " + msg);
	}

	public static void logError(Class provenance, String msg, Throwable e) {
		Date date = new Date();
		System.err.println(date.toString() + " [" + provenance.toString() + "]" + " : " + msg);
		e.printStackTrace();
	}
	/**
	 * Prints the message once on standard output, then again on standard error followed by the
	 * stack trace.
	 */
	public static void report(String msg, Throwable e) {
		log(msg);
		logError(msg, e);
	}
	public static void report(Class provenance, String msg, Throwable e) {
		log(provenance, msg);
		logError(provenance, msg, e);
	}

    private void reset() {

    }

    public static void configure(String repApp, Class app, String processusName) {
        logger = Logger.getLogger(app.getName());
        /* On recherche le log.level de façon à savoir si on écrit dans la console ou dans un fichier */
        Conf conf = new Conf(repApp + File.separator + "conf" + File.separator + "conf.properties");
        /* si log.level ne figure pas dans le fichier conf.properties on arrête le processus de log */
        String logLevel = "off";
        // Any failure while reading the configuration keeps the "off" default, which leads to the
        // logger being switched off below.
        try {
            logLevel = conf.getProperty("log.level");
        }
        catch(Exception e) {
            //Erreur de parsage du fichier conf.properties
        }
        try {
            Date now = new Date();
            // %g becomes the generation number: the file handler below keeps three files of up to
            // 10,000,000 bytes each and appends on restart, so a process named import writes
            // proc_import0.txt to proc_import2.txt in the logs folder.
            String nomFichier = repApp + File.separator + "logs" + File.separator + "proc_" + processusName + "%g.txt";
            if(logLevel.equalsIgnoreCase("console")) {
                /* write on Console */
                ConsoleHandler chManger = new ConsoleHandler();
                chManger.setFormatter(new SimpleFormatter());
                logger.addHandler(chManger);
            }
            else if(logLevel.equalsIgnoreCase("on")) {
                /* write in a file: nomFichier */
                FileHandler fhManager = new FileHandler(nomFichier, 10000000, 3, true);
                logger.addHandler(fhManager);
            }
            else {
                // Any value other than console or on, compared ignoring case, silences the logger
                // entirely.
                logger.setLevel(Level.OFF);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
