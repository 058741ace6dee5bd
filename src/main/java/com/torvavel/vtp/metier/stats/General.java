/*
 * Holds the vtp_stats.general row that GeneralServiceImpl reads, the one with the lowest compteur,
 * with each column mapped onto the property of the same name. verifieLicence and verifieJeton pass
 * this whole object to LicenceUtil and compare what comes back with licence and jeton.
 */
package com.torvavel.vtp.metier.stats;

import java.io.Serializable;

/**
 * Parametres generaux du produit (table vtp_stats.general).
 */
public class General implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String produit;
    private String serie;
    private Integer justifs;
    /**
     * qos is a primitive, so a new General reads false until it is set, while the boxed and String
     * fields start null.
     */
    private boolean qos;
    private String cheminapplication;
    private String dateupgrade;
    /**
     * verifieLicence answers false when this is null, without calling LicenceUtil.
     */
    private String licence;
    /**
     * verifieJeton likewise answers false when this is null, without building a jeton.
     */
    private String jeton;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getProduit() {
        return produit;
    }

    public void setProduit(String produit) {
        this.produit = produit;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public Integer getJustifs() {
        return justifs;
    }

    public void setJustifs(Integer justifs) {
        this.justifs = justifs;
    }

    public boolean isQos() {
        return qos;
    }

    public void setQos(boolean qos) {
        this.qos = qos;
    }

    public String getCheminapplication() {
        return cheminapplication;
    }

    public void setCheminapplication(String cheminapplication) {
        this.cheminapplication = cheminapplication;
    }

    public String getDateupgrade() {
        return dateupgrade;
    }

    public void setDateupgrade(String dateupgrade) {
        this.dateupgrade = dateupgrade;
    }

    public String getLicence() {
        return licence;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public String getJeton() {
        return jeton;
    }

    public void setJeton(String jeton) {
        this.jeton = jeton;
    }
}
