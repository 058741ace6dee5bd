/*
 * Receives datagrams on one UDP port and appends each new payload to a working file, then hands
 * that file to the collector directory by renaming it. run binds the socket through
 * connexionTentative and loops while the application status is START. Each payload that differs
 * from the previous one is written by ecrireFluxSip and copied into a dated gzip backup by
 * sauvegarderFlux. Every tenth such payload, and each 10-second receive timeout, triggers
 * deplacerFichierSipVersCollecteur. These methods share the osSip stream: the hand-over closes it
 * before the rename and reopens it in append mode afterwards.
 */
package com.torvavel.sipservice.telecollecteur.protocole;

import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.journal.Logger;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Protocolesip;
import com.torvavel.vtp.metier.util.Chrono;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class UDPServer implements Runnable {

	private int port=777;

	/**
	 * Counts distinct payloads since the last hand-over check; run resets it to 0 when it reaches
	 * 10.
	 */
	private int nbTic=0;
	
	/**
	 * Size of the array each datagram is read into; DatagramSocket.receive discards the bytes of a
	 * longer datagram beyond this length.
	 */
	private final int BUFFER_DATA = AppSip.instance.getConf().getBufferData();

	/**
	 * Receive buffer size requested from the OS, e.g. 2048 × 100 = 204800 bytes; the OS may grant
	 * a different size.
	 */
	private final int BUFFER_RECEIVE = BUFFER_DATA*AppSip.instance.getConf().getCoefficientBufferInterne();

	private final int SO_TIMEOUT = 10000; //10sec 

	/**
	 * Working file name, e.g. sip-3-7.txt for source 3 and counter 7; also the base of the
	 * collector, temp, gzip and backup names.
	 */
	private String fichierSipNom = null;
	
	private String fichierSipNomSansExt = null;

	private DatagramSocket serverSocket = null;

	private Parsip parsip=null;

	private Protocolesip protocolesip=null;

	private String repTel = null;

	private String repCol = null;

	private String repTelSave = null;

	private OutputStream osSip = null;

	private GZIPOutputStream osSipSave = null;

	private BufferedOutputStream bosSave = null;

	private File ficTel = null;
	
	private File ficCol = null;

	private File ficColTmp = null;

	private File ficColGz = null;
	
	/**
	 * Cleared when the configured number of days to keep is 0, which makes sauvegarderFlux return
	 * at once.
	 */
	private boolean sauvegarder=true;
	
	/**
	 * Template filled by the Parsip constructor with libelle, counter and local port; the result
	 * prefixes every journal message.
	 */
	private String msgHeaderServeurHTML = "Serveur UDP : %1$s (Id %2$s, port %3$s)<br/>";
	
	/**
	 * Standalone listener on port 999 that prints every datagram as text forever, using no file or
	 * configuration.
	 */
	public static void main(String[] args) throws IOException{

		final int BUFFER_DATA = 2048;

		final int BUFFER_RECEIVE = BUFFER_DATA*100000;
		
		DatagramSocket serverSocket = new DatagramSocket(999);
		serverSocket.setReceiveBufferSize(BUFFER_RECEIVE);

		byte[] receiveData = new byte[BUFFER_DATA];
		
		while(true)
        {
           System.out.println("En attente de data !");
           String data=null;
           DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
           serverSocket.receive(receivePacket);
           data = new String( receivePacket.getData(), 0, receivePacket.getLength() );
           System.out.println(data); 
        }
	}
	
	public UDPServer(int port) throws SocketException {
		this.port=port;
		serverSocket = new DatagramSocket(port);
		serverSocket.setReceiveBufferSize(BUFFER_RECEIVE);
		serverSocket.setSoTimeout(SO_TIMEOUT);
	}

	/**
	 * Derives all names from the Parsip entry but binds no socket; run does that through
	 * connexionTentative.
	 */
	public UDPServer(Parsip parsip){
		// recuperation parametre
		this.parsip=parsip;
		protocolesip=parsip.getProtocolesip();
		this.port=protocolesip.getLocalport();
		String msgId=parsip.getSourceacq().getSourceacq()+"";
		int pid=parsip.getCompteur();
		fichierSipNom="sip-"+msgId+"-"+pid+".txt";
		fichierSipNomSansExt="sip-"+msgId+"-"+pid;
		repTel=AppSip.instance.getRepTel();
		repCol=AppSip.instance.getRepCol();
		repTelSave = AppSip.instance.getRepTelSave();
		ficTel = new File(repTel+File.separator+fichierSipNom);
		ficCol = new File(repCol+File.separator+fichierSipNom);
		// The collector may hold the file under .txt, .tmp or .gz, and a hand-over needs all three
		// names to be free.
		ficColTmp = new File(repCol+File.separator+fichierSipNom.replace(".txt", ".tmp"));
		ficColGz = new File(repCol+File.separator+fichierSipNom.replace(".txt", ".gz"));
		
		if(AppSip.instance.getConf().getNbJoursASauver()==0){
			sauvegarder=false;
		}
		
		msgHeaderServeurHTML = String.format(msgHeaderServeurHTML, 
				parsip.getLibelle(),
				parsip.getCompteur(),
				protocolesip.getLocalport());
	}

	public UDPServer(int port,String fichierSipNomIn) throws SocketException{
		this(port);
		this.fichierSipNom=fichierSipNomIn;
	}

	/**
	 * Opens the working file in append mode if run could not open it at start; a failure here
	 * propagates and ends run.
	 */
	private void ecrireFluxSip(DatagramPacket receivePacket) throws IOException{
		if(osSip==null){
			ouvrireFluxSip();
		}
		osSip.write(receivePacket.getData(), 0,receivePacket.getLength());
	}
	
	
	/**
	 * Each call appends one gzip member holding this packet's bytes to today's backup, so a day's
	 * file is a chain of gzip members.
	 */
	private void sauvegarderFlux(DatagramPacket receivePacket) throws IOException{	
		//on ne sauvegarde pas
		if(!sauvegarder){
			return;
		}
		// Per-source folder, e.g. sip-3-7.txt gives the folder sip-3-7 under repTelSave.
		File repFichierSave = new File(repTelSave+File.separator+fichierSipNom.replaceAll("\\.txt$", ""));
		if(!repFichierSave.exists()){
			repFichierSave.mkdirs();
		}
		// Pruning runs on every packet, before today's file is opened, so a day file not yet
		// created is not counted.
		supprimerAncienneSauvegarde(repFichierSave.getAbsolutePath()); // suppression des anciennes sauvegarde
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		File fichierSave = new File(repFichierSave.getAbsolutePath()+File.separator+sdf.format(now)+"_"+fichierSipNom.replaceAll("\\.txt$", ".gz"));
		osSipSave = new GZIPOutputStream(new FileOutputStream(fichierSave,true));
		bosSave = new BufferedOutputStream(osSipSave);
		bosSave.write(receivePacket.getData(), 0,receivePacket.getLength());
		bosSave.close();
		osSipSave.close();
	}
	
	/**
	 * Sauvegarde le flux en affichant le temps de sauvegarde tous les 10 paquets.
	 * @param receivePacket
	 * @param nbTic
	 * @throws IOException
	 */
	private void sauvegarderFluxAvecChono(DatagramPacket receivePacket,int nbTic) throws IOException{
		Chrono c=null;
		// True for nbTic 0, 10, 20 and so on, so only those calls are timed; c is non-null exactly
		// when the second test also holds.
		if((nbTic%10)==0){
			c = new Chrono();
			c.start();
		}
		sauvegarderFlux(receivePacket);
		if((nbTic%10)==0){
			if(c!=null){
				System.out.println("Chrono temps sauvegarde :"+c.getElapsedTimeHoursMinutesSecondsString());
			}else{
				System.err.println("Chrono null !!!");
			}
		}	
	}

	public void run(){

		System.out.println("RUN UDP SERVER (port="+port+"):"+fichierSipNom);

		if(!connexionTentative()){
			Logger.createJournalErreur("LOG_2032##"+msgHeaderServeurHTML,"MSG_ID_TELECOLLECTE");
			System.err.println("Impossible de d\ufffdmarrer le serveur UDP sur le port "+port);
			return;
		}
		
		byte[] receiveData = new byte[BUFFER_DATA];
		
		try {
			// A failure is only logged; ecrireFluxSip tries to open the file again on the first
			// packet.
			ouvrireFluxSip();

		} catch (Exception e) {
			Logger.createJournalErreur("LOG_2033##"+msgHeaderServeurHTML+"@@"+e.getMessage(),"MSG_ID_TELECOLLECTE",e);
			e.printStackTrace();	
		} 
		
		try{
			String lastData = null;
			String data = null;
			// Status is rechecked at least every SO_TIMEOUT milliseconds, since receive throws
			// when no packet arrives in time.
			while(AppSip.instance.getStatus()==AppSip.Status.START){

				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

				try {

					serverSocket.receive(receivePacket);

					data = new String( receivePacket.getData(), 0, receivePacket.getLength() );

					// Only a payload identical to the one just before is skipped; e.g. A, A, B, A
					// writes A, B, A.
					if((data!=null)&&(!data.equals(lastData))){

						lastData=data;
						
						nbTic++;
						
						ecrireFluxSip(receivePacket);
						sauvegarderFlux(receivePacket);
						// After ten distinct payloads the counter restarts and a hand-over is
						// tried; it does nothing while the collector still holds an earlier file.
						if((nbTic%10)==0){	
							nbTic=0;
							deplacerFichierSipVersCollecteur();
						}
					}
				} catch (SocketTimeoutException e) {
					try {
						deplacerFichierSipVersCollecteur();
					} catch (IOException e1) {
						Logger.createJournalErreur("LOG_2033##"+msgHeaderServeurHTML+"@@"+e1.getMessage(),"MSG_ID_TELECOLLECTE",e1);
						e1.printStackTrace();
						return;
					}			
				} catch (IOException e) {
					e.printStackTrace();
					Logger.createJournalErreur("LOG_2033##"+msgHeaderServeurHTML+"@@"+e.getMessage(),"MSG_ID_TELECOLLECTE",e);
					return;
				} 
			}
		}finally{
			// Runs on a normal stop, on a return, and on a runtime exception, so the current file
			// is always flushed and the port is freed for the next server.
			try {
				fermerFlux(osSip);
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket.close();
		}
	}

	/**
	 * Hands over only when the collector holds none of the three names and the working file is
	 * non-empty; otherwise data keeps accumulating for a later check.
	 */
	private void deplacerFichierSipVersCollecteur() throws IOException{
		if((!ficCol.exists()) && (!ficColTmp.exists()) && (!ficColGz.exists())){
			if(ficTel.length()==0L){
				return;	
			}
			boolean estDeplace=false;
			// Closed before renaming so the written bytes are on disk and the file is not held
			// open during the move.
			fermerFlux(osSip);
			estDeplace = ficTel.renameTo(ficCol);
			if(estDeplace){
				Logger.createJournalTransPabx("LOG_2034##"+msgHeaderServeurHTML+"@@"
						+ficTel.getAbsolutePath()+"@@"+ficCol.getAbsolutePath(),"MSG_ID_TELECOLLECTE");
				System.out.println("Le fichier ["+ficTel.getAbsolutePath()
						+"] a bien \u00e9t\u00e9 d\u00e9plac\u00e9 vers ["+ficCol.getAbsolutePath()+"]");
			}else{
				Logger.createJournalTransPabx("LOG_2034##"+msgHeaderServeurHTML+"@@"
						+ficTel.getAbsolutePath()+"@@"+ficCol.getAbsolutePath(),"MSG_ID_TELECOLLECTE");
				System.err.println("Le fichier ["+ficTel.getAbsolutePath()
						+"] n'a pas pu \u00e9tre d\u00e9plac\u00e9 vers ["+ficCol.getAbsolutePath()+"]!");
			}
			// Reopened in append mode whether or not the rename worked: a new empty file after a
			// move, the same file after a failed one.
			ouvrireFluxSip();
		}
	}

	private void supprimerAncienneSauvegarde(String repFichierSave){
		
		int maxJourSave=AppSip.instance.getConf().getNbJoursASauver();
		
    	// Drops any three-character extension, e.g. sip-3-7.txt becomes sip-3-7.
    	String fichierSip=fichierSipNom.replaceAll("\\..{3}$","");
    	
    	Pattern pat = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_"+fichierSip+"\\.gz");
    	
		File repSave= new File(repFichierSave);
		            
         File[] files = repSave.listFiles(new FilenameFilter(){
        		 public boolean accept(File dir,String name){
        			 return pat.matcher(name).matches();
        		 }
         });

            // lister les fichiers par ordre alphabetique 
           Arrays.sort(files,new Comparator<File>(){
                   public int compare(File o1, File o2){
                           return o1.getName().compareTo(o2.getName()); 
                     }
           });
           
           // supp les plus anciens files si le nombre est sup au seuil autorise
          if(files.length>maxJourSave){
                   int diff = files.length-maxJourSave;
                   for(int i=0;i<diff;i++){
                           if(!files[i].delete()){
                        	   Logger.createJournalAvertissement("LOG_2035##"+msgHeaderServeurHTML+"@@"+files[i].getAbsolutePath()+"@@"+maxJourSave,
                        			   "MSG_ID_TELECOLLECTE");
                           }
                   }
           }
	}

	private void compresserLesAnciennesSauvegardes(){

	}

	/**
	 * Append mode keeps bytes already in the working file, e.g. after a failed hand-over; the file
	 * is created if absent.
	 */
	private void ouvrireFluxSip() throws FileNotFoundException{	
		osSip= new FileOutputStream(ficTel,true);
	}


	private void fermerFlux(OutputStream os) throws IOException{
		if(os!=null){
			os.flush();
			os.close();
		}
		os=null;
	}

	/**
	 * Stops at the first successful bind, after getEssai attempts, or once the application leaves
	 * START; attempts follow one another without a pause, and a count of 0 returns false.
	 */
	private boolean connexionTentative(){
		int essaieMax=protocolesip.getEssai();
		boolean ok=false;
		for(int essaie=0;(essaie<essaieMax)&&(!ok)&&(AppSip.instance.getStatus()==AppSip.Status.START);essaie++) {
			ok=this.connexion();
		}	
		return ok;
	}


	/**
	 * Each attempt opens a new socket with the same buffer and timeout settings as the port
	 * constructor; failures go to the PABX journal.
	 */
	private boolean connexion(){
		System.out.println("");
		try {
			serverSocket = new DatagramSocket(port);
			serverSocket.setReceiveBufferSize(BUFFER_RECEIVE);
			serverSocket.setSoTimeout(SO_TIMEOUT);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			Logger.createJournalTransPabx(msgHeaderServeurHTML+e.getMessage(), "MSG_ID_TELECOLLECTE", e);
		}
		return false;
	}

	private void pause(long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
