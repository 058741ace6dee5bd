/*
 * Static helpers that each build one Journal record, stamp it with the current time and the shared
 * application code, and save it through the "journalService" bean looked up from the Spring
 * context. The variants differ only in the erreur flag (0 or 1), the errtype value and whether an
 * exception object is attached. The warning helper delegates to the typed createJournal. Apart
 * from the application field nothing is shared, so calls need no ordering, but the Spring context
 * must be up before any of them runs.
 */
package com.torvavel.sipservice.journal;

import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.Journal;
import com.torvavel.vtp.metier.service.IJournalService;

import java.sql.Timestamp;
import java.util.Date;

public class Logger {

    /**
     * Code written into every record by every method here; it is static and not final, so changing
     * it affects all records saved afterwards.
     */
    private static String application = "8";

    /**
     * Non-error entry: erreur 0 with errtype 4; information and messageid are stored as passed.
     */
    public static void createJournal(String information, String messageid) {
        // The bean is looked up again on every call rather than cached in a field.
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
        Journal debut = new Journal();
        debut.setApplication(application);
        // The timestamp is taken when the record is built, before the save call.
        debut.setDateheure(new Timestamp(new Date().getTime()));
        debut.setErreur(0);
        debut.setInformation(information);
        debut.setMessageid(messageid);
        debut.setErrtype(4);
        serviceJournal.saveJournal(debut);
    }

    // Un type d'evenement est requis
    public static void createJournal(String information, String messageid, int typeEvenement) {
        // Same as the two-argument form except that errtype comes from the caller, so any int is
        // accepted unchecked.
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
        Journal debut = new Journal();
        debut.setApplication(application);
        debut.setDateheure(new Timestamp(new Date().getTime()));
        debut.setErreur(0);
        debut.setInformation(information);
        debut.setMessageid(messageid);
        debut.setErrtype(typeEvenement);
        serviceJournal.saveJournal(debut);
    }

    /**
     * Uses errtype 5 and attaches the throwable, yet keeps erreur at 0, so these records are
     * flagged as non-errors.
     */
    public static void createJournalTransPabx(String information, String messageid, Throwable exception) {
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
        Journal debut = new Journal();
        debut.setApplication(application);
        debut.setDateheure(new Timestamp(new Date().getTime()));
        debut.setErreur(0);
        debut.setExceptionObject(exception);
        debut.setInformation(information);
        debut.setMessageid(messageid);
        debut.setErrtype(5);
        serviceJournal.saveJournal(debut);
    }

    /**
     * Same errtype 5 entry as above, without an exception object.
     */
    public static void createJournalTransPabx(String information, String messageid) {
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
        Journal debut = new Journal();
        debut.setApplication(application);
        debut.setDateheure(new Timestamp(new Date().getTime()));
        debut.setErreur(0);
        debut.setInformation(information);
        debut.setMessageid(messageid);
        debut.setErrtype(5);
        serviceJournal.saveJournal(debut);
    }

    /**
     * Error entry: the only variants that set erreur to 1, always paired with errtype 2.
     */
    public static void createJournalErreur(String information, String messageid, Throwable exception) {
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
        Journal j = new Journal();
        j.setApplication(application);
        j.setDateheure(new Timestamp(new Date().getTime()));
        j.setErreur(1);
        j.setInformation(information);
        j.setMessageid(messageid);
        j.setErrtype(2);
        j.setExceptionObject(exception);
        serviceJournal.saveJournal(j);
    }

    /**
     * Same error entry as above, without an exception object.
     */
    public static void createJournalErreur(String information, String messageid) {
        IJournalService serviceJournal = (IJournalService) SpringContextManager.getBean("journalService");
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
     * Warning entry built by the typed createJournal with errtype 3 and erreur 0.
     */
    public static void createJournalAvertissement(String information, String messageid) {
        createJournal(information, messageid, 3);
    }
}
