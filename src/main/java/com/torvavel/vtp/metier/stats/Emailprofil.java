/*
 * Holds one vtp_stats.emailprofil row. EmailprofilServiceImpl fills it by matching column names to
 * these properties, so a renamed property stops receiving its column. compteur is the key that
 * getEmailprofilParId looks up.
 */
package com.torvavel.vtp.metier.stats;

import java.io.Serializable;

/**
 * Profil e-mail (table vtp_stats.emailprofil) : adresses separees par des points-virgules.
 */
public class Emailprofil implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String libelle;
    private String emails;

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

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }
}
