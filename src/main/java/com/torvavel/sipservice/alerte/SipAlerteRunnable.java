/*
 * Builds and emails an HTML alert report for one SIP monitoring entry when the number of alerts
 * recorded in its latest step reaches a threshold. run computes the current step window, plus the
 * previous one when a percentage rule is set. It then stamps the alert-management record, counts
 * alerts in each window and, if the rule fires, calls genererAlerteParMail. That method loads the
 * HTML template through initModel, which also fills the modelTable and modelData fields that
 * tablePas reuses for each alert row. It fills the header via initEnTete and hands the finished
 * document to alerteParMail, which sends it as an attachment and journals the outcome.
 */
package com.torvavel.sipservice.alerte;

import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.journal.Logger;
import com.torvavel.vtp.metier.Alertesip;
import com.torvavel.vtp.metier.Gestionalertesip;
import com.torvavel.vtp.metier.Paremail;
import com.torvavel.vtp.metier.PargenComplet;
import com.torvavel.vtp.metier.ProfilqosSeuil;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.mail.Mail;
import com.torvavel.vtp.metier.service.IAlertesipService;
import com.torvavel.vtp.metier.service.IGestionalertesipService;
import com.torvavel.vtp.metier.service.IMailService;
import com.torvavel.vtp.metier.service.IPargenService;
import com.torvavel.vtp.metier.service.ISourceacqService;
import com.torvavel.vtp.metier.service.ISurveillancesipService;
import com.torvavel.vtp.metier.stats.Emailprofil;
import com.torvavel.vtp.metier.stats.General;
import com.torvavel.vtp.metier.stats.Profilqos;
import com.torvavel.vtp.metier.stats.service.IEmailprofilService;
import com.torvavel.vtp.metier.stats.service.IGeneralService;
import com.torvavel.vtp.metier.util.TorvavelResourceBunde;
import com.torvavel.vtp.metier.util.DateFormater;
import com.torvavel.vtp.metier.util.JournalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.SendFailedException;

/**
 * One instance checks one monitoring entry at one instant; all the state needed by the report
 * methods is set by the constructor and by initModel, so instances are not meant to be reused
 * across entries.
 */
public class SipAlerteRunnable implements Runnable{

    private Surveillancesip surveillancesip;
    /**
     * Each service is looked up in the Spring context when the instance is created, before the
     * constructor body runs, so the lookups happen even when the constructor returns early.
     */
    private IAlertesipService alertesipService = (IAlertesipService)SpringContextManager.getBean("alertesipService");
    private IMailService mailService = (IMailService) SpringContextManager.getBean("mailService");
    private TorvavelResourceBunde rb = TorvavelResourceBunde.getInstance();
    private IGestionalertesipService gestionalertesipService = (IGestionalertesipService) SpringContextManager.getBean("gestionalertesipService");
    private IEmailprofilService emailprofilService = (IEmailprofilService) SpringContextManager.getBean("emailprofilService");
    private ISourceacqService sourceacqService = (ISourceacqService) SpringContextManager.getBean("sourceacqService");
    private General general;
    private PargenComplet pargen;
    /**
     * These three are refilled by initModel on every report: the whole translated template, the
     * block between the MODEL_TABLE markers and the block between the MODEL_DATA markers. tablePas
     * reads the last two, so initModel must run before it.
     */
    private String modelHtml = null;
    private String modelTable = null;
    private String modelData = null;
    private Gestionalertesip ga;
    private Date now;
    /**
     * Kept between 0 and 60000 by the constructor; run does not read it.
     */
    private long decalage;
    private Profilqos profilqos;

