/*
 * Holds one ticket filter as a serializable bean: a numeric id, the id of its parametrage, a
 * label, and one text field per compared ticket value. Every compared value, even one that looks
 * numeric, is kept as a String and is neither parsed nor checked here. Any conversion or format
 * rule therefore belongs to the code that applies the filter. Each getter and setter only reads or
 * stores its field.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Filtre des tickets SIP d'un parametrage SIP (table vtp.filtreticketsip) : un ticket dont chaque
 * valeur renseignee du filtre est egale est ecarte.
 */
public class Filtreticketsip implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it can be null; an int would default to 0 instead.
     */
    private Integer compteur;
    /**
     * The parametrage is referenced by id only; Analysesip, by contrast, holds a Parsip object.
     */
    private Integer idparsip;
    private String libelle;
    /**
     * The first compared value. Like every field from here to rcq, it stays null until set, and no
     * default is filled in.
     */
    private String poste;
    /**
     * Held as text even when the ticket value is a number, so "4" and "4.0" are different strings
     * here.
     */
    private String moslq;
    private String moscq;
    private String rtd;
    private String esd;
    private String sowd;
    private String iaj;
    private String maj;
    /**
     * The fields jba through jbx are five separate Strings with no shared structure; each one is
     * set and read on its own.
     */
    private String jba;
    private String jbr;
    private String jbn;
    private String jbm;
    private String jbx;
    private String nlr;
    private String jdr;
    private String bld;
    /**
     * The fields bld, bd, gld, gd and gmin are likewise independent Strings; none is derived from
     * another in this class.
     */
    private String bd;
    private String gld;
    private String gd;
    private String gmin;
    private String sl;
    private String nl;
    private String rerl;
    private String rlq;
    /**
     * Last field of the class; like the others it is a String with no default.
     */
    private String rcq;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public Integer getIdparsip() {
        return idparsip;
    }

    public void setIdparsip(Integer idparsip) {
        this.idparsip = idparsip;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getPoste() {
        return poste;
    }

    public void setPoste(String poste) {
        this.poste = poste;
    }

    public String getMoslq() {
        return moslq;
    }

    public void setMoslq(String moslq) {
        this.moslq = moslq;
    }

    public String getMoscq() {
        return moscq;
    }

    public void setMoscq(String moscq) {
        this.moscq = moscq;
    }

    public String getRtd() {
        return rtd;
    }

    public void setRtd(String rtd) {
        this.rtd = rtd;
    }

    public String getEsd() {
        return esd;
    }

    public void setEsd(String esd) {
        this.esd = esd;
    }

    public String getSowd() {
        return sowd;
    }

    public void setSowd(String sowd) {
        this.sowd = sowd;
    }

    public String getIaj() {
        return iaj;
    }

    public void setIaj(String iaj) {
        this.iaj = iaj;
    }

    public String getMaj() {
        return maj;
    }

    public void setMaj(String maj) {
        this.maj = maj;
    }

    public String getJba() {
        return jba;
    }

    public void setJba(String jba) {
        this.jba = jba;
    }

    public String getJbr() {
        return jbr;
    }

    public void setJbr(String jbr) {
        this.jbr = jbr;
    }

    public String getJbn() {
        return jbn;
    }

    public void setJbn(String jbn) {
        this.jbn = jbn;
    }

    public String getJbm() {
        return jbm;
    }

    public void setJbm(String jbm) {
        this.jbm = jbm;
    }

    public String getJbx() {
        return jbx;
    }

    public void setJbx(String jbx) {
        this.jbx = jbx;
    }

    public String getNlr() {
        return nlr;
    }

    public void setNlr(String nlr) {
        this.nlr = nlr;
    }

    public String getJdr() {
        return jdr;
    }

    public void setJdr(String jdr) {
        this.jdr = jdr;
    }

    public String getBld() {
        return bld;
    }

    public void setBld(String bld) {
        this.bld = bld;
    }

    public String getBd() {
        return bd;
    }

    public void setBd(String bd) {
        this.bd = bd;
    }

    public String getGld() {
        return gld;
    }

    public void setGld(String gld) {
        this.gld = gld;
    }

    public String getGd() {
        return gd;
    }

    public void setGd(String gd) {
        this.gd = gd;
    }

    public String getGmin() {
        return gmin;
    }

    public void setGmin(String gmin) {
        this.gmin = gmin;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public String getRerl() {
        return rerl;
    }

    public void setRerl(String rerl) {
        this.rerl = rerl;
    }

    public String getRlq() {
        return rlq;
    }

    public void setRlq(String rlq) {
        this.rlq = rlq;
    }

    public String getRcq() {
        return rcq;
    }

    public void setRcq(String rcq) {
        this.rcq = rcq;
    }
}
