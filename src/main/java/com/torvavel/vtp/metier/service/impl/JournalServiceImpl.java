/*
 * Inserts one journal entry into vtp.journal, turning an attached exception into text first.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Journal;
import com.torvavel.vtp.metier.service.IJournalService;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class JournalServiceImpl extends JdbcDaoSupport implements IJournalService {

    /**
     * L'exception attachee est enregistree avec sa pile d'appels.
     */
    @Override
    public void saveJournal(Journal journal) {
        String exception = journal.getException();
        // An exception object takes precedence over the text field: its full printStackTrace
        // output, causes included, is captured through a StringWriter and replaces it. Without an
        // exception object, the stored text is used as is.
        if (journal.getExceptionObject() != null) {
            StringWriter sw = new StringWriter();
            journal.getExceptionObject().printStackTrace(new PrintWriter(sw));
            exception = sw.toString();
        }
        getJdbcTemplate().update("INSERT INTO vtp.journal (application, dateheure, erreur, errtype, information, messageid, exception)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", journal.getApplication(), journal.getDateheure(), journal.getErreur(),
                journal.getErrtype(), journal.getInformation(), journal.getMessageid(), exception);
    }
}
