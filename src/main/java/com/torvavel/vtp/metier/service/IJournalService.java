/*
 * Stores one application journal entry.
 */
package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Journal;

/**
 * Journal de l'application.
 */
public interface IJournalService {

    void saveJournal(Journal journal);
}
