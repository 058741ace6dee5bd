/*
 * Decides whether one SIP call ticket breaks the QoS limits of a surveillance. The constructor
 * takes the ticket and the surveillance, and from the surveillance it gets the QoS profile and the
 * threshold set. isAlerte runs five checks. Each check reads ticket fields and pairs each one with
 * a formula name in a ChampSip. It first tests for missing data, then substitutes the values into
 * the profile's formula text, evaluates the result with Evaluator and compares it with its
 * threshold. Each computed value is stored in a field, so the getters give meaningful results only
 * after isAlerte or the matching public check has run.
 */
package com.torvavel.sipservice.alerte;

import com.torvavel.vtp.metier.ProfilqosSeuil;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.stats.Profilqos;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.util.Evaluator;

import java.util.Date;

public class ResultatAnalysesip {

    /**
     * These stay null until their check evaluates a formula. They also stay null when that check
     * stops early because of missing data, or when Evaluator returns null.
     */
    private Double mos = null;
    private Double transit = null;
    private Double gigue = null;
    private Double signal = null;
    private Double perte = null;
    private boolean alerte;

    private Profilqos profilqos;
    private Surveillancesip surveillance;
    private Ticketsip ticketsip;
    /**
     * This threshold set is chosen by the surveillance's seuil value, not by the profile alone.
     */
    private ProfilqosSeuil seuils;

    /**
     * Blocks construction without a ticket and a surveillance from outside the class.
     */
    private ResultatAnalysesip() {}

    /**
     * Prints the current epoch time in milliseconds. The numeric conversions after it produce no
     * output.
     */
    public static void main(String[] args) {
        Date d = new Date();
        long lo = d.getTime();
        System.out.println(lo);
        Double d1 = new Double(1.0);
        Integer i1 = new Integer(11);
        d1 = i1.doubleValue();
    }

    /**
     * The surveillance and its profile are dereferenced here, so a surveillance without a profile
     * fails at construction rather than during analysis.
     */
    public ResultatAnalysesip(Ticketsip ticketsip, Surveillancesip surveillance) {
        this.ticketsip = ticketsip;
        this.surveillance = surveillance;
        this.profilqos = surveillance.getProfilqos();
        this.seuils = profilqos.getSeuilsParSurveillancessipSeuil(this.surveillance.getSeuil());
    }

    /**
     * It uses |= instead of || so that every check runs even after an earlier one has alerted. For
     * example, if the MOS check returns true, transit, loss, jitter and signal are still evaluated
     * and their fields filled for the getters.
     */
    public boolean isAlerte() {
        boolean isAlerte = false;

        isAlerte |= calculerMos();
        isAlerte |= calculerTransit();
        isAlerte |= calculerPerte();
        isAlerte |= calculerGigue();
        isAlerte |= calculerSignal();

        return isAlerte;
    }

    /**
     * Each field name is a regex that matches anywhere, even inside a longer word. So no name used
     * in one formula may contain another, or part of the longer name gets replaced. The '!'
     * markers are removed only after substitution, so "!rtd" evaluates the same as "rtd". A null
     * formula reads as an empty one.
     */
    private String getOperations(String operation, ChampSip... champs) {
        if (operation == null)
            operation = "";
        // Example: with rtd=40, esd=10 and the formula "rtd-esd", the result is "40-10". Integer
        // values print without a decimal and Double values print as, for example, "3.5".
        for (ChampSip champ : champs)
            operation = operation.replaceAll(champ.getChamp(), String.valueOf(champ.getValeur()));

        operation = operation.replaceAll("!", "");

        return operation;
    }

    /**
     * Performs a single name-to-value substitution. A null formula throws NullPointerException
     * here, unlike in getOperations.
     */
    private String getOperation(String operation, String champ, Object valeur) {
        return operation.replaceAll(champ, String.valueOf(valeur));
    }

    /**
     * MOS is the only check that alerts when the value is at or below its threshold. For example,
     * mos 3.2 with a threshold of 3.5 alerts, and so does mos 3.5. When the MOS indicator is off,
     * mos is still computed but never raises an alert.
     */
    private boolean calculerMos() {
        boolean nePasFiltrer = surveillance.isIndicateurMos();
        double mosSeuil = seuils.getMosSeuil();

        Double moscq = ticketsip.getMoscq();
        Double moslq = ticketsip.getMoslq();
        Double rlq = ticketsip.getRlq();
        Double rcq = ticketsip.getRcq();

        ChampSip chpmos = new ChampSip("moscq", moscq);
        ChampSip chpmoslq = new ChampSip("moslq", moslq);
        ChampSip chprlq = new ChampSip("rlq", rlq);
        ChampSip chprcq = new ChampSip("rcq", rcq);


        String operations = profilqos.getDefmos();
        // Missing data must be caught before substitution, or the text "null" would reach
        // Evaluator inside the formula.
        if (isAlerteSiChampsNull(operations, chpmos, chpmoslq, chprlq, chprcq)) {
            if (nePasFiltrer && surveillance.isAlerteNullMos())
                return true;
            return false;
        }

        else
           operations = getOperations(operations, chpmos, chpmoslq, chprlq, chprcq);

        // A null result from Evaluator is handled like missing data and is governed by the same
        // isAlerteNullMos flag.
        mos = Evaluator.evaluer(operations);

        if (mos == null){
            if (nePasFiltrer && surveillance.isAlerteNullMos())
                return true;
            return false;
        }

        if (nePasFiltrer && mos <= mosSeuil)
            return true;

        return false;
    }

