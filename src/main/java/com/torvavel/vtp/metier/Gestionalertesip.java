/*
 * Carries the alert-handling settings as a serializable bean: three int settings, a timestamp and
 * the id of an email profile. It has no logic beyond its getters and setters.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Gestion des alertes d'une surveillance SIP (table vtp.gestionalertesip) : pas en minutes, nombre
 * d'alertes et pourcentage p1 qui declenchent l'envoi du rapport.
 */
public class Gestionalertesip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    /**
     * The fields pas, nbalerte and p1 are primitives, so unset values read as 0, never null.
     */
    private int pas;
    private int nbalerte;
    private int p1;
    private Timestamp date1;
    /**
     * Only the profile's id is kept, as a nullable Integer, not the profile object.
     */
    private Integer idemailprofil;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public int getPas() {
        return pas;
    }

    public void setPas(int pas) {
        this.pas = pas;
    }

    public int getNbalerte() {
        return nbalerte;
    }

    public void setNbalerte(int nbalerte) {
        this.nbalerte = nbalerte;
    }

    public int getP1() {
        return p1;
    }

    public void setP1(int p1) {
        this.p1 = p1;
    }

    public Timestamp getDate1() {
        return date1;
    }

    public void setDate1(Timestamp date1) {
        this.date1 = date1;
    }

    public Integer getIdemailprofil() {
        return idemailprofil;
    }

    public void setIdemailprofil(Integer idemailprofil) {
        this.idemailprofil = idemailprofil;
    }
}
