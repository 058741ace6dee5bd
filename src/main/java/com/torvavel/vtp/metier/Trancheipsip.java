/*
 * Holds one IP range of a SIP entity, with its start and end kept as text;
 * SurveillancesipServiceImpl fills it by column name and puts an entity's ranges in a HashSet,
 * where, having no equals or hashCode, each row stays a distinct element.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Tranche d'adresses IP d'une entite SIP (table vtp.trancheipsip), bornes au format de
 * CadrageUtils.formaterIpPourBase.
 */
public class Trancheipsip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String debut;
    private String fin;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getDebut() {
        return debut;
    }

    public void setDebut(String debut) {
        this.debut = debut;
    }

    public String getFin() {
        return fin;
    }

    public void setFin(String fin) {
        this.fin = fin;
    }
}
