/*
 * A thread that runs a TrameSipRunnable and keeps a reference to it, so callers can inspect the
 * running task. The no-argument constructor leaves that reference null.
 */
package com.torvavel.sipservice.thread;

import com.torvavel.sipservice.trame.TrameSipRunnable;

public class SipRunnableThread extends Thread {
    
    private TrameSipRunnable runnable;
    
    public SipRunnableThread() {
    }
    
    public SipRunnableThread(TrameSipRunnable runnable) {
        super(runnable);
        this.runnable=runnable;
    }
    
    public TrameSipRunnable getRunnable() {
        return this.runnable;
    }

    public void setRunnable(TrameSipRunnable runnable) {
        this.runnable = runnable;
    }
}
