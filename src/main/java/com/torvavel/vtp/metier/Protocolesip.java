/*
 * Holds the collection settings of a SIP parametrage as a serializable bean. The protocole text
 * selects the protocol, and isProtocoleUDP and isProtocoleFTP test it ignoring case. The other
 * fields cover connection, timing and file tracking, and are stored exactly as given. Only the two
 * protocol tests and getDernierFichiersAsList compute anything.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Protocole de telecollecte d'un parametrage SIP (table vtp.protocolesip) : UDP (port local) ou
 * FTP (url, compte, fichiers a telecharger et dernier fichier traite).
 */
public class Protocolesip implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String protocole;
    private int localport;
    /**
     * The fields essai, the three timeouts, frequence, limitefichier and compressiontype are ints,
     * so each reads 0 until set; their units are not fixed by this class.
     */
    private int essai;
    private String url;
    private String login;
    private String mdp;
    private int timeoutconnect;
    private int timeoutso;
    private int timeoutdata;
    private int frequence;
    private String debutfichier;
    /**
     * A flag stored beside debutfichier; this class does not apply it.
     */
    private boolean expReg;
    private int limitefichier;
    private int compressiontype;
    private long lastcseq;
    private String dernierfichiers;
    /**
     * This field and its Timestamp are set separately, and nothing here keeps them in step.
     */
    private String dernierfichiertraite;
    private Timestamp dernierfichiertraitedate;

    /**
     * Compared ignoring case, so "udp" and "Udp" also select UDP.
     */
    public static final String PROTOCOLE_UDP = "UDP";
    public static final String PROTOCOLE_FTP = "FTP";

    public boolean isProtocoleUDP() {
        // equalsIgnoreCase returns false for a null protocole, so an unset protocol is neither UDP
        // nor FTP and no exception is thrown.
        return PROTOCOLE_UDP.equalsIgnoreCase(protocole);
    }

    public boolean isProtocoleFTP() {
        return PROTOCOLE_FTP.equalsIgnoreCase(protocole);
    }

    /**
     * Les noms de dernierfichiers, que FTPSip separe par une barre oblique inverse suivie de n.
     */
    public List<String> getDernierFichiersAsList() {
        // The regex "\\\\n" matches a literal backslash followed by n, not a newline;
        // "a.dat\nb.dat" written with a real backslash gives [a.dat, b.dat]. Trailing empty pieces
        // are dropped, so "a.dat\n" gives [a.dat], and a null field throws NullPointerException.
        // The list is fixed-size, so add and remove throw UnsupportedOperationException.
        return Arrays.asList(dernierfichiers.split("\\\\n"));
    }

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getProtocole() {
        return protocole;
    }

    public void setProtocole(String protocole) {
        this.protocole = protocole;
    }

    public int getLocalport() {
        return localport;
    }

    public void setLocalport(int localport) {
        this.localport = localport;
    }

    public int getEssai() {
        return essai;
    }

    public void setEssai(int essai) {
        this.essai = essai;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public int getTimeoutconnect() {
        return timeoutconnect;
    }

    public void setTimeoutconnect(int timeoutconnect) {
        this.timeoutconnect = timeoutconnect;
    }

    public int getTimeoutso() {
        return timeoutso;
    }

    public void setTimeoutso(int timeoutso) {
        this.timeoutso = timeoutso;
    }

    public int getTimeoutdata() {
        return timeoutdata;
    }

    public void setTimeoutdata(int timeoutdata) {
        this.timeoutdata = timeoutdata;
    }

    public int getFrequence() {
        return frequence;
    }

    public void setFrequence(int frequence) {
        this.frequence = frequence;
    }

    public String getDebutfichier() {
        return debutfichier;
    }

    public void setDebutfichier(String debutfichier) {
        this.debutfichier = debutfichier;
    }

    public boolean isExpReg() {
        return expReg;
    }

    public void setExpReg(boolean expReg) {
        this.expReg = expReg;
    }

    public int getLimitefichier() {
        return limitefichier;
    }

    public void setLimitefichier(int limitefichier) {
        this.limitefichier = limitefichier;
    }

    public int getCompressiontype() {
        return compressiontype;
    }

    public void setCompressiontype(int compressiontype) {
        this.compressiontype = compressiontype;
    }

    public long getLastcseq() {
        return lastcseq;
    }

    public void setLastcseq(long lastcseq) {
        this.lastcseq = lastcseq;
    }

    public String getDernierfichiers() {
        return dernierfichiers;
    }

    public void setDernierfichiers(String dernierfichiers) {
        this.dernierfichiers = dernierfichiers;
    }

    public String getDernierfichiertraite() {
        return dernierfichiertraite;
    }

    public void setDernierfichiertraite(String dernierfichiertraite) {
        this.dernierfichiertraite = dernierfichiertraite;
    }

    public Timestamp getDernierfichiertraitedate() {
        return dernierfichiertraitedate;
    }

    public void setDernierfichiertraitedate(Timestamp dernierfichiertraitedate) {
        this.dernierfichiertraitedate = dernierfichiertraitedate;
    }
}
