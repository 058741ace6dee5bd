/*
 * Receives UDP datagrams on a single socket and appends each payload that differs from the
 * previous one to a working file. run binds through connexion, which reuses a socket already
 * opened by the port constructor, then loops while the application status is START. On every tenth
 * distinct payload it tries a hand-over of the file to the collector directory. Receive timeouts
 * do nothing, so with no traffic nothing is handed over. sauvegarder copies the whole working file
 * into a dated backup and then prunes old backups through supprimerAncienneSauvegarde.
 */
package com.torvavel.sipservice.telecollecteur.protocole;

import com.torvavel.sipservice.AppSip;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Protocolesip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Serveur UDP.
 */
public class UDPServerOld implements Runnable {

	private int port=777;

	/**
	 * Never reset, so the hand-over test holds on the 10th, 20th, 30th and later distinct
	 * payloads.
	 */
	private int nbTic=0;

	private final int BUFFER_DATA = 2048;

	/**
	 * Equal to 100 times BUFFER_DATA, requested as the socket's receive buffer.
	 */
	private final int BUFFER_RECEIVE = 204800;

	private final int SO_TIMEOUT = 10000; //10sec 

	private String fichierSipNom = null;

	private DatagramSocket serverSocket = null;

	private Parsip parsip=null;

	private Protocolesip protocolesip=null;

	private String repTel = null;

	private String repCol = null;

	private String repTelSave = null;

	private OutputStream osSip = null;

	private GZIPOutputStream osSipSave = null;


	/**
	 * Dry run of the backup pruning against a fixed local folder: with maxJourSave at 0, every
	 * matching file is printed as to be deleted and none is deleted.
	 */
	public static void main(String[] args){
		String fichierSip="sip-0-1.txt";
        Pattern pat = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_"+fichierSip);


		File repSave= new File("C:\\usr\\local\\vtp-manager\\sip\\telecollecte\\sauvegarde\\");
		            
         File[] files = repSave.listFiles(new FilenameFilter(){
            public boolean accept(File dir,String name){
            	Pattern pat = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_sip-0-1.txt");
                return pat.matcher(name).matches();
            }
         });

            // lister les fichiers par ordre alphabetique 
           Arrays.sort(files,new Comparator<File>(){
                   public int compare(File o1, File o2){
                           return o1.getName().compareTo(o2.getName()); 
                     }
           });
           
           int  maxJourSave=0;
           // supp les plus anciens files si le nombre est sup au seuil autorise
          if(files.length>maxJourSave){
                   int diff = files.length-maxJourSave;
                   for(int i=0;i<diff;i++){
                	   System.out.println(files[i]+" a supp.");
                   }
           }
        
		for (File file : files) {
			System.out.println(file.getName());
		}
	}
	
	public UDPServerOld(int port) throws SocketException {
		this.port=port;
		serverSocket = new DatagramSocket(port);
		serverSocket.setReceiveBufferSize(BUFFER_RECEIVE);
		serverSocket.setSoTimeout(SO_TIMEOUT);
	}

	/**
	 * The counter in the file name comes from the Protocolesip entry, and no socket is bound here.
	 */
	public UDPServerOld(Parsip parsip){
		// recuperation parametre
		this.parsip=parsip;
		protocolesip=parsip.getProtocolesip();
		this.port=protocolesip.getLocalport();
		String msgId=parsip.getSourceacq().getSourceacq()+"";
		int pid=protocolesip.getCompteur();
		fichierSipNom="sip-"+msgId+"-"+pid+".txt";
		repTel=AppSip.instance.getRepTel();
		repCol=AppSip.instance.getRepCol();
		repTelSave = AppSip.instance.getRepTelSave();
	}

	public UDPServerOld(int port,String fichierSipNomIn) throws SocketException{
		this(port);
		this.fichierSipNom=fichierSipNomIn;
	}

	/**
	 * Opens the stream only when osSip is null, that is at the first packet and after each
	 * hand-over that passed its checks.
	 */
	private void ecrireFluxSip(DatagramPacket receivePacket) throws IOException{
		if(osSip==null){
			osSip=ouvrireFluxSip();
		}
		osSip.write(receivePacket.getData(), 0,receivePacket.getLength());
	}

