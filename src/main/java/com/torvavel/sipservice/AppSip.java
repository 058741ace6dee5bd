/*
 * Entry point and supervisor of the SIP service. main checks startup conditions through Spring
 * beans and exits if the configured port cannot be opened. It then starts the AppSip thread and
 * runs the socket server on the calling thread. The thread's run creates the working directories,
 * starts an alert thread and a collector thread once, then starts a telecollector again and again
 * while status stays START. status is the shared control: stopApp and killApp change it from other
 * threads, and startApp relaunches a new instance if the thread has ended.
 */
package com.torvavel.sipservice;

import com.torvavel.serveur.Serveur;
import com.torvavel.sipservice.alerte.SipAlerte;
import com.torvavel.sipservice.collecteur.SipCollecteur;
import com.torvavel.sipservice.journal.Logger;
import com.torvavel.sipservice.serveur.NewClientListener;
import com.torvavel.sipservice.telecollecteur.SipTelecollecteur;
import com.torvavel.vtp.metier.service.IMoulinetteService;
import com.torvavel.vtp.metier.stats.General;
import com.torvavel.vtp.metier.stats.service.IGeneralService;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;

import java.io.File;
import java.net.ServerSocket;

public class AppSip extends Thread {

  public enum Status {START,STOP,KILL};

  private String repApp=null;
  private String repCol=null;
  private String repTel=null;
  private String repTelSave=null;
  /**
   * volatile so that the loop in run sees changes made by stopApp and killApp from other threads.
   */
  private volatile Status status=Status.START;
  /**
   * Set by main and replaced by startApp when the thread has to be relaunched.
   */
  public static AppSip instance;
  private Conf conf;
  private Serveur serveur;
  private boolean continuer=true;

  /**
   * Must be loaded before any Conf is built, because a Conf field initializer reads it.
   */
  public static General general=null;
  public Object lockFifoTicket=new Object();
  private long cptTicketSip=0;
  private long ticketSipMax=0;

  /**
   * True once the counter reaches the limit. With a limit of 0, for example before
   * initCompteurTicketSip has run, it is always true; cpt 500 and max 500 also gives true.
   */
  public boolean isNombreMaxTicketAtteint(){
     if(cptTicketSip>=ticketSipMax){
        return true;
     }
     return false;
  }
  public long getNbTicketSip(){
     return this.cptTicketSip;
  }
  /**
   * synchronized so that concurrent increments from several threads are not lost.
   */
  public synchronized void ajouterTicketsip(){
     this.cptTicketSip++;
  }

  public static void main(String[] args){

     System.out.println("VERSION=4.80E01");

     // Without the application directory argument, nothing is started.
     if((args==null)||(args.length<1)){
        System.err.println("Ce programme attends un parametre");
     }else{
        String repApp=args[0];
        IGeneralService generalService = (IGeneralService)SpringContextManager.getBean("generalService");


        general = generalService.getFisrtGeneral();

        Conf conf=new Conf(repApp);
        com.torvavel.vtp.metier.util.Conf.conf=new com.torvavel.vtp.metier.util.Conf(repApp+File.separator+"conf"+File.separator+"conf.properties");

        // The checks run in order (QOS option, database state, licence, token), and each failure
        // logs and returns before any thread or socket is started.
        if(!general.isQos()){
           Logger.createJournal("LOG_2048","ARRET_DU_PROCESSUS",3);
           System.err.println("Aucune option QOS");
           return;
        }
        IMoulinetteService moulinetteService=(IMoulinetteService)SpringContextManager.getBean("moulinetteService");
        if(!moulinetteService.isBasesAjour()){
           Logger.createJournal("LOG_30","ARRET_DU_PROCESSUS",3);
           return;
        }
        if(!generalService.verifieLicence()){
           Logger.createJournal("LOG_2048","ARRET_DU_PROCESSUS");
           return;
        }
        if(!generalService.verifieJeton()){
           Logger.createJournal("LOG_2048","ARRET_DU_PROCESSUS");
           return;
        }

        Logger.createJournal("LOG_2050##"+repApp,"CONNEXION_START_SIP");
        // Exits the JVM if the port is already held, before any thread is launched.
        testExistanceProcess(conf.getPort());
        // The worker thread starts first, then lancerServeur runs on the main thread.
        instance=lancerProcessusSansServeur(conf,repApp);
        instance.lancerServeur(repApp);

     }
  }

  /**
   * Constructeur
   * @param conf
   * @param repApp
   */
  public AppSip(Conf conf,String repApp){
     this.conf=conf;
     this.repApp=repApp;
  }

  /**
   * initialisation du fifo ticket sip a partir de la conf
   */
  private void initCompteurTicketSip(){
     // The counter starts from the tickets already stored, so a restart keeps the count.
     ITicketsipService ticketsipService=(ITicketsipService) SpringContextManager.getBean("ticketsipService");
     cptTicketSip=ticketsipService.getNombreTicketEnBase();
     ticketSipMax=conf.getTicketsipMax();

     System.out.println("cptTicketSip="+cptTicketSip);
     System.out.println("ticketSipMax="+ticketSipMax);
  }

  /**
   * Teste l'existence du processus sur la machine
   * @param port
   */
  private static void testExistanceProcess(int port){
    try {
       // Opening and closing a ServerSocket probes the port; any failure, such as the port being
       // in use, ends the JVM with status 0.
       ServerSocket s=new ServerSocket(port);
       s.close();
    } catch (Exception e) {
       e.printStackTrace();
       System.exit(0);
    };
  }

