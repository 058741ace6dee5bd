/*
 * Writes journal rows through static state: an application name and two services set by init, or
 * looked up once by bean name in the Spring context when still null. Every public method ends in
 * the six-argument journaliser, which builds a Journal stamped with the current time and hands it
 * to the journal service. The shortcut methods only fix the event type and the error code, 1 for
 * warnings and errors and 0 otherwise. PBX transparency entries are written only when the first
 * Pargen enables them.
 */
package com.torvavel.vtp.metier.util;

import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.Journal;
import com.torvavel.vtp.metier.service.IJournalService;
import com.torvavel.vtp.metier.service.IPargenService;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Types d'événement : 1 avertissement, 2 erreur, 3 information,
 * 4 information détaillée, 5 transparence
 */
public class Logger {
	/**
	 * Application name used by the overloads that do not take one; it stays null until init is
	 * called.
	 */
	private static String application=null;
	/**
	 * Once looked up in the Spring context, the service is kept here, so later calls skip the
	 * lookup.
	 */
	private static IJournalService journalService=null;
	private static IPargenService pargenService=null;
	public static void init(String appli,IJournalService journalServiceParam,IPargenService pargenServiceParam) {
		application=appli;
		journalService=journalServiceParam;
		pargenService=pargenServiceParam;
	}
	/**
	 * Leaves both services null, so the first journal call resolves them lazily.
	 */
	public static void init(String appli) {
		init(appli,null,null);

	}
	public static void journaliser(String information,String messageid,int typeEvenement,int codeErr,Throwable t) {
		journaliser(information, messageid, typeEvenement, codeErr,application,t);
	}
	/**
	 * The application argument is used instead of the static name, which lets erreur log on behalf
	 * of another application.
	 */
	public static void journaliser(String information,String messageid,int typeEvenement,int codeErr,String application,Throwable t) {
		if (journalService==null) {
			journalService=(IJournalService)SpringContextManager.getBean("journalService");
		}
		Journal journal=new Journal();
		journal.setApplication(application);
		journal.setDateheure(new Timestamp(new Date().getTime()));
		journal.setErreur(codeErr);
		journal.setInformation(information);
		journal.setMessageid(messageid);
		journal.setErrtype(typeEvenement);
		if (t!=null) {
			journal.setExceptionObject(t);
		}
		journalService.saveJournal(journal);
	}
	public static void journaliser(String information,String messageid,int typeEvenement) {
		// Warnings (1) and errors (2) get error code 1 and the other types 0, for example type 3
		// gives 0.
		if (typeEvenement==2 || typeEvenement==1) {
			journaliser(information, messageid, typeEvenement, 1, null);
		} else {
			journaliser(information, messageid, typeEvenement, 0, null);
		}
	}
	/**
	 * Delegates to detail, so these entries are stored as type 4 rather than type 3.
	 */
	public static void information(String information,String messageid) {
		detail(information, messageid);
	}
	public static void createJournalErreur(String information,String messageid) {
		journaliser(information,messageid,2,1,null);
	}
	public static void createJournalErreur(String information,String messageid, Throwable t) {
		journaliser(information,messageid,2,1,t);
	}
	public static void erreur(String information,String messageid,String application, Throwable t) {
		journaliser(information,messageid,2,1,application,t);
	}
	
	public static void avertissement(String information,String messageid) {
		journaliser(information,messageid,1,1,null);
	}
	public static void detail(String information,String messageid) {
		journaliser(information,messageid,4,0,null);
	}
	public static void avis(String information,String messageid) {
		journaliser(information,messageid,3,0,null);
	}
	public static void createJournalTransparencePbx(String information,String messageid) {
		// The pargen service is resolved the same lazy way as the journal service.
		if (pargenService==null) {
			pargenService=(IPargenService)SpringContextManager.getBean("pargenService");
		}
		// When the flag is off, nothing is written.
		if (pargenService.getFirstPargen().isTransparencePbx()) {
			journaliser(information,messageid,5,1,null);
		}
	}
}