    /**
     * Manual entry point: it loads the general parameters, the active entries that have alert
     * management, and a fixed end instant, then runs the check synchronously on the first entry
     * with an offset of 0.
     */
    public static void main(String[] args) {
        IPargenService pargenService = (IPargenService) SpringContextManager.getBean("pargenService");
        ISurveillancesipService surveillancesipService = (ISurveillancesipService) SpringContextManager.getBean("surveillancesipService");
        IGeneralService generalService = (IGeneralService) SpringContextManager.getBean("generalService");
        PargenComplet pargen = pargenService.getFirstPargenComplet();
        List<Surveillancesip> surveillances = surveillancesipService.getSurveillancesipActiveAvecGestionalerte();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fin = null;
        try {
            fin = sdf.parse("2013-06-13 09:57:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // get(0) throws IndexOutOfBoundsException when no active entry with alert management
        // exists.
        new SipAlerteRunnable(surveillances.get(0),generalService.getFisrtGeneral(), pargen,fin,0).run();
    }
    
    private SipAlerteRunnable(){
    }
    
    /**
     * 
     * @param surveillancesip
     * @param general
     * @param pargen
     * @param now date courante
     * @param decalage remis à 0 s'il dépasse 60000
     */
    public SipAlerteRunnable(Surveillancesip surveillancesip,General general, PargenComplet pargen,Date now, long decalage){
        this.surveillancesip = surveillancesip;
        this.profilqos = surveillancesip.getProfilqos();
        // Returning here leaves general, pargen, ga and now unset; run checks profilqos first, so
        // it never touches those null fields.
        if(this.profilqos==null){
            System.err.println("profilqos == NULL");
            return;
        }
        this.general = general;
        this.pargen = pargen;
        this.ga = surveillancesip.getGestionalertesip();
        this.now = now;
        // Any offset above 60000 resets to 0, for example 75000 becomes 0 while 60000 is kept as
        // is.
        if(decalage>60000){
            this.decalage=0;
        }
        else{
            this.decalage=decalage;
        }
    }

    /**
     * Principe d'une alerte :
     * 1) Chercher les alertes existant dans la table Alerte sur le dernier pas
     * 2) Si oui, vérifier le nombre soumis au seuil (soit en pourcentage soit en nombre, soit les 2)
     * 3) Si seuil déclenché, envoyer une alerte par email
     * 4) sinon rien
     * En tout états de cause, mettre à jour la date de la gestion d'alerte
     */
    @Override
    public void run() {
        // The constructor stopped early: without a QoS profile there is nothing to analyse.
        if(profilqos==null)
            return;
        int pasEnMinute = ga.getPas();
        // The step length in minutes is turned into milliseconds in int arithmetic, which holds
        // the true value only for steps up to 35791 minutes.
        int pasEnMilli = pasEnMinute*60*1000;
        int nbAlerteMax = ga.getNbalerte();
        int pourcentage = ga.getP1();
        // A p1 or nbalerte of 0 or less switches that rule off; with both off, no mail is ever
        // sent.
        boolean isCalculeParPourcentage = pourcentage>0?true:false;
        boolean isCalculeParNbAlerte = nbAlerteMax>0?true:false;
        
        Date finPas1 = null;
        Date debPas1 = null;
        Date finPas2 = null;
        Date debPas2 = null;
        
        List<Alertesip> alertesPas1 = null;
        List<Alertesip> alertesPas2= null;
            
        // The window end is now truncated to the minute. With now at 10:07:42.500 and a 5-minute
        // step, step 1 runs from 10:02:00 to 10:07:00.
        Calendar cal = new GregorianCalendar();
        cal.setTime(now);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND,0);
            
        finPas1 = cal.getTime();
        cal.add(Calendar.MILLISECOND, -pasEnMilli);
        debPas1 = cal.getTime();
            
        // The previous step ends one second before step 1 starts. In the same example it runs from
        // 09:56:59 to 10:01:59, so the two windows do not share the boundary instant.
        if(isCalculeParPourcentage){
            cal.add(Calendar.MILLISECOND, -1000);
            finPas2=cal.getTime();
            cal.add(Calendar.MILLISECOND, -pasEnMilli);
            debPas2 = cal.getTime();
       }
        
        // The end of the current step is written and merged before any query, so the record is
        // updated even when no mail is sent or a later step fails.
        ga.setDate1(new Timestamp(finPas1.getTime()));
        gestionalertesipService.mergeGestionalertesip(ga);

        if(isCalculeParPourcentage){
            alertesPas2 = alertesipService
                    .getAlertesipParSurveillancesipIdEtDateEtTrie(surveillancesip
                            .getCompteur(), debPas2, finPas2, "date1", false);
        }

        // Both windows are queried with the entry's compteur and sorted on date1; step 1 alerts
        // are the only ones rendered in the report.
        alertesPas1 = alertesipService.getAlertesipParSurveillancesipIdEtDateEtTrie(surveillancesip.getCompteur(),
                debPas1, finPas1, "date1", false);

        // A null or empty result counts as zero alerts.
        int nbAlerte1 = 0;
        int nbAlerte2= 0;
        if(alertesPas1!=null && alertesPas1.size() > 0)
            nbAlerte1 = alertesPas1.size();
        if(alertesPas2!=null && alertesPas2.size() > 0)
            nbAlerte2 = alertesPas2.size();

        if(isCalculeParPourcentage){
            if(nbAlerte1>0){
                // The threshold is the previous count raised by p1 percent. With 10 earlier alerts
                // and p1 at 20 it is 10*0.2+10 = 12, so 12 or more current alerts fire. With no
                // earlier alerts it is 0, so any current alert fires.
                double calcul = ((nbAlerte2*(pourcentage/100.))+nbAlerte2);
                // When both rules are set, reaching nbalerte fires too, even if the percentage
                // threshold is not met; but nothing fires while step 1 has no alert.
                if((nbAlerte1>=calcul) || (isCalculeParNbAlerte && (nbAlerte1>=nbAlerteMax))){
                    genererAlerteParMail(alertesPas1, alertesPas2, debPas1, finPas1, debPas2, finPas2, isCalculeParPourcentage);
                }
            }
        }
        else if(isCalculeParNbAlerte && (nbAlerte1>=nbAlerteMax)){
            genererAlerteParMail(alertesPas1, alertesPas2, debPas1, finPas1, debPas2, finPas2, isCalculeParPourcentage);
        }
        
    }
    
    /**
     * Assembles the report for step 1 and mails it. Any exception, including a missing template or
     * missing markers, is printed and swallowed, so run always returns normally.
     */
    private void genererAlerteParMail(List<Alertesip> alertesPas1,List<Alertesip> alertesPas2, Date debPas1, 
                                              Date finPas1, Date debPas2, Date finPas2, boolean isCalculeParPourcentage){
                try{
                    String html = initModel();
                    /*
                     * Générer l'entête
                     */
                     Date deb = debPas1;
                     Date fin = finPas1;
                     // The header dates cover the current step only, and its end is also used as
                     // the edition date of the mail.
                     html = initEnTete(html, deb, fin);
                     /*
                      * Tables
                      */
                     StringBuilder tables = new StringBuilder();
                    String table = modelTable;
                    Profilqos profilqos = surveillancesip.getProfilqos();
                    int seuil = surveillancesip.getSeuil();
                    // A profile that became null since construction stops the report before any
                    // mail is built.
                    if(profilqos==null){
                        System.err.println("profilqos == NULL");
                        return;
                    }
                    
                    // maintenant on appel la sous methode qui recupere la table
                    tables.append(tablePas(isCalculeParPourcentage, alertesPas1,modelTable, debPas1, finPas1));
                   
                    // On remplace le code html qui concerne les tables
                    int debTables = html.indexOf("<!-- [MODEL_TABLE] -->");
                    int finTables = html.indexOf("<!-- [/MODEL_TABLE] -->");
                    StringBuilder htmlModel = new StringBuilder();
                    // Everything from the opening MODEL_TABLE marker through the end of the
                    // closing one is replaced by the built table. Both markers must be present and
                    // in order, or substring throws and the mail is not sent.
                    String debModelTable = html.substring(0,debTables);
                    String finModelTable = html.substring(finTables+"<!-- [/MODEL_TABLE] -->".length(),html.length());
                    htmlModel.append(debModelTable);
                    htmlModel.append(tables.toString());
                    htmlModel.append(finModelTable);
                    
                    alerteParMail(htmlModel.toString(), fin);                    
                } catch(Exception e){
                    e.printStackTrace();
                }              
    }
        
    /**
     * Fills one copy of the table sub-template with a row per alert. When the list is null, the
     * template is returned with its placeholders and row block untouched.
     */
    private String tablePas(boolean isCalculeParPourcentage, List<Alertesip> alertes, String table, Date deb, Date fin){
        if(alertes!=null){
            // [DATA_RESULTAT] receives the number of alerts in the list.
            table = table.replaceAll("\\[DATA_RESULTAT\\]", String.valueOf(alertes.size()));
	            // Maintenant qu'on a la table
	            // On s'occupe des datas
	            int ligne = 0;
                StringBuilder donnees = new StringBuilder();
	            for(Alertesip alerte : alertes){
                	String donnee = modelData;	// on réinitialise donnee à la valeur du model avec tag
                	// Rows alternate styles starting with tdStyleBg1 on the first row (ligne 0),
                	// then tdStyleBg2, and so on.
                	if((ligne++%2)==0)
                            donnee = donnee.replaceAll("\\[CSS_TD_BG_STYLE\\]", "tdStyleBg1");
                	else
                            donnee = donnee.replaceAll("\\[CSS_TD_BG_STYLE\\]", "tdStyleBg2");
	                    
	                /*
	                 * Seuil utilisé pour l'alerte
	                 */
	                ProfilqosSeuil seuils = profilqos.getSeuilsParSurveillancessipSeuil(surveillancesip.getSeuil());
	                // The thresholds come from the profile level chosen by the entry's seuil, so
	                // every row is compared against the same values.
	                double mosSeuil = seuils.getMosSeuil();
	                int transitSeuil = seuils.getTransitSeuil();
	                double perteSeuil = seuils.getPerteSeuil();
	                int gigueSeuil = seuils.getGigueSeuil();
	                double signalSeuil = seuils.getSignalSeuil();
	                
	                // resultats
	                Double mosRes = alerte.getMos();
	                Double transitRes = alerte.getTransit();
	                Double perteRes = alerte.getPerte();
	                Double gigueRes = alerte.getGigue();
	                Double signalRes = alerte.getSignal();
	                
	                // on insere la data actuelle 
	                donnee = donnee.replaceAll("\\[DATA_DATE\\]", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(alerte.getDate1()));
                        donnee = donnee.replaceAll("\\[DATA_POSTE\\]", alerte.getPoste());
                    
	                // MOS is flagged when below its threshold; transit, loss, jitter and signal
	                // are flagged when above theirs.
	                donnee = printDataTable(surveillancesip.isIndicateurMos(),mosRes,mosSeuil,"<", donnee,"DATA_MOS");
	                donnee = printDataTable(surveillancesip.isIndicateurTransit(),transitRes,transitSeuil,">", donnee,"DATA_TRANSIT");
	                donnee = printDataTable(surveillancesip.isIndicateurPerte(),perteRes,perteSeuil,">", donnee,"DATA_PERTE");
	                donnee = printDataTable(surveillancesip.isIndicateurGigue(),gigueRes,gigueSeuil,">", donnee,"DATA_GIGUE");
	                donnee = printDataTable(surveillancesip.isIndicateurSignal(),signalRes,signalSeuil,">", donnee,"DATA_SIGNAL");

	                donnees.append(donnee);
	            }
                // Like the table splice above, the MODEL_DATA block with its markers is replaced
                // by all the filled rows concatenated in list order.
                int debData = table.indexOf("<!-- [MODEL_DATA] -->");
                int finData = table.indexOf("<!-- [/MODEL_DATA] -->");
                StringBuilder tableModel = new StringBuilder();
                String debModelTable = table.substring(0,debData);
                String finModelTable = table.substring(finData+"<!-- [/MODEL_DATA] -->".length(),table.length());
                tableModel.append(debModelTable);
                tableModel.append(donnees.toString());
                tableModel.append(finModelTable);
                table = tableModel.toString();
	            
                return table;
        }
        else
            return table;
    }
    
    /**
     * Sends the finished report as an HTML attachment, with a short translated body, to the
     * recipients chosen by the alert-management settings.
     */
    private void alerteParMail(String html, Date dateEdition){
        Integer idmailprofil = ga.getIdemailprofil();
        Paremail parEmail = mailService.getParemail();
        Mail mail = null;
        try {
            boolean isVerifParaEmailAdmin = false;
            // The Mail is built with the flag set to true only when no email profile is attached
            // to the alert management.
            if(idmailprofil==null){
                isVerifParaEmailAdmin = true;
            }
            mail = new Mail(parEmail,isVerifParaEmailAdmin);
        } catch (TorvavelException ex) {
            ex.printStackTrace();
            // If the mail cannot be built, the error is journaled under MSG_ID_SIP_ALERTE_SIP and
            // nothing is sent.
            Logger.createJournalErreur(JournalUtil.construitIDTorvavelException(ex),"MSG_ID_SIP_ALERTE_SIP");
            return;
        }
        
        /*
         * Si un emailprofil est renseigné
         */
        if(idmailprofil!=null){
            Emailprofil emailprofil = emailprofilService.getEmailprofilParId(idmailprofil);
            // A found profile replaces all current recipients with its own; an id with no matching
            // profile leaves the recipients the Mail was built with.
            if(emailprofil!=null){
                mail.resetDestinataire();
                mail.ajouterDestinatairesParEmailprofil(emailprofil);
            }
        }
        
        String corpsMsg = null;
        StringBuilder texte = new StringBuilder();
        texte.append("<html><head></head><body>");
        texte.append(rb.getString("EMAIL_MESSAGE_RAPPORT_ALERTE_SIP", general.getProduit()));
        texte.append(rb.getString("EMAIL_MSG_AVERTISSEMENT"));
        texte.append("</body></html>");
        corpsMsg = texte.toString();
        try {
            // The body is encoded to UTF-8 bytes and decoded again with the platform default
            // charset.
            corpsMsg = new String(corpsMsg.getBytes(Mail.ENCODAGE_UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // The attachment is named with the translated file label, a space, the edition instant
        // formatted as yyyyMMdd HHmmss, and .html.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
        String date = sdf.format(dateEdition);
        try{
            String productName = general.getProduit();
            // The configured email product name, when present, overrides the general product name
            // in the subject only; the body still uses the general one.
            if(pargen.hasEmailProductName()){
                productName = pargen.getEmailproductname();
            }
            mail.envoyerHTML(rb.getString("EMAIL_SUJET_ALERTE_SIP",productName), 
                    corpsMsg, 
                    html, 
                    rb.getString("EMAIL_NOM_FICHIER_ALERTE_SIP") + " " + date + ".html");
            // In PBX transparency mode a successful send is journaled with code LOG_2026 followed
            // by the formatted edition date.
            if(pargen.isTransparencePbx()){
                String loga = 
                    "Une alerte sip a été envoyée par email le " + 
                    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(dateEdition);
                    Logger.createJournalTransPabx("LOG_2026##" + 
                        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(dateEdition),"MSG_ID_SIP_ALERTE_SIP");
            }
        } catch (Exception e) {
            // Invalid recipient addresses are journaled as LOG_2027 followed by the
            // space-separated addresses, and the method returns. Any other failure is printed and
            // journaled with the exception.
            if(e instanceof SendFailedException && ((SendFailedException)e).getInvalidAddresses() != null){
                SendFailedException sfe = (SendFailedException)e;
                String adressesErreur = "";
                for(int i=0; i<sfe.getInvalidAddresses().length; i++){
                    Address adresse = sfe.getInvalidAddresses()[i];
                    adressesErreur = adressesErreur + " " + adresse.toString();
                }
                String err = "Une ou plusieurs adresses sont inexistantes : " + adressesErreur;
                Logger.createJournalErreur("LOG_2027##" + adressesErreur, "MSG_ID_SIP_ALERTE_SIP");
                return;
            }
            e.printStackTrace();
            Logger.createJournalErreur(e.getMessage(),"MSG_ID_SIP_ALERTE_SIP", e);
        }
        
    }
    
    /**
     * Loads the template, translates its labels, then caches the table and row sub-templates in
     * fields. It throws when the template resource cannot be found.
     */
    private String initModel() throws Exception {
        /*  chargement du modele du fichier html
         * Intialisation du model html
         */
        modelHtml = chargerModel();
        if(modelHtml == null){
            System.err.println("Une erreur est survenue pendant le chargement du mod\ufffdle html d'alerte sip");
            throw new Exception("Une erreur est survenue pendant le chargement du mod\ufffdle html d'alerte sip");
        }
        // traduction des libelles contenus dans le html
        modelHtml = traduireLibelle(modelHtml,rb);
        // chargement des TAG_TABLES
        int tableDeb = modelHtml.indexOf("<!-- [MODEL_TABLE] -->");
        int tableFin = modelHtml.indexOf("<!-- [/MODEL_TABLE] -->");
        // Extraction runs after translation, so both sub-templates already carry translated
        // labels. The table block still contains the MODEL_DATA markers and row block that
        // tablePas later replaces.
        modelTable = modelHtml.substring(tableDeb+"<!-- [MODEL_TABLE] -->".length(),tableFin);
        
        int dataDeb = modelHtml.indexOf("<!-- [MODEL_DATA] -->");
        int dataFin = modelHtml.indexOf("<!-- [/MODEL_DATA] -->");
        modelData = modelHtml.substring(dataDeb+"<!-- [MODEL_DATA] -->".length(),dataFin);
        return modelHtml;
    }
    
    /**
     * Replaces the header placeholders with product data, the step dates and the entry's
     * summaries. [DATE_EDITION] is set to the end of the step.
     */
    private String initEnTete(String html, Date deb, Date fin){

        Date dateEdition = fin;
        html = html.replaceAll("\\[PRODUIT_NOM\\]", general.getProduit());   // type de produit
        html = html.replaceAll("\\[PRODUIT_NUM_SERIE\\]", general.getSerie());         // numSerie produit
        String edition = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(dateEdition);
        html = html.replaceAll("\\[DATE_EDITION\\]", edition); 
        // Period bounds combine the short date from DateFormater with the default locale's medium
        // time.
        String du = DateFormater.getDateFormatShort(deb) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(deb);
        html = html.replaceAll("\\[DATE_DU\\]", du); 
        String au = DateFormater.getDateFormatShort(fin) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(fin);
        html = html.replaceAll("\\[DATE_AU\\]", au); 
        
        // The summaries are built by the entry itself from the resource bundle's map; the analysis
        // summary also uses the acquisition-source service.
        html = html.replaceAll("\\[DATA_ANALYSESIP\\]", surveillancesip.getResumerAnalysesip(sourceacqService,rb.getMap())); 
        html = html.replaceAll("\\[DATA_PERIODE\\]", surveillancesip.getResumerPerdiode(rb.getMap())); 
        html = html.replaceAll("\\[DATA_INDICATEUR\\]", surveillancesip.getResumerIndicateur(rb.getMap())); 
        html = html.replaceAll("\\[DATA_GESTIONALERTESIP\\]", surveillancesip.getResumerGestionAlertesip(rb.getMap())); 
        html = html.replaceAll("\\[DATA_LIB_SURVEILLANCE\\]", surveillancesip.getLibelle());
        html = html.replaceAll("\\[DATA_LIB_PROFIL_QOS\\]", surveillancesip.getProfilqos().getLibelle());
        
        return html;
    }
    
    /*
     * Chargement le modèle requis pour générer le compte rendu html
     */
    private String chargerModel(){
        char[] buf = new char[1024];
        // Returns null only when the resource is missing. A read error is printed and whatever was
        // read so far is returned.
        InputStream is = this.getClass().getResourceAsStream("/com/torvavel/sipservice/ressource/modelAlerteSip.htm");
        
        if(is==null){
            System.err.println("Impossible de charger le fichier : modelAlerteSip.htm");
            return null;
        }
        
        InputStreamReader isr = null;
        try {
            /*
             * Lecture du modèle en utf-8
             */
            isr = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }   
        int nbOctet = -1;
        StringBuilder sb = new StringBuilder();
        
        try{
            // The template is read as UTF-8 in chunks of up to 1024 characters, appending only the
            // count actually read each time.
            while((nbOctet=isr.read(buf))!=-1){
                sb.append(new String(buf,0,nbOctet));
            }
        }catch(IOException e ){
            e.printStackTrace();
        }finally{
            try{
                buf = null;
                if(isr != null) {
                    isr.close();
                }
                if(is != null) {
                    is.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Traduire les libelles compris dans la chaine de caractère
     * @param model
     * @param rb
     * @return le html traduit
     */
    private String traduireLibelle(String model, TorvavelResourceBunde rb){
        // A null model or bundle returns the model unchanged, so a null template stays null.
        if(model==null || rb==null){
            return model;
        }
        
        // Matches tags such as #{msg.TITRE}; group 1 is the key TITRE, which may hold any
        // characters except braces and #.
        Pattern pat = Pattern.compile("#\\{msg\\.([^\\{\\}\\#]+)\\}");
        Matcher mat = pat.matcher(model);
        while(mat.find()){
            if(mat.groupCount()>0){
                String occurence = mat.group(1);
                // Every occurrence of the tag is replaced at once. The matcher still scans the
                // original text, so a key used twice is found twice, and the second replacement
                // has nothing left to change.
                model = model.replaceAll("#\\{msg\\." + occurence + "\\}", rb.getString(occurence));
            }
        }
        return model;
    }
    

    /**
     * Shared by all instances; measured values are printed with exactly two decimals, for example
     * 3.2 becomes 3.20.
     */
    private static DecimalFormat df = new DecimalFormat("0.00");
    
    /**
     * A null result shows the INDISPONIBLE label. A flagged value is wrapped in an alerte span
     * followed by the operator and the threshold. For example, 3.2 against 3.5 with "<" gives
     * 3.20&lt3.5, and an int threshold of 150 prints as 150.0.
     */
    private String printDataTable(boolean isIndicateur,Double res, double seuil,String operateur, String donnee, String lib){
        if(res==null){
            donnee = donnee.replaceAll("\\["+lib+"\\]", rb.getString("INDISPONIBLE"));
        }
        else{
          // When the indicator is not monitored, the value is printed plain even if it is past its
          // threshold.
          boolean isAlerte = isIndicateur && (">".equals(operateur)?(res.doubleValue()> seuil):(res.doubleValue()<seuil));
            if(isAlerte){
                if(">".equals(operateur))
                    operateur = "&gt";
                else
                    operateur = "&lt";
                donnee = donnee.replaceAll("\\["+lib+"\\]", "<span class=\"alerte\">"+df.format(res)+operateur+seuil+"</span>");
            }
            else{
                donnee = donnee.replaceAll("\\["+lib+"\\]", df.format(res));
            }
        }
        return donnee;
    }
}
