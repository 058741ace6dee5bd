/*
 * Groups a label with a set of Trancheipsip objects. The set starts empty, so getTrancheipsip
 * returns a non-null set unless setTrancheipsip has been given null.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Entite SIP (table vtp.entitesip) et ses tranches d'adresses IP.
 */
public class Entitesip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String libelle;
    /**
     * A HashSet, so duplicates are decided by the equals and hashCode of Trancheipsip. The getter
     * returns this same set, so changes made through it change the entity.
     */
    private Set<Trancheipsip> trancheipsip = new HashSet<Trancheipsip>();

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

    public Set<Trancheipsip> getTrancheipsip() {
        return trancheipsip;
    }

    public void setTrancheipsip(Set<Trancheipsip> trancheipsip) {
        this.trancheipsip = trancheipsip;
    }
}
