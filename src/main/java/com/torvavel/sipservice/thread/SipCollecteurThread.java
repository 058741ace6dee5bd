/*
 * Thread that remembers the TrameSipRunnable it was started with, so a manager can read the task
 * back through getRun.
 */
package com.torvavel.sipservice.thread;

import com.torvavel.sipservice.trame.TrameSipRunnable;

public class SipCollecteurThread extends Thread {

	private TrameSipRunnable run;

	public SipCollecteurThread() {
		super();
	}

	public SipCollecteurThread(TrameSipRunnable run) {
		super(run);
		this.run = run;
	}

	/**
	 * @return the run
	 */
	public TrameSipRunnable getRun() {
		return run;
	}

	/**
	 * @param run
	 *            the run to set
	 */
	public void setRun(TrameSipRunnable run) {
		// This only changes what getRun returns; the thread still executes the runnable given to
		// its constructor.
		this.run = run;
	}

}
