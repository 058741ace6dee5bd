/*
 * Describes what a SIP surveillance looks at, as a plain serializable bean. It combines primitive
 * int flags and codes, text identifiers, and references to up to three Entitesip objects and one
 * Parsip. Nothing here ties the int fields to the references, since each setter stores its value
 * on its own.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Analyse d'une surveillance SIP (table vtp.analysesip) : ce que la surveillance observe.
 */
public class Analysesip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    /**
     * An int code here, whereas Parsip holds a full Sourceacq object; this class does not link the
     * two.
     */
    private int sourceacq;
    /**
     * This and the next three fields are primitives, so an unset one reads as 0 and can never be
     * null.
     */
    private int selentite1;
    private int selentite2;
    private int entite2active;
    private int flux;
    private String ncomp;
    private String poste;
    private String idniv1;
    /**
     * An Integer that may be null, while idniv1 beside it is text.
     */
    private Integer idcle1;
    private Entitesip entitesip1;
    private Entitesip entitesip2;
    /**
     * Same type as entitesip1 and entitesip2; each of the three references is independent and may
     * be null.
     */
    private Entitesip trunk;
    private Parsip parsip;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public int getSourceacq() {
        return sourceacq;
    }

    public void setSourceacq(int sourceacq) {
        this.sourceacq = sourceacq;
    }

    public int getSelentite1() {
        return selentite1;
    }

    public void setSelentite1(int selentite1) {
        this.selentite1 = selentite1;
    }

    public int getSelentite2() {
        return selentite2;
    }

    public void setSelentite2(int selentite2) {
        this.selentite2 = selentite2;
    }

    public int getEntite2active() {
        return entite2active;
    }

    public void setEntite2active(int entite2active) {
        this.entite2active = entite2active;
    }

    public int getFlux() {
        return flux;
    }

    public void setFlux(int flux) {
        this.flux = flux;
    }

    public String getNcomp() {
        return ncomp;
    }

    public void setNcomp(String ncomp) {
        this.ncomp = ncomp;
    }

    public String getPoste() {
        return poste;
    }

    public void setPoste(String poste) {
        this.poste = poste;
    }

    public String getIdniv1() {
        return idniv1;
    }

    public void setIdniv1(String idniv1) {
        this.idniv1 = idniv1;
    }

    public Integer getIdcle1() {
        return idcle1;
    }

    public void setIdcle1(Integer idcle1) {
        this.idcle1 = idcle1;
    }

    public Entitesip getEntitesip1() {
        return entitesip1;
    }

    public void setEntitesip1(Entitesip entitesip1) {
        this.entitesip1 = entitesip1;
    }

    public Entitesip getEntitesip2() {
        return entitesip2;
    }

    public void setEntitesip2(Entitesip entitesip2) {
        this.entitesip2 = entitesip2;
    }

    public Entitesip getTrunk() {
        return trunk;
    }

    public void setTrunk(Entitesip trunk) {
        this.trunk = trunk;
    }

    public Parsip getParsip() {
        return parsip;
    }

    public void setParsip(Parsip parsip) {
        this.parsip = parsip;
    }
}
