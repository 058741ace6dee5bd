/*
 * Hands out sequence numbers from an AtomicLong: get returns the current value and advances it,
 * while getLastCseq peeks without advancing.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import java.util.concurrent.atomic.AtomicLong;

public class Cseq
{
    private AtomicLong cpt = new AtomicLong(0);

    // le constructeur est private
    private Cseq() {
    }

    public long getLastCseq() {
        return this.cpt.get();
    }

    public Cseq(long value) {
        this.cpt = new AtomicLong(value);
    }

    // Repart de 0 une fois Long.MAX_VALUE atteint
    public long get()
    {
        // Long.MAX_VALUE itself is never returned; the value after MAX_VALUE - 1 is 0.
        this.cpt.compareAndSet(Long.MAX_VALUE, 0);
        return this.cpt.getAndIncrement();
    }   
}
