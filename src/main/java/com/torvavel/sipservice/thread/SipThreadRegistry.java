/*
 * Singleton that starts runnables on new threads and remembers them. Both start and hasAlive first
 * prune finished threads from the list, so hasAlive reports true only while a started thread is
 * still running.
 */
package com.torvavel.sipservice.thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipThreadRegistry {

  public static SipThreadRegistry instance = new SipThreadRegistry();

  private List<Thread> threads = new ArrayList<Thread>();


  private SipThreadRegistry() {
  }

  public static SipThreadRegistry getInstance() {
    return instance;
  }


  public void start(Runnable r) {
    removeDead();
    Thread t = new Thread(r);
    this.threads.add(t);
    t.start();
  }

  public void removeDead() {
    Iterator<Thread> iterator = threads.iterator();
    while(iterator.hasNext()) {
        Thread t = iterator.next();
        if(!t.isAlive()) {
            iterator.remove();
        }
    }
  }

  public boolean hasAlive() {
    removeDead();
    
    for(Thread t : this.threads) {
        if(t!=null && t.isAlive()) {
            return true;
        }
    }
    
    return false;
  }

  /**
   * Returns the internal list itself, not a copy. It may still hold finished threads until
   * removeDead next runs.
   */
  public List<Thread> getThreads() {
    return threads;
  }
}
