/*
 * Carries SMTP sending parameters as a serializable bean with plain getters and setters.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Parametres d'envoi des e-mails (table vtp.paremail) : serveur SMTP, expediteur, compte et
 * destinataires par defaut separes par des points-virgules.
 */
public class Paremail implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String hote;
    /**
     * An int, so an unset port reads as 0 rather than null.
     */
    private int port;
    private String expediteur;
    private String login;
    /**
     * A plain field, not transient, so it is written out with the rest of the object when
     * serialized.
     */
    private String mdp;
    /**
     * One string for all recipients. This class does not split it, so a value such as "a;b" comes
     * back whole and splitting it into two entries is left to whoever reads it.
     */
    private String destinataires;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getHote() {
        return hote;
    }

    public void setHote(String hote) {
        this.hote = hote;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getExpediteur() {
        return expediteur;
    }

    public void setExpediteur(String expediteur) {
        this.expediteur = expediteur;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getMdp() {
        return mdp;
    }

    public void setMdp(String mdp) {
        this.mdp = mdp;
    }

    public String getDestinataires() {
        return destinataires;
    }

    public void setDestinataires(String destinataires) {
        this.destinataires = destinataires;
    }
}
