/*
 * Writes journal entries through a service bean that is looked up by name from the service
 * context. Every public method builds one Journal with the shared application value, the current
 * time, the caller's information and message id, and an error flag and type set per method. Each
 * then saves that entry once, at the end. Only the two exception methods attach a throwable, and
 * only the two error methods set the flag to 1. logWarning delegates to logEvent, while the others
 * repeat the same steps on their own, so a change to one field has to be made in each method.
 */
package com.torvavel.sipservice.journal;

import com.torvavel.sipservice.ServiceContext;
import com.torvavel.vtp.metier.Journal;
import com.torvavel.vtp.metier.service.IJournalService;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Each call fetches the journal service and saves one entry, stamped with the current time and the
 * same application value. The save runs in the calling thread, and its exceptions reach the
 * caller.
 */
public class JournalLogger {
    /**
     * Every method reads this static field, and it is not final, so reassigning it would change
     * the application value of all later entries.
     */
    private static String application = "8";

    /**
     * Error flag 0, type 4.
     */
    public static void logInfo(String information, String messageid) {
        // The service is looked up by name on every call rather than kept in a field, and the cast
        // throws ClassCastException if that bean is not an IJournalService.
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal journal = new Journal();
        journal.setApplication(application);
        // The time is taken when the entry is built, before the save, at the millisecond precision
        // of Date.getTime.
        journal.setDateheure(new Timestamp(new Date().getTime()));
        journal.setErreur(0);
        journal.setInformation(information);
        journal.setMessageid(messageid);
        journal.setErrtype(4);
        serviceJournal.saveJournal(journal);
    }

    /**
     * The caller chooses the type, and the error flag stays 0.
     */
    public static void logEvent(String information, String messageid,
                                int typeEvenement) {
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal journal = new Journal();
        journal.setApplication(application);
        journal.setDateheure(new Timestamp(new Date().getTime()));
        journal.setErreur(0);
        journal.setInformation(information);
        journal.setMessageid(messageid);
        journal.setErrtype(typeEvenement);
        serviceJournal.saveJournal(journal);
    }

    /**
     * Same flag and type as logMessage. Only this one attaches the throwable.
     */
    public static void logException(String information, String messageid,
                                    Throwable t) {
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal journal = new Journal();
        journal.setApplication(application);
        journal.setDateheure(new Timestamp(new Date().getTime()));
        journal.setErreur(0);
        // The setters can run in any order because nothing is saved until saveJournal at the end.
        journal.setExceptionObject(t);
        journal.setInformation(information);
        journal.setMessageid(messageid);
        journal.setErrtype(5);
        serviceJournal.saveJournal(journal);
    }

    /**
     * This writes the same flag 0 and type 5 as logException, with no throwable attached.
     */
    public static void logMessage(String information, String messageid) {
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal journal = new Journal();
        journal.setApplication(application);
        journal.setDateheure(new Timestamp(new Date().getTime()));
        journal.setErreur(0);
        journal.setInformation(information);
        journal.setMessageid(messageid);
        journal.setErrtype(5);
        serviceJournal.saveJournal(journal);
    }

    /**
     * Error flag 1 and type 2, with the throwable attached. logError writes the same values
     * without it.
     */
    public static void logErrorException(String information, String messageid,
                                         Throwable t) {
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal j = new Journal();
        j.setApplication(application);
        j.setDateheure(new Timestamp(new Date().getTime()));
        // Flag 1 is set in this method and in logError, and in no other method here.
        j.setErreur(1);
        j.setInformation(information);
        j.setMessageid(messageid);
        j.setErrtype(2);
        j.setExceptionObject(t);
        serviceJournal.saveJournal(j);
    }

    public static void logError(String information, String messageid) {
        IJournalService serviceJournal = (IJournalService) ServiceContext
                .getBean("journalService");
        Journal j = new Journal();
        j.setApplication(application);
        j.setDateheure(new Timestamp(new Date().getTime()));
        j.setErreur(1);
        j.setInformation(information);
        j.setMessageid(messageid);
        j.setErrtype(2);
        serviceJournal.saveJournal(j);
    }

    /**
     * Same as logEvent with type 3.
     */
    public static void logWarning(String information, String messageid) {
        // Warnings keep the error flag at 0, as logEvent sets it, so only the type marks them
        // apart from info entries.
        logEvent(information, messageid, 3);
    }
}
