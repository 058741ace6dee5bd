/*
 * Holds one vtp_stats.profilqos row with its five formula strings and the list of its
 * ProfilqosSeuil entries. The list is kept by reference: getSeuils hands out the live list and
 * setSeuils stores the caller's own list, so changes on either side show in the profile.
 * getSeuilsParSurveillancessipSeuil looks up a level in that list.
 */
package com.torvavel.vtp.metier.stats;

import com.torvavel.vtp.metier.ProfilqosSeuil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Profil QoS (table vtp_stats.profilqos) : formules des indicateurs ecrites sur les champs du ticket
 * et seuils par niveau (table vtp_stats.profilqosseuil).
 */
public class Profilqos implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String libelle;
    private String defmos;
    private String deftransit;
    private String defperte;
    private String defgigue;
    private String defsignal;
    /**
     * Starts empty, so a lookup on a profile whose seuils were never set returns null rather than
     * failing.
     */
    private List<ProfilqosSeuil> seuils = new ArrayList<ProfilqosSeuil>();

    /**
     * Seuils du niveau donne, null si le profil n'en a pas.
     */
    public ProfilqosSeuil getSeuilsParSurveillancessipSeuil(int seuil) {
        // Linear scan in list order. With two entries for the same level the first wins: with
        // levels [2, 1, 2] and seuil 2, the entry at index 0 is returned.
        for (ProfilqosSeuil s : seuils) {
            if (s.getSeuil() == seuil) {
                return s;
            }
        }
        return null;
    }

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getDefmos() {
        return defmos;
    }

    public void setDefmos(String defmos) {
        this.defmos = defmos;
    }

    public String getDeftransit() {
        return deftransit;
    }

    public void setDeftransit(String deftransit) {
        this.deftransit = deftransit;
    }

    public String getDefperte() {
        return defperte;
    }

    public void setDefperte(String defperte) {
        this.defperte = defperte;
    }

    public String getDefgigue() {
        return defgigue;
    }

    public void setDefgigue(String defgigue) {
        this.defgigue = defgigue;
    }

    public String getDefsignal() {
        return defsignal;
    }

    public void setDefsignal(String defsignal) {
        this.defsignal = defsignal;
    }

    public List<ProfilqosSeuil> getSeuils() {
        return seuils;
    }

    public void setSeuils(List<ProfilqosSeuil> seuils) {
        this.seuils = seuils;
    }
}
