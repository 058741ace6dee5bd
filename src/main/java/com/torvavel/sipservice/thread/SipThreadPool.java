package com.torvavel.sipservice.thread;

import com.torvavel.sipservice.trame.TrameSipRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipThreadPool {

  public static SipThreadPool instance = new SipThreadPool();

  private List<SipRunnableThread> threads = new ArrayList<SipRunnableThread>();


  private SipThreadPool() {
  }

  public static SipThreadPool getInstance() {
    return instance;
  }


  /** Lance le runnable dans une thread contenant un etat
   * */
  public void launch(TrameSipRunnable r) {
    removeDead();
    SipRunnableThread t = new SipRunnableThread(r);
    this.threads.add(t);
    t.start();
  }

  /** Supprime les threads a l'etat mort.
   * */
  public void removeDead() {
    Iterator<SipRunnableThread> iterator = this.threads.iterator();
    while(iterator.hasNext()) {
        Thread thread = iterator.next();
        if(!thread.isAlive()) {
            iterator.remove();
        }
    }
  }

  /** 
   * Renvoie true si la <code>SipThreadPool</code>a au moins une <code>Thread</code>
   * non morte.
   * */
  public boolean hasAlive() {
    for(Thread t : this.threads) {
        if(t!=null && t.isAlive()) {
            return true;
        }
    }
    return false;
  }

  /** 
   * Renvoie true si la <code>SipThreadPool</code> a au moins une <code>Thread</code>
   * vivante dont le nom du fichier traité est egal a <code>file</code>.
   * */
  public boolean containsFile(String file) {
    removeDead();
    Iterator<SipRunnableThread> iterator = this.threads.iterator();
    while(iterator.hasNext()) {
        SipRunnableThread t = iterator.next();
        
        if(t.getRunnable().getFileSip().equals(file))            
            return true;        
    }
    return false;
  }

  public List<SipRunnableThread> getThreads() {
    return this.threads;
  }
}
