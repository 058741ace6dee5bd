/*
 * Describes one SIP QoS monitoring and turns it into display text. The four getResumer methods
 * read the linked analysis, the weekly schedule, the followed indicators and the alert settings.
 * They build text from labels found in the caller's message map, and some results are split into
 * lines with <br/>. They need the linked objects loaded first: SurveillancesipServiceImpl attaches
 * the analysis, its entities and the alert management, and getResumerAnalysesip also asks the
 * source service for the source label. In the StringBuilder-based methods, a key missing from the
 * map yields null, which is appended as the text "null".
 */
package com.torvavel.vtp.metier;

import com.torvavel.vtp.metier.service.ISourceacqService;
import com.torvavel.vtp.metier.stats.Profilqos;
import com.torvavel.vtp.metier.util.AlgoUtil;
import com.torvavel.vtp.metier.util.MessageFormatTorvavel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Surveillance QoS SIP (table vtp.surveillancesip) : une analyse, un profil QoS et son niveau de
 * seuils, une plage horaire, les jours de la semaine (lundi = 1 ... dimanche = 64), les indicateurs
 * suivis et la gestion des alertes.
 */
public class Surveillancesip implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Row identifier; AlertesipServiceImpl stores it as idsurveillancesip when it inserts an alert
     * of this monitoring.
     */
    private Integer compteur;
    private String libelle;
    private boolean actif;
    /**
     * Attached after mapping by SurveillancesipServiceImpl from the row's idanalysesip;
     * getResumerAnalysesip dereferences it without a null check, so it must be set before that
     * call.
     */
    private Analysesip analysesip;
    /**
     * Key used by SurveillancesipServiceImpl to load profilqos; the profile stays null when no
     * profile row has this key.
     */
    private int idprofilqos;
    private Profilqos profilqos;
    private int seuil;
    /**
     * Start and end of the time range as text; equal values mean the whole day, and heuredeb must
     * not be null because getResumerPerdiode calls equals on it.
     */
    private String heuredeb;
    private String heurefin;
    /**
     * Day bits from Monday at 1 << 0 up to Sunday at 1 << 6 (value 64); getResumerPerdiode unboxes
     * it, so a null value raises NullPointerException there.
     */
    private Integer semaine;
    /**
     * The five indicator flags are read in declaration order by getResumerIndicateur.
     */
    private boolean indicateurMos;
    private boolean indicateurTransit;
    private boolean indicateurPerte;
    private boolean indicateurGigue;
    private boolean indicateurSignal;
    private boolean alerteNullMos;
    private boolean alerteNullTransit;
    private boolean alerteNullPerte;
    private boolean alerteNullGigue;
    private boolean alerteNullSignal;
    /**
     * Set only when the row has an idgestionalertesip, so it can stay null for monitorings loaded
     * through the full active list; getResumerGestionAlertesip must not be called on those.
     */
    private Gestionalertesip gestionalertesip;

    /**
     * Texte lisible de l'analyse : source, origine, destination quand elle est active, et flux.
     */
    public String getResumerAnalysesip(ISourceacqService sourceacqService, Map<String, String> msg) {
        // The source is looked up by the analysis's raw source id; when the service finds none,
        // that id is printed in place of the label.
        Sourceacq source = sourceacqService.getSourceacqParId(analysesip.getSourceacq());
        StringBuilder sb = new StringBuilder();
        sb.append(msg.get("RESUME_SOURCE")).append(" : ").append(source != null ? source.getLibelle() : analysesip.getSourceacq());
        sb.append("<br/>").append(msg.get("RESUME_ORIGINE")).append(" : ");
        // Origin choice: selentite1 equal to 1 shows the first SIP entity and 2 shows the SIP
        // parameter set; any other value falls back to idcle1 when it is set, otherwise to idniv1.
        // An absent entity or parameter set prints an empty label.
        if (analysesip.getSelentite1() == 1) {
            sb.append(msg.get("RESUME_ENTITESIP")).append(' ').append(libelle(analysesip.getEntitesip1()));
        } else if (analysesip.getSelentite1() == 2) {
            sb.append(msg.get("RESUME_PARSIP")).append(' ').append(analysesip.getParsip() != null ? analysesip.getParsip().getLibelle() : "");
        } else if (analysesip.getIdcle1() != null) {
            sb.append(msg.get("RESUME_IDCLE")).append(' ').append(analysesip.getIdcle1());
        } else {
            sb.append(msg.get("RESUME_NIVEAU")).append(' ').append(analysesip.getIdniv1());
        }
        // The destination line appears only when entite2active is non-zero. selentite2 equal to 1
        // gives the second entity, 3 gives the trunk, and any other value gives the ncomp number.
        if (analysesip.getEntite2active() != 0) {
            sb.append("<br/>").append(msg.get("RESUME_DESTINATION")).append(" : ");
            if (analysesip.getSelentite2() == 1) {
                sb.append(msg.get("RESUME_ENTITESIP")).append(' ').append(libelle(analysesip.getEntitesip2()));
            } else if (analysesip.getSelentite2() == 3) {
                sb.append(msg.get("RESUME_TRUNK")).append(' ').append(libelle(analysesip.getTrunk()));
            } else {
                sb.append(msg.get("RESUME_NCOMP")).append(' ').append(analysesip.getNcomp());
            }
        }
        // The flow label key is built from the flux value, so flux 2 looks up FLUX_2.
        sb.append("<br/>").append(msg.get("RESUME_FLUX")).append(" : ").append(msg.get("FLUX_" + analysesip.getFlux()));
        return sb.toString();
    }

    /**
     * A missing entity or trunk prints as an empty string instead of failing.
     */
    private static String libelle(Entitesip entitesip) {
        return entitesip != null ? entitesip.getLibelle() : "";
    }

    /**
     * Plage horaire (toute la journee quand le debut egale la fin) et jours de la semaine.
     */
    public String getResumerPerdiode(Map<String, String> msg) {
        StringBuilder sb = new StringBuilder();
        // Equal start and end, for example both 08:00, is shown as the whole day rather than as an
        // empty range.
        if (heuredeb.equals(heurefin)) {
            sb.append(msg.get("RESUME_TOUTE_LA_JOURNEE"));
        } else {
            sb.append(MessageFormatTorvavel.format(msg.get("RESUME_HEURES"), heuredeb, heurefin));
        }
        List<String> jours = new ArrayList<String>();
        // Each of the seven day masks is tested with AlgoUtil.xor: jour 0 gives mask 1 and key
        // JOUR_1, and jour 6 gives mask 64 and key JOUR_7. Days keep mask order, and when no mask
        // passes the line ends right after the label.
        for (int jour = 0; jour < 7; jour++) {
            if (AlgoUtil.xor(semaine.intValue(), 1 << jour)) {
                jours.add(msg.get("JOUR_" + (jour + 1)));
            }
        }
        sb.append("<br/>").append(msg.get("RESUME_JOURS")).append(" : ").append(String.join(", ", jours));
        return sb.toString();
    }

    /**
     * Les indicateurs suivis, separes par des virgules.
     */
    public String getResumerIndicateur(Map<String, String> msg) {
        // The two arrays are parallel: the flag at index i selects the key at index i, so a new
        // indicator needs an entry at the same position in both. When no flag is set, the result
        // is an empty string.
        boolean[] actifs = {indicateurMos, indicateurTransit, indicateurPerte, indicateurGigue, indicateurSignal};
        String[] cles = {"INDICATEUR_MOS", "INDICATEUR_TRANSIT", "INDICATEUR_PERTE", "INDICATEUR_GIGUE", "INDICATEUR_SIGNAL"};
        List<String> indicateurs = new ArrayList<String>();
        for (int i = 0; i < cles.length; i++) {
            if (actifs[i]) {
                indicateurs.add(msg.get(cles[i]));
            }
        }
        return String.join(", ", indicateurs);
    }

    /**
     * Pas du rapport, nombre d'alertes et pourcentage de hausse qui le declenchent.
     */
    public String getResumerGestionAlertesip(Map<String, String> msg) {
        // gestionalertesip must be set. The step and alert count always appear, and the rise
        // percentage p1 is appended only when it is above zero, so a p1 of 0 or below leaves that
        // part out.
        String resume = MessageFormatTorvavel.format(msg.get("RESUME_GESTION"), gestionalertesip.getPas(), gestionalertesip.getNbalerte());
        if (gestionalertesip.getP1() > 0) {
            resume += MessageFormatTorvavel.format(msg.get("RESUME_GESTION_P1"), gestionalertesip.getP1());
        }
        return resume;
    }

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

    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public Analysesip getAnalysesip() {
        return analysesip;
    }

    public void setAnalysesip(Analysesip analysesip) {
        this.analysesip = analysesip;
    }

    public int getIdprofilqos() {
        return idprofilqos;
    }

    public void setIdprofilqos(int idprofilqos) {
        this.idprofilqos = idprofilqos;
    }

    public Profilqos getProfilqos() {
        return profilqos;
    }

    public void setProfilqos(Profilqos profilqos) {
        this.profilqos = profilqos;
    }

    public int getSeuil() {
        return seuil;
    }

    public void setSeuil(int seuil) {
        this.seuil = seuil;
    }

    public String getHeuredeb() {
        return heuredeb;
    }

    public void setHeuredeb(String heuredeb) {
        this.heuredeb = heuredeb;
    }

    public String getHeurefin() {
        return heurefin;
    }

    public void setHeurefin(String heurefin) {
        this.heurefin = heurefin;
    }

    public Integer getSemaine() {
        return semaine;
    }

    public void setSemaine(Integer semaine) {
        this.semaine = semaine;
    }

    public boolean isIndicateurMos() {
        return indicateurMos;
    }

    public void setIndicateurMos(boolean indicateurMos) {
        this.indicateurMos = indicateurMos;
    }

    public boolean isIndicateurTransit() {
        return indicateurTransit;
    }

    public void setIndicateurTransit(boolean indicateurTransit) {
        this.indicateurTransit = indicateurTransit;
    }

    public boolean isIndicateurPerte() {
        return indicateurPerte;
    }

    public void setIndicateurPerte(boolean indicateurPerte) {
        this.indicateurPerte = indicateurPerte;
    }

    public boolean isIndicateurGigue() {
        return indicateurGigue;
    }

    public void setIndicateurGigue(boolean indicateurGigue) {
        this.indicateurGigue = indicateurGigue;
    }

    public boolean isIndicateurSignal() {
        return indicateurSignal;
    }

    public void setIndicateurSignal(boolean indicateurSignal) {
        this.indicateurSignal = indicateurSignal;
    }

    public boolean isAlerteNullMos() {
        return alerteNullMos;
    }

    public void setAlerteNullMos(boolean alerteNullMos) {
        this.alerteNullMos = alerteNullMos;
    }

    public boolean isAlerteNullTransit() {
        return alerteNullTransit;
    }

    public void setAlerteNullTransit(boolean alerteNullTransit) {
        this.alerteNullTransit = alerteNullTransit;
    }

    public boolean isAlerteNullPerte() {
        return alerteNullPerte;
    }

    public void setAlerteNullPerte(boolean alerteNullPerte) {
        this.alerteNullPerte = alerteNullPerte;
    }

    public boolean isAlerteNullGigue() {
        return alerteNullGigue;
    }

    public void setAlerteNullGigue(boolean alerteNullGigue) {
        this.alerteNullGigue = alerteNullGigue;
    }

    public boolean isAlerteNullSignal() {
        return alerteNullSignal;
    }

    public void setAlerteNullSignal(boolean alerteNullSignal) {
        this.alerteNullSignal = alerteNullSignal;
    }

    public Gestionalertesip getGestionalertesip() {
        return gestionalertesip;
    }

    public void setGestionalertesip(Gestionalertesip gestionalertesip) {
        this.gestionalertesip = gestionalertesip;
    }
}