    /**
     * Alerts when the value is at or above the threshold, and the bound is inclusive. For example,
     * transit 150 with a threshold of 150 alerts. The threshold is an int and is compared with the
     * Double result.
     */
    private boolean calculerTransit() {
        boolean nePasFiltrer = surveillance.isIndicateurTransit();
        int seuil = seuils.getTransitSeuil();

        String operations = profilqos.getDeftransit();

        Integer rtd = ticketsip.getRtd();
        Integer esd = ticketsip.getEsd();
        Integer sowd = ticketsip.getSowd();
        Integer iaj = ticketsip.getIaj();
        Integer maj = ticketsip.getMaj();

        ChampSip chprtd = new ChampSip("rtd", rtd);
        ChampSip chpesd = new ChampSip("esd", esd);
        ChampSip chpsowd = new ChampSip("sowd", sowd);
        ChampSip chpiaj = new ChampSip("iaj", iaj);
        ChampSip chpmaj = new ChampSip("maj", maj);

        if (isAlerteSiChampsNull(operations, chprtd, chpesd, chpsowd, chpiaj, chpmaj)) {
            if (nePasFiltrer && surveillance.isAlerteNullTransit())
                return true;
            return false;
        }

        operations = getOperations(operations, chprtd, chpesd, chpsowd, chpiaj, chpmaj);
        transit = Evaluator.evaluer(operations);

        if (transit == null) {
            if (nePasFiltrer && surveillance.isAlerteNullTransit())
                return true;
            return false;
        }

        if (nePasFiltrer && transit >= seuil)
            return true;

        return false;
    }

    /**
     * Works the same way as the transit check: an alert when perte >= seuil and the indicator is
     * on. Seven loss-related ticket fields can appear in the formula.
     */
    private boolean calculerPerte() {
        boolean nePasFiltrer = surveillance.isIndicateurPerte();
        double seuil = seuils.getPerteSeuil();

        String operations = profilqos.getDefperte();

        Double nlr = ticketsip.getNlr();
        Double jdr = ticketsip.getJdr();
        Double bld = ticketsip.getBld();
        Double bd = ticketsip.getBd();
        Double gld = ticketsip.getGld();
        Double gd = ticketsip.getGd();
        Double gmin = ticketsip.getGmin();

        ChampSip chpnlr = new ChampSip("nlr", nlr);
        ChampSip chpjdr = new ChampSip("jdr", jdr);
        ChampSip chpbld = new ChampSip("bld", bld);
        ChampSip chpbd = new ChampSip("bd", bd);
        ChampSip chpgld = new ChampSip("gld", gld);
        ChampSip chpgd = new ChampSip("gd", gd);
        ChampSip chpgmin = new ChampSip("gmin", gmin);

        if (isAlerteSiChampsNull(operations, chpnlr, chpjdr, chpbld, chpbd, chpgld, chpgd, chpgmin)) {
            if (nePasFiltrer && surveillance.isAlerteNullPerte())
                return true;
            return false;
        }

        operations = getOperations(operations, chpnlr, chpjdr, chpbld, chpbd, chpgld, chpgd, chpgmin);
        perte = Evaluator.evaluer(operations);

        if (perte == null){
            if (nePasFiltrer && surveillance.isAlerteNullPerte())
                return true;
            return false;
        }

        if (nePasFiltrer && perte >= seuil)
            return true;

        return false;
    }

