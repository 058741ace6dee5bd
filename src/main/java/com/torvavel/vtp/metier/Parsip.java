/*
 * Links a label to one Sourceacq and one Protocolesip as a serializable bean. Both references are
 * null until set, and nothing here checks that they belong together.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Parametrage SIP (table vtp.parsip) : une source d'acquisition et son protocole de telecollecte.
 */
public class Parsip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String libelle;
    private Sourceacq sourceacq;
    /**
     * The object is kept, not its id; its isProtocoleUDP and isProtocoleFTP tell which protocol it
     * names.
     */
    private Protocolesip protocolesip;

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

    public Sourceacq getSourceacq() {
        return sourceacq;
    }

    public void setSourceacq(Sourceacq sourceacq) {
        this.sourceacq = sourceacq;
    }

    public Protocolesip getProtocolesip() {
        return protocolesip;
    }

    public void setProtocolesip(Protocolesip protocolesip) {
        this.protocolesip = protocolesip;
    }
}
