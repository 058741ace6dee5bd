/*
 * Starts each Runnable on its own new Thread and keeps those threads in one shared list. Finished
 * threads are pruned before each start and before each liveness check. So resteThreadsActif
 * returns true while any started thread still runs.
 */
package com.torvavel.sipservice.thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gestionnaire des threads sip télécollecteurs. Singleton
 */
public class SipTelecollecteurThreadManager {

	public static SipTelecollecteurThreadManager singleton = new SipTelecollecteurThreadManager();
	
	private List<Thread> threadsEnCours = new ArrayList<Thread>();

	private SipTelecollecteurThreadManager() {

	}

	public static SipTelecollecteurThreadManager getInstance() {
		return singleton;
	}

	public void runNewThread(Runnable r) {
		supprimerThreadInactif();
		// With a plain Thread, the runnable can't be read back from the list.
		Thread t = new Thread(r);
		threadsEnCours.add(t);
		t.start();
	}

	/**
	 * Supprimer les threads traités
	 */
	public void supprimerThreadInactif() {

		Iterator<Thread> iterator;
		Thread t;

		iterator = threadsEnCours.iterator();

		while (iterator.hasNext()) {
			t = iterator.next();
			if (!t.isAlive()) {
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
		// Entries may still die between this prune and the loop, so isAlive is tested again.
		supprimerThreadInactif();
		
		Iterator<Thread> iterator;
		Thread t;

		iterator = threadsEnCours.iterator();

		while (iterator.hasNext()) {
			t = iterator.next();
			if (t != null && t.isAlive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the threadsEnCours
	 */
	public List<Thread> getThreadsEnCours() {
		// This returns the field itself, so callers see and change the live list.
		return threadsEnCours;
	}

}
