/*
 * Carries one SIP ticket from parsing to storage. The fields are filled through setters, then
 * TicketsipServiceImpl.saveTicketsip binds every field except compteur, in a fixed column order,
 * into its INSERT. That service writes two fields back: idcle, taken from the abonne found or
 * created for postesip, and compteur, returned by the insert. Boxed fields go to the database as
 * NULL when unset, while conversation, flux and es are primitives and go as 0.
 */
package com.torvavel.vtp.metier.stats;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Ticket SIP (table vtp_stats.ticketsip), construit par TrameSip a partir d'une trame PUBLISH.
 */
public class Ticketsip implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until saveTicketsip succeeds, then the key the database generated for the new row.
     */
    private Integer compteur;
    /**
     * saveTicketsip replaces any value set beforehand with the idcle of the abonne matching
     * postesip and the source passed to it, even when the insert then fails.
     */
    private Integer idcle;
    private Long cseq;
    /**
     * Key of the abonne lookup together with the sourceacq argument. A null poste matches only an
     * abonne whose postesip is also null.
     */
    private String postesip;
    private String ncomp;
    private String ncomplib;
    private Timestamp date1;
    private Timestamp heure;
    /**
     * conversation, flux and es default to 0. A ticket built without setting them is stored with 0
     * and reads as external and incoming through the methods below.
     */
    private int conversation;
    private int flux;
    private int es;
    /**
     * Stored as set here. saveTicketsip takes the source for the abonne lookup from its own
     * argument, not from this field.
     */
    private Integer sourceacqtic;
    private Integer idparsip;
    private Double moslq;
    private Double moscq;
    private Integer rtd;
    private Integer esd;
    private Integer sowd;
    private Integer iaj;
    private Integer maj;
    private Integer jba;
    private Integer jbr;
    private Integer jbn;
    private Integer jbm;
    private Integer jbx;
    private Double nlr;
    private Double jdr;
    private Double bld;
    private Double bd;
    private Double gld;
    private Double gd;
    private Double gmin;
    private Double sl;
    private Double nl;
    private Double rerl;
    private String localaddr;
    private String remoteaddr;
    private String pd;
    /**
     * rlq and rcq are the last two INSERT parameters. A new column must be added both to the
     * INSERT column list and to the argument list in saveTicketsip, at matching positions.
     */
    private Double rlq;
    private Double rcq;

    /**
     * flux est pose par TrameSip : 1 quand ni ToID ni RemoteID ne portent ";user=" (appel entre postes
     * SIP), 0 quand le numero appele est un numero de telephone.
     */
    public boolean isFluxInterne() {
        // Only 1 counts as internal and only 0 as external. Any other value, for example 2, makes
        // both isFluxInterne and isFluxExterne false.
        return flux == 1;
    }

    public boolean isFluxExterne() {
        return flux == 0;
    }

    /**
     * es est pose par TrameSipRunnable : 1 quand le poste du ticket (FromID) est l'appelant, 0 quand il
     * est l'appele.
     */
    public boolean isFluxSortant() {
        // es follows the same rule: a value other than 0 or 1 makes isFluxSortant and
        // isFluxEntrant both false.
        return es == 1;
    }

    public boolean isFluxEntrant() {
        return es == 0;
    }

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        // saveTicketsip calls this with the generated key after the insert. Setting it by hand has
        // no effect on what is stored, since the INSERT leaves compteur out.
        this.compteur = compteur;
    }

    public Integer getIdcle() {
        return idcle;
    }

    public void setIdcle(Integer idcle) {
        // saveTicketsip calls this before inserting, so the stored row carries the abonne's idcle.
        this.idcle = idcle;
    }

    public Long getCseq() {
        return cseq;
    }

    public void setCseq(Long cseq) {
        this.cseq = cseq;
    }

    public String getPostesip() {
        return postesip;
    }

    public void setPostesip(String postesip) {
        this.postesip = postesip;
    }

    public String getNcomp() {
        return ncomp;
    }

    public void setNcomp(String ncomp) {
        this.ncomp = ncomp;
    }

    public String getNcomplib() {
        return ncomplib;
    }

    public void setNcomplib(String ncomplib) {
        this.ncomplib = ncomplib;
    }

    public Timestamp getDate1() {
        return date1;
    }

    public void setDate1(Timestamp date1) {
        this.date1 = date1;
    }

    public Timestamp getHeure() {
        return heure;
    }

    public void setHeure(Timestamp heure) {
        this.heure = heure;
    }

    public int getConversation() {
        return conversation;
    }

    public void setConversation(int conversation) {
        this.conversation = conversation;
    }

    public int getFlux() {
        return flux;
    }

    public void setFlux(int flux) {
        this.flux = flux;
    }

    public int getEs() {
        return es;
    }

    public void setEs(int es) {
        this.es = es;
    }

    public Integer getSourceacqtic() {
        return sourceacqtic;
    }

    public void setSourceacqtic(Integer sourceacqtic) {
        this.sourceacqtic = sourceacqtic;
    }

    public Integer getIdparsip() {
        return idparsip;
    }

    public void setIdparsip(Integer idparsip) {
        this.idparsip = idparsip;
    }

    public Double getMoslq() {
        return moslq;
    }

    public void setMoslq(Double moslq) {
        this.moslq = moslq;
    }

    public Double getMoscq() {
        return moscq;
    }

    public void setMoscq(Double moscq) {
        this.moscq = moscq;
    }

    public Integer getRtd() {
        return rtd;
    }

    public void setRtd(Integer rtd) {
        this.rtd = rtd;
    }

    public Integer getEsd() {
        return esd;
    }

    public void setEsd(Integer esd) {
        this.esd = esd;
    }

    public Integer getSowd() {
        return sowd;
    }

    public void setSowd(Integer sowd) {
        this.sowd = sowd;
    }

    public Integer getIaj() {
        return iaj;
    }

    public void setIaj(Integer iaj) {
        this.iaj = iaj;
    }

    public Integer getMaj() {
        return maj;
    }

    public void setMaj(Integer maj) {
        this.maj = maj;
    }

    public Integer getJba() {
        return jba;
    }

    public void setJba(Integer jba) {
        this.jba = jba;
    }

    public Integer getJbr() {
        return jbr;
    }

    public void setJbr(Integer jbr) {
        this.jbr = jbr;
    }

    public Integer getJbn() {
        return jbn;
    }

    public void setJbn(Integer jbn) {
        this.jbn = jbn;
    }

    public Integer getJbm() {
        return jbm;
    }

    public void setJbm(Integer jbm) {
        this.jbm = jbm;
    }

    public Integer getJbx() {
        return jbx;
    }

    public void setJbx(Integer jbx) {
        this.jbx = jbx;
    }

    public Double getNlr() {
        return nlr;
    }

    public void setNlr(Double nlr) {
        this.nlr = nlr;
    }

    public Double getJdr() {
        return jdr;
    }

    public void setJdr(Double jdr) {
        this.jdr = jdr;
    }

    public Double getBld() {
        return bld;
    }

    public void setBld(Double bld) {
        this.bld = bld;
    }

    public Double getBd() {
        return bd;
    }

    public void setBd(Double bd) {
        this.bd = bd;
    }

    public Double getGld() {
        return gld;
    }

    public void setGld(Double gld) {
        this.gld = gld;
    }

    public Double getGd() {
        return gd;
    }

    public void setGd(Double gd) {
        this.gd = gd;
    }

    public Double getGmin() {
        return gmin;
    }

    public void setGmin(Double gmin) {
        this.gmin = gmin;
    }

    public Double getSl() {
        return sl;
    }

    public void setSl(Double sl) {
        this.sl = sl;
    }

    public Double getNl() {
        return nl;
    }

    public void setNl(Double nl) {
        this.nl = nl;
    }

    public Double getRerl() {
        return rerl;
    }

    public void setRerl(Double rerl) {
        this.rerl = rerl;
    }

    public String getLocaladdr() {
        return localaddr;
    }

    public void setLocaladdr(String localaddr) {
        this.localaddr = localaddr;
    }

    public String getRemoteaddr() {
        return remoteaddr;
    }

    public void setRemoteaddr(String remoteaddr) {
        this.remoteaddr = remoteaddr;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }

    public Double getRlq() {
        return rlq;
    }

    public void setRlq(Double rlq) {
        this.rlq = rlq;
    }

    public Double getRcq() {
        return rcq;
    }

    public void setRcq(Double rcq) {
        this.rcq = rcq;
    }
}