	public void run(){
		System.out.println("RUN UDP SERVER :"+fichierSipNom);
		if(!connexion()){
			System.err.println("Impossible de d\ufffdmarrer le serveur udp sur le port "+port);
			return;
		}
		byte[] receiveData = new byte[BUFFER_DATA];
		try{
			String lastData = null;
			String data = null;
			// The status test is reached at least every 10 seconds because receive times out.
			while(AppSip.instance.getStatus()==AppSip.Status.START){
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				try {
					serverSocket.receive(receivePacket);
					data = new String( receivePacket.getData(), 0, receivePacket.getLength() );
					// Consecutive duplicates are dropped by comparing the decoded text with the
					// previous payload.
					if((data!=null)&&(!data.equals(lastData))){
						lastData=data;
						nbTic++;
						ecrireFluxSip(receivePacket);
						if((nbTic%10)==0){
							deplacerFichierSipVersCollecteur();
						}
					}
				} catch (SocketTimeoutException e) {
					// aucun paquet recu, on continue l'ecoute
				} catch (IOException e) {
					// An I/O error from receive or the file write ends the thread; the finally
					// block still closes the stream and the socket.
					e.printStackTrace();
					return;
				} 
			}
		}finally{
			try {
				fermerFlux(osSip);
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket.close();
		}
	}

	/**
	 * Same hand-over rule as UDPServer, without a .gz check on the collector side. The write
	 * stream is closed before the rename; the next packet opens a new file.
	 */
	private void deplacerFichierSipVersCollecteur() throws IOException{
		File ficTel = new File(repTel+File.separator+fichierSipNom);
		File ficCol = new File(repCol+File.separator+fichierSipNom);
		File ficColTmp = new File(repCol+File.separator+fichierSipNom.replace(".txt", ".tmp"));
		File ficColGz = new File(repCol+File.separator+fichierSipNom.replace(".txt", ".gz"));
		if((!ficCol.exists()) && (!ficColTmp.exists()) && (!ficColGz.exists())){
			if(ficTel.length()==0L){
				return;
			}
			fermerFlux(osSip);
			// Cleared even if the rename then fails, so the next write reopens the same name in
			// append mode.
			osSip=null;
			boolean estDeplace = ficTel.renameTo(ficCol);
			if(estDeplace){
				System.out.println("Le fichier ["+ficTel.getAbsolutePath()+"] a bien \ufffdt\ufffd d\ufffdplac\ufffd vers ["+ficCol.getAbsolutePath()+"]!");
			}else{
				System.err.println("Le fichier ["+ficTel.getAbsolutePath()+"] n'a pas pu \ufffdtre d\ufffdplac\ufffd vers ["+ficCol.getAbsolutePath()+"]!");
			}
		}
	}

	/**
	 * Keeps at most the configured number of dated backups of this source, matching both .txt and
	 * .zip names; e.g. a limit of 2 and files for three days deletes the earliest, and delete
	 * results are ignored.
	 */
	private void supprimerAncienneSauvegarde(){
		int maxJourSave=AppSip.instance.getConf().getNbJoursASauver();

    	// Removes a three-character extension, e.g. sip-3-7.txt gives sip-3-7.
    	String fichierSip=fichierSipNom.replaceAll("\\..{3}$","");
    
    	Pattern pat = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}_"+fichierSip+"\\.(txt|zip)");
    	
		File repSave= new File(repTelSave);
		            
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
                           files[i].delete();
                   }
           }
		
	}

	/**
	 * Skipped when the number of days to keep is 0; otherwise the whole working file from offset 0
	 * is appended to today's copy, so content copied twice is stored twice.
	 */
	private void sauvegarder(){
		if(AppSip.instance.getConf().getNbJoursASauver()==0){
			return ;
		}

		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		File fichierSave = new File(repTelSave+File.separator+sdf.format(now)+"_"+fichierSipNom);

		if(!fichierSave.exists()){
			compresserLesAnciennesSauvegardes();
		}

		FileChannel in = null;
		FileChannel out = null;
		try {         
			in = new FileInputStream(repTel+File.separator+fichierSipNom).getChannel();
			// Append mode keeps earlier copies from the same day in the dated file.
			out = new FileOutputStream(fichierSave,true).getChannel();    
			in.transferTo(0, in.size(), out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {	
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		} 

		supprimerAncienneSauvegarde();

	}	

	private void compresserLesAnciennesSauvegardes(){

	}

	private OutputStream ouvrireFluxSip() throws FileNotFoundException{	
		return new FileOutputStream(repTel+File.separator+fichierSipNom,true);
	}


	/**
	 * Flushes and closes but cannot change the caller's field, so callers reset osSip themselves.
	 */
	private void fermerFlux(OutputStream os) throws IOException{
		if(os!=null){
			os.flush();
			os.close();
		}
	}

	/**
	 * Returns true only when the file was renamed; the free-slot check covers the .txt and .tmp
	 * names only.
	 */
	private boolean deplacerFichier() {
		File ficTel = new File(repTel+File.separator+fichierSipNom);
		File ficCol = new File(repCol+File.separator+fichierSipNom);
		File ficColTmp = new File(repCol+File.separator+fichierSipNom.replace(".txt", ".tmp"));
		if((!ficCol.exists()) && (!ficColTmp.exists())){
			if(ficTel.length()==0L){
				return false;
			}
			boolean estDeplace = ficTel.renameTo(ficCol);
			if(estDeplace){
				System.out.println("Le fichier ["+ficTel.getAbsolutePath()+"] a bien \ufffdt\ufffd d\ufffdplac\ufffd vers ["+ficCol.getAbsolutePath()+"]!");
				return true;
			}else{
				System.err.println("Le fichier ["+ficTel.getAbsolutePath()+"] n'a pas pu \ufffdtre d\ufffdplac\ufffd vers ["+ficCol.getAbsolutePath()+"]!");
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns false only if binding or setting an option throws; the options are reapplied even to
	 * a socket that is already bound.
	 */
	private boolean connexion(){
		try {
			// The port constructor has already bound the socket.
			if(serverSocket==null || serverSocket.isClosed()){
				serverSocket = new DatagramSocket(port);
			}
			serverSocket.setReceiveBufferSize(BUFFER_RECEIVE);
			serverSocket.setSoTimeout(SO_TIMEOUT);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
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