    /**
     * This check is public and can run on its own. It updates gigue whether or not it alerts.
     */
    public boolean calculerGigue() {
        boolean nePasFiltrer = surveillance.isIndicateurGigue();

        int seuil = seuils.getGigueSeuil();

        String operations = profilqos.getDefgigue();

        Integer jba = ticketsip.getJba();
        Integer jbr = ticketsip.getJbr();
        Integer jbn = ticketsip.getJbn();
        Integer jbm = ticketsip.getJbm();
        Integer jbx = ticketsip.getJbx();

        ChampSip chpjba = new ChampSip("jba", jba);
        ChampSip chpjbr = new ChampSip("jbr", jbr);
        ChampSip chpjbn = new ChampSip("jbn", jbn);
        ChampSip chpjbm = new ChampSip("jbm", jbm);
        ChampSip chpjbx = new ChampSip("jbx", jbx);

        if (isAlerteSiChampsNull(operations, chpjba, chpjbr, chpjbn, chpjbm, chpjbx)) {
            if (nePasFiltrer && surveillance.isAlerteNullGigue())
                return true;
            return false;
        }

        operations = getOperations(operations, chpjba, chpjbr, chpjbn, chpjbm, chpjbx);

        gigue = Evaluator.evaluer(operations);

        if (gigue == null){
            if (nePasFiltrer && surveillance.isAlerteNullGigue())
                return true;
            return false;
        }

        if (nePasFiltrer && gigue >= seuil)
            return true;

        return false;
    }

    /**
     * Uses the same pattern as the other checks, with a Double threshold and an inclusive upper
     * bound.
     */
    public boolean calculerSignal() {
        boolean nePasFiltrer = surveillance.isIndicateurSignal();
        double seuil = seuils.getSignalSeuil();

        String operations = profilqos.getDefsignal();

        Double sl = ticketsip.getSl();
        Double nl = ticketsip.getNl();
        Double rerl = ticketsip.getRerl();

        ChampSip chpsl = new ChampSip("sl", sl);
        ChampSip chpnl = new ChampSip("nl", nl);
        ChampSip chprerl = new ChampSip("rerl", rerl);

        if (isAlerteSiChampsNull(operations, chpsl, chpnl, chprerl)) {
            if (nePasFiltrer && surveillance.isAlerteNullSignal())
                return true;
            return false;
        }

        operations = getOperations(operations, chpsl, chpnl, chprerl);

        signal = Evaluator.evaluer(operations);

        if (signal == null){
            if (nePasFiltrer && surveillance.isAlerteNullSignal())
                return true;
            return false;
        }

        if (nePasFiltrer && signal >= seuil)
            return true;

        return false;
    }

    /**
     * Stops at the first field that counts as missing. The result does not depend on the argument
     * order, only on how many fields get examined.
     */
    private boolean isAlerteSiChampsNull(String operation, ChampSip... champs) {

        for (ChampSip champ : champs)
            if (isAlerteSiChampNull(champ, operation))
                return true;

        return false;
    }

    // Retourne true si le champ est null et présent dans l'opération, ou s'il est précédé d'un '!' et vaut 127
    private boolean isAlerteSiChampNull(ChampSip champ, String operation) {
        // An empty or null formula never counts as missing data. The caller still passes it to
        // getOperations, which gives the empty formula for both.
        if (operation == null || operation.trim().isEmpty())
            return false;

        // A null value counts only if its name appears anywhere in the formula text, including
        // inside a longer word.
        if (champ.getValeur() == null) {
            if (operation.indexOf(champ.getChamp()) != -1)
                return true;
        }

        else {
            // A '!' before a name makes a present value of 127 count as missing too. Example: with
            // the formula "!rtd+esd", rtd=127 returns true, but esd=127 returns false because esd
            // has no marker.
            if (operation.indexOf("!" + champ.getChamp()) != -1) {
                // The comparison follows the runtime type. Doubles are compared with 127.0, and
                // any other value is cast to Integer, so a value of a third type would throw
                // ClassCastException.
                if (champ.isDouble()) {
                    double val = Double.class.cast(champ.getValeur()).doubleValue();
                    if (val == 127.0)
                        return true;
                } else {
                    int val = Integer.class.cast(champ.getValeur());
                    if (val == 127)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * An inner, non-static class that pairs a formula name with the ticket value substituted for
     * it. The value may be null, which marks data as missing.
     */
    class ChampSip {
        private String champ;
        private Object valeur;

        private ChampSip() {}

        public String getChamp() {
            return champ;
        }

        public Object getValeur() {
            return valeur;
        }

        public ChampSip(String champ, Object valeur) {
            this.champ = champ;
            this.valeur = valeur;
        }

        public boolean isDouble() {
            return valeur instanceof Double;
        }

        public boolean isInteger() {
            return valeur instanceof Integer;
        }
    }

    /**
     * Each getter returns null until its check has produced a value from Evaluator.
     */
    public Double getMos() {
        return mos;
    }

    public Double getTransit() {
        return transit;
    }

    public Double getGigue() {
        return gigue;
    }

    public Double getSignal() {
        return signal;
    }

    public Double getPerte() {
        return perte;
    }

}
