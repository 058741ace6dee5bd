/*
 * Holds one alert row as a serializable bean with no logic of its own. Every metric is a nullable
 * Double, so a caller can tell an unset metric (null) from a measured zero. The ticket is
 * referenced by its numeric id, while the surveillance is held as an object reference.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Alerte QoS d'un ticket SIP (table vtp.alertesip).
 */
public class Alertesip implements Serializable {
    /**
     * Fixed at 1, so the serialized form keeps the same id after the fields change; an
     * incompatible field change needs this value changed by hand.
     */
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String poste;
    /**
     * A Double rather than a double, like the four metrics below it, so null means no value was
     * recorded.
     */
    private Double mos;
    private Double transit;
    private Double perte;
    private Double gigue;
    private Double signal;
    /**
     * Only the id is kept here, whereas surveillancesip below holds the whole object.
     */
    private Integer idticketsip;
    private Timestamp date1;
    private Surveillancesip surveillancesip;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getPoste() {
        return poste;
    }

    public void setPoste(String poste) {
        this.poste = poste;
    }

    public Double getMos() {
        return mos;
    }

    public void setMos(Double mos) {
        this.mos = mos;
    }

    public Double getTransit() {
        return transit;
    }

    public void setTransit(Double transit) {
        this.transit = transit;
    }

    public Double getPerte() {
        return perte;
    }

    public void setPerte(Double perte) {
        this.perte = perte;
    }

    public Double getGigue() {
        return gigue;
    }

    public void setGigue(Double gigue) {
        this.gigue = gigue;
    }

    public Double getSignal() {
        return signal;
    }

    public void setSignal(Double signal) {
        this.signal = signal;
    }

    public Integer getIdticketsip() {
        return idticketsip;
    }

    public void setIdticketsip(Integer idticketsip) {
        this.idticketsip = idticketsip;
    }

    public Timestamp getDate1() {
        return date1;
    }

    public void setDate1(Timestamp date1) {
        this.date1 = date1;
    }

    public Surveillancesip getSurveillancesip() {
        return surveillancesip;
    }

    public void setSurveillancesip(Surveillancesip surveillancesip) {
        this.surveillancesip = surveillancesip;
    }
}
