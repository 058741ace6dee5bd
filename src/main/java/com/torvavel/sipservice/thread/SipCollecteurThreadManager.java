/*
 * Keeps one shared list of SipCollecteurThread objects, each started on a TrameSipRunnable, and
 * reports whether any is alive or whether a given SIP file is already being collected. Finished
 * threads are pruned before each new start and before each file lookup. No method synchronizes on
 * the list.
 */
package com.torvavel.sipservice.thread;

import com.torvavel.sipservice.trame.TrameSipRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gestionnaire des threads sip collecteurs. Singleton
 */
public class SipCollecteurThreadManager {

	public static SipCollecteurThreadManager singleton = new SipCollecteurThreadManager();
	private List<SipCollecteurThread> threadsEnCours = new ArrayList<SipCollecteurThread>();

	private SipCollecteurThreadManager() {

	}

	public static SipCollecteurThreadManager getInstance() {
		return singleton;
	}

	public void runNewThread(TrameSipRunnable r) {
		// Pruning first keeps finished threads from piling up across calls.
		supprimerThreadInactif();
		SipCollecteurThread t = new SipCollecteurThread(r);
		// The thread is listed before start, so a later prune removes it once it ends.
		threadsEnCours.add(t);
		t.start();
	}

	/**
	 * Supprimer les threads traités
	 */
	public void supprimerThreadInactif() {

		Iterator<SipCollecteurThread> iterator;
		Thread t;

		iterator = threadsEnCours.iterator();

		while (iterator.hasNext()) {
			t = iterator.next();
			if (!t.isAlive()) {
				// Removing through the iterator avoids the ConcurrentModificationException a list
				// remove would raise.
				iterator.remove();
			}
		}
	}

	/**
	 * Connaitre s'il y a de threads encore actif
	 * 
	 * @return boolean
	 */
	public boolean resteThreadsActif() {
		Iterator<SipCollecteurThread> iterator;
		Thread t;

		iterator = threadsEnCours.iterator();

		while (iterator.hasNext()) {
			t = iterator.next();
			// No prune happens here, so dead entries are skipped rather than removed.
			if (t != null && t.isAlive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Connaitre si la collecte d'un fichier sip est en cours de traitement
	 */
	public boolean isCollecteEnCours(String filename) {
		supprimerThreadInactif();
		SipCollecteurThread t;
		for (Iterator<SipCollecteurThread> iterator = threadsEnCours.iterator(); iterator.hasNext();) {
			t = iterator.next();

			// getRun must be non-null, which holds for threads made by runNewThread.
			if (t.getRun().getFileSip().equals(filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the threadsEnCours
	 */
	public List<SipCollecteurThread> getThreadsEnCours() {
		// The returned list is the field itself, so caller changes affect the manager.
		return threadsEnCours;
	}

}