  /**
   * Methode de lancement de processus sans serveur
   * @param conf
   * @param repApp
   * @return
   */
  public static AppSip lancerProcessusSansServeur(Conf conf,String repApp ){
     // start runs run() on a new thread; the caller gets the object back at once.
     AppSip app=new AppSip(conf,repApp);
     app.start();
     return app;
  }

  /**
   * Lancement du serveur
   * @param rep
   */
  public void lancerServeur(String rep){
      try {
        Logger.createJournal("LOG_2051","LANCEMENT_DU_SERVEUR");
        serveur=new Serveur(conf.getPort());
        serveur.addListener(new NewClientListener());
        serveur.lancerServeur("sipservice",rep);
      } catch (Throwable t) {
        t.printStackTrace();
        Logger.createJournal("LOG_2052##"+t.getMessage(),t.getClass().toString());
      }
  }

  /**
   * Méthode d'arret du service
   */
  public void stopApp(){
     // Only sets the flag; run finishes its current telecollector wait and then leaves its loop.
     status=Status.STOP;
  }

  public Conf getConf() {
     return conf;
  }

  /**
   * Methode de tue-service
   */
  public void killApp(){
     // Polls every 500 ms until run has returned, then ends the JVM. It must not be called from
     // the AppSip thread itself, since isAlive would stay true.
     status=Status.KILL;
     continuer=false;
     while (isAlive()) {
        pause(500);
     }
     System.exit(0);
  }

  /**
   * Methode de demarrage du service
   */
  public void startApp(){
     // If the thread is still alive, only the flag changes. Otherwise a fresh Conf and a new
     // AppSip thread replace instance.
     status=Status.START;
     if(!isAlive()){
        Conf conf=new Conf(repApp);
        instance=lancerProcessusSansServeur(conf,repApp);
     }
  }

  /**
   * Méthode de pause d'X ms du service
   * @param millis
   */
  private void pause(long millis){
     try {
        Thread.sleep(millis);
     } catch (InterruptedException e) {
        e.printStackTrace();
     }
  }

  /**
   * Renvoie le status du service
   * @return
   */
  public Status getStatus(){
     return status;
  }

  /**
   * Methode de telecollecte pour le sipservice
   */
  @Override
  public void run() {
     //initialisation du fifo ticket sip a partir de la conf
     initCompteurTicketSip();

     // mkdirs also creates missing parent folders, so the three folders exist before any collector
     // uses them.
     File repTel=new File(repApp+"/sip/telecollecte/");
     if(!repTel.exists()){
        repTel.mkdirs();
     }
     File repTelSave=new File(repApp+"/sip/telecollecte/sauvegarde/");
     if(!repTelSave.exists()){
        repTelSave.mkdirs();
     }
     File repCol=new File(repApp+"/sip/collecte/");
     if(!repCol.exists()){
        repCol.mkdirs();
     }
     // Absolute paths are stored so the collectors and getters see the same folders.
     this.repTel=repTel.getAbsolutePath();
     this.repTelSave=repTelSave.getAbsolutePath();
     this.repCol=repCol.getAbsolutePath();

     // lancement du processus d'alerte sip
     SipAlerte alerteSipAlerte;
     // The alert thread is optional: a failure in its constructor is logged and the service goes
     // on without it.
     try {
      alerteSipAlerte = new SipAlerte();
     } catch (Exception e1) {
      alerteSipAlerte = null;
      e1.printStackTrace();
      Logger.createJournalErreur(e1.getMessage()
                , "MSG_ID_SIP_ALERTE_SIP", e1);
     }
     if(alerteSipAlerte != null){
        Thread threadAlertsip = new Thread(alerteSipAlerte);
        threadAlertsip.start();
     }
     else{
        Logger.createJournalErreur("LOG_2053", "MSG_ID_SIP_ALERTE_SIP");
     }

     // The collector is started once and is not restarted by the loop below.
     SipCollecteur collecte=new SipCollecteur(this.repCol);
     Thread threadCol=new Thread(collecte);
      threadCol.start();

      // Each pass creates and starts a new telecollector; the loop ends once status is STOP or
      // KILL.
      do {
        /****************************************/
        /*******Lancement des Threads*************/
        SipTelecollecteur telecollecte = new SipTelecollecteur(repTel,repTelSave);
        Thread threadTel = new Thread(telecollecte);
        threadTel.start();

        // While started, waits for the telecollector, so only one runs at a time. Once stopped,
        // waits no longer than the collector, since FTP threads see the stop only after their pause.
        while(threadTel.isAlive() && (status == Status.START || threadCol.isAlive())){
           pause(1000);
        }

        // One-second pause before the next telecollector is started.
        pause(1000);

     } while (status == Status.START);

     // The alert thread is told to stop only after the loop has ended.
     if(alerteSipAlerte != null){
        alerteSipAlerte.arreter();
     }
     Logger.createJournal("LOG_2054","ARRET_DU_PROCESSUS");
  }

  public String getRepApp() {
     return repApp;
  }

  public void setRepApp(String repApp) {
     this.repApp = repApp;
  }

  public String getRepCol() {
     return repCol;
  }

  public void setRepCol(String repCol) {
     this.repCol = repCol;
  }

  public String getRepTel() {
     return repTel;
  }

  public void setRepTel(String repTel) {
     this.repTel = repTel;
  }

  public String getRepTelSave() {
     return repTelSave;
  }

  public void setRepTelSave(String repTelSave) {
     this.repTelSave = repTelSave;
  }
}
