/*
 * Atomic counter handing out consecutive longs from a chosen start, used for report CSeq values.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceCounter {

  private AtomicLong value = new AtomicLong(0);

  private SequenceCounter(){

  }


  //Pour initialiser avec un nombre
  public SequenceCounter(long value){
      this.value = new AtomicLong(value);
  }

  public long next(){
      // Wraps to 0 before Long.MAX_VALUE could be returned.
      value.compareAndSet(Long.MAX_VALUE, 0);
      return value.getAndIncrement();
  }

}
