/*
 * Holds one level's thresholds as a serializable bean with no id of its own.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Seuils d'un niveau d'un profil QoS.
 */
public class ProfilqosSeuil implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An int level; every threshold below it defaults to 0 until set.
     */
    private int seuil;
    /**
     * The mos, perte and signal thresholds are doubles, while transit and gigue are ints, so those
     * two cannot hold a fraction; for example, 150.5 would need rounding before setTransitSeuil.
     */
    private double mosSeuil;
    private int transitSeuil;
    private double perteSeuil;
    private int gigueSeuil;
    private double signalSeuil;

    public int getSeuil() {
        return seuil;
    }

    public void setSeuil(int seuil) {
        this.seuil = seuil;
    }

    public double getMosSeuil() {
        return mosSeuil;
    }

    public void setMosSeuil(double mosSeuil) {
        this.mosSeuil = mosSeuil;
    }

    public int getTransitSeuil() {
        return transitSeuil;
    }

    public void setTransitSeuil(int transitSeuil) {
        this.transitSeuil = transitSeuil;
    }

    public double getPerteSeuil() {
        return perteSeuil;
    }

    public void setPerteSeuil(double perteSeuil) {
        this.perteSeuil = perteSeuil;
    }

    public int getGigueSeuil() {
        return gigueSeuil;
    }

    public void setGigueSeuil(int gigueSeuil) {
        this.gigueSeuil = gigueSeuil;
    }

    public double getSignalSeuil() {
        return signalSeuil;
    }

    public void setSignalSeuil(double signalSeuil) {
        this.signalSeuil = signalSeuil;
    }
}
