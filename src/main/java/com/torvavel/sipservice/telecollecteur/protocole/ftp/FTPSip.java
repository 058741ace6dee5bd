/*
 * Polls an FTP server for call-record files, turns their TLV records into rtpxr lines and hands
 * the result to a collect directory. run loops while the application is started, or runs once when
 * AppSip.instance is null. Each cycle connects, lists and filters files against the last-processed
 * state held in protocolesip, downloads them concatenated into ficTel, disconnects, parses ficTel
 * into tickets appended to ficTelRtpxr, deletes ficTel and moves ficTelRtpxr to ficCol. The last
 * file date, the names seen at that date and the last CSEQ are merged after each file or ticket,
 * so the next cycle resumes from them.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp;

import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampAlcatel;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampTLV;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampsAlactel;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.AlcatelLog;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.AlcatelTicketBrut;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.AlcatelTicketBrutList;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.AlcatelToRtpxr;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.Cseq;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Protocolesip;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.service.IPargenService;
import com.torvavel.vtp.metier.service.IProtocolesipService;
import com.torvavel.vtp.metier.util.FileUtil;
import com.torvavel.vtp.metier.util.JournalUtil;
import com.torvavel.vtp.metier.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPSip implements Runnable {
	
	/**
	 * Static, so these counters add up over every FTPSip instance; they only move when
	 * AlcatelLog.LOG_RTPXR_RESULAT is set.
	 */
	public static Long CPT_TICKET = 0L;
	public static Long CPT_TICKET_PERDU = 0L;
	
	private static boolean LOG_DEBUG = false;
	
	/**
	 * Replaced in the constructor by a Cseq seeded from the persisted last value, and handed to
	 * every AlcatelToRtpxr this instance builds.
	 */
	private Cseq								CSEQ = new Cseq(0L);
	private IProtocolesipService 	protocolesipService = (IProtocolesipService)  SpringContextManager.getBean("protocolesipService");
	private IPargenService 					pargenService = (IPargenService) SpringContextManager.getBean("pargenService");
	
	private Parsip 				parsip;
	private Protocolesip 	protocolesip;
	private FTPClient 		ftpClient = null;
	/**
	 * Remote working directory, set by each successful connexion and read by the listing and the
	 * last-file filter.
	 */
	private String repWork;
	
	private String 				repTel = null, repCol = null, repTelSave = null;
	private OutputStream 				osSip = null;
	private GZIPOutputStream 		osSipSave = null;
	private BufferedOutputStream 	bosSave = null;
	private String 			fichierSipNom = null;
	private File 				ficTel = null, ficCol = null
														, ficColTmp = null, ficColGz = null
														, ficTelRtpxr = null;
	/**
	 * Template filled once in the constructor with the label, counter and URL, then prefixed to
	 * every journal message.
	 */
	private String msgHeaderServeurHTML = "Client FTP : %1$s (Id %2$s, url %3$s)<br/>";
	/**
	 * Kept for the life of the instance, so tickets and counters carry over from one polling cycle
	 * to the next.
	 */
	private AlcatelTicketBrutList lastTickets = new AlcatelTicketBrutList();
	
	/**
	 * Private so that no instance exists without a Parsip, from which every field below is
	 * derived.
	 */
	private FTPSip(){}
	
	public FTPSip(Parsip parsip) {
		this.parsip = parsip;
		this.protocolesip = parsip.getProtocolesip();
		long lastcseq = protocolesip.getLastcseq();
		this.CSEQ = new Cseq(lastcseq);
		int sourceacq = parsip.getSourceacq().getSourceacq();
		int  pid = parsip.getCompteur();

		// For example sourceacq 3 and counter 12 give sip-3-12.txt, and the lines below derive
		// sip-3-12.tmp, .gz and .rtpxr from it.
		fichierSipNom = "sip-"+sourceacq+"-"+pid+".txt";
		if (AppSip.instance != null) {
			repTel = AppSip.instance.getRepTel();
			repCol = AppSip.instance.getRepCol();
			repTelSave = AppSip.instance.getRepTelSave();
		} else {
			// Fallback directories used when the class runs without a started application, as
			// main-style one-shot runs do.
			repTel = "C:\\usr\\local\\vtp-manager\\sip\\telecollecte";
			repCol = "C:\\usr\\local\\vtp-manager\\sip\\collecte";
			repTelSave = "C:\\usr\\local\\vtp-manager\\sip\\telecollecte\\sauvegarde";
		}
		
		ficTel = new File(repTel+File.separator+fichierSipNom);
		ficCol=new File(repCol+File.separator+fichierSipNom);		
		ficColTmp = new File(repCol+File.separator+fichierSipNom.replace(".txt",".tmp"));
		ficColGz = new File(repCol+File.separator+fichierSipNom.replace(".txt",".gz"));
		ficTelRtpxr = new File(repTel+File.separator+fichierSipNom.replace(".txt",".rtpxr"));
				
		msgHeaderServeurHTML = String.format(msgHeaderServeurHTML,parsip.getLibelle(), parsip.getCompteur(), protocolesip.getUrl());
	}
	
	@Override
	public void run() {
		
		System.out.println("RUN FTP CLIENT ");
		// Moves an rtpxr file left by an earlier run before any new data is appended to it.
		deplacerFichierSipVersCollecteur();
		// With no application instance the condition holds, and the break below limits the run to
		// one cycle.
		while(AppSip.instance == null || AppSip.instance.getStatus() == AppSip.Status.START) {
			if (connexionTentative()) {
				List<Fichier> fichiers = getListeFichiersFiltrerParDebutFichier();
				fichiers = trierParDateEtNom(fichiers);
				fichiers = filtrerFichiers(fichiers);

				System.out.println("\n\n--- FICHIERS A TELECHARGER ---");
				if (fichiers != null && fichiers.size() > 0) {
					List<Fichier> lst3DernierFichiers = null;
					// The list is sorted oldest first, so this keeps the three newest: with 5
					// files, indices 2 to 4.
					if (fichiers.size() > 3) {
						lst3DernierFichiers = fichiers.subList(fichiers.size() - 3, fichiers.size());
					} else {
						lst3DernierFichiers = fichiers;
					}
					StringBuilder sbLst3DernierFichiers = new StringBuilder();
					for (Fichier fichier : lst3DernierFichiers) {
						sbLst3DernierFichiers.append(fichier.getName()).append(" - ").append(fichier.getDateFormater()).append("<br/>");
					}
					Logger.createJournalTransparencePbx(JournalUtil.getInfo("INFO_TELECOL_DERN_FIC",msgHeaderServeurHTML,fichiers.size(),sbLst3DernierFichiers),"MSG_ID_TELECOLLECTE");
				} else {
					Logger.createJournalTransparencePbx(JournalUtil.getInfo("LOG_183",msgHeaderServeurHTML),"MSG_ID_TELECOLLECTE");
				}
				
				if (LOG_DEBUG) {
					System.out.println(fichiers.size()+" fichier(s) à télécharger");
					for (Fichier fichier : fichiers) {
						System.out.println("Fichier = "+fichier.getName()+" "+fichier.getDateFormater());
					}
				}
				// Order matters: the download must finish and the connection close before ficTel
				// is parsed, deleted and its rtpxr output moved.
				telechargerFichiers(fichiers);
				deconnexionFtp();
				traiterDonneeAlcatel(ficTel.getAbsolutePath(), false);
				ficTel.delete();
				deplacerFichierSipVersCollecteur();
			}
			
			if (AlcatelLog.LOG_RTPXR_RESULAT) {
				System.out.println("******++++ TICKET = "+CPT_TICKET);
				System.out.println("******++++ TICKET PERDU= "+CPT_TICKET_PERDU);
			}
			if (AlcatelLog.LOG_JONCTION_RESULTAT) {
				System.out.println("=== TICKET ="+lastTickets.TIC_NUMBER );
				System.out.println("=== TICKET TONALITE DE RAPPEL ="+lastTickets.TIC_TONALITE_DE_RAPPEL);
				System.out.println("=== TICKET TONALITE DE RAPPEL ? SUPERIEUR A 10 SECONDES ="+lastTickets.TIC_TONALITE_DE_RAPPEL_SUP_10_SEC);
				System.out.println("=== TICKET DIRECTION APPEL OK ="+lastTickets.TIC_DIRECTION_APPEL_OK);
				System.out.println("=== TICKET ERREUR ="+lastTickets.TIC_ERROR);
			}
			
			//Si l'application vtp-manager n'est pas démarrée, 
			//inutile d'effectuer une PAUSE, exécuter qu'une seule fois la tâche
			
			if (AppSip.instance == null) {
				break;
			} else {
				// Frequency is in minutes: 5 gives 5 × 60 × 1000 = 300000 ms.
				pause(protocolesip.getFrequence() * 60L * 1000L);
			}
		}
		
		// Reached when the status leaves START or after a one-shot run; closes the session and
		// flushes the pending rtpxr output.
		deconnexionFtp();
		ficTel.delete();
		deplacerFichierSipVersCollecteur();
	}

	/**
	 * Prints whether the pattern finds a match in the sample text, then shows that finally runs
	 * even when the catch continues to the next iteration.
	 */
	public static void main(String[] args) throws IOException {
	    Pattern pat = Pattern.compile("IP.*\\.DAT");
	    System.out.println(pat.matcher("IPAAAA").find());
	   
		String[] tests = new String[]{"a","b","c"};
		for (String test : tests) {
			try {
				System.out.println("test="+test);
				// True for "b" only because identical string literals share one interned object.
				if (test == "b") {
					throw new Exception("oups !!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			} finally {
				System.out.println("Finally ou pas ? test="+test);
				// traitement tout le temps éxécuter
			}
			System.out.println("fin boucle test="+test);
		}
		
	}
	

	/**
	 * Reads the whole file into memory, optionally through a Unix compress decoder, then cuts it
	 * into TLV records grouped into tickets that are written to ficTelRtpxr.
	 */
	public void traiterDonneeAlcatel(String fichier, boolean zip) {
		if(LOG_DEBUG) {
			System.out.println("*** Traitement du fichier " + fichier);
			System.out.println("Fichier ="+fichier);
		}
		BufferedWriter bwRtpxr = null;
		InputStream is = null;
		// The empty check is made on ficTel, the file run passes in; an empty download leaves the
		// rtpxr file untouched.
		if (ficTel != null && ficTel.length() == 0) {
			System.out.println("Taille du fichier de télécollecte à 0 !! Inutile de traiter le fichier");
			return;
		}
		try {
			// Append mode, so lines accumulate across cycles until
			// deplacerFichierSipVersCollecteur moves the file away.
			bwRtpxr = new BufferedWriter(new FileWriter(ficTelRtpxr, true));

			is = Files.newInputStream(Paths.get(fichier));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (zip)
			{
				is = new ZCompressorInputStream(new BufferedInputStream(is));
			}
			byte[] buffer = new byte[1024];
			int n = 0, limit = 0;
			while (-1 != (n = is.read(buffer))) {
				baos.write(buffer, 0, n);
			}
			baos.close();
			is.close();
			// The bytes are copied into a ByteBuffer starting at position 0, so each ChampTLV
			// reads from the current position.
			ByteBuffer bf = ByteBuffer.allocate(baos.size());
			bf.put(baos.toByteArray(), 0, baos.size());
			bf.position(0);

			boolean boucler = true, nouveauTicket=true;
			ChampsAlactel champs = null;
			// The loop ends only when the position reaches the limit, so each ChampTLV must
			// consume bytes; a record cut short surfaces as the BufferUnderflowException caught
			// below.
			while (boucler) {
				ChampTLV tlv = new ChampTLV(bf);
				// A type 1 record closes the current ticket and opens a new one: records 1, 5, 7,
				// 1, 5 give a ticket with 5 and 7, flushed at the second 1, and a ticket with 5,
				// flushed after the loop.
				if (tlv.getType() == ChampAlcatel.CHAMP_1_END_OF_COMM) {
					nouveauTicket=true;
					if (champs!=null){
						ajouterTicketAlcatel(bwRtpxr, champs);
					}
					champs = new ChampsAlactel();
				} else {
					nouveauTicket=false;
				}

				// Records read before the first type 1 belong to no ticket and are skipped; the
				// reading still stops at the end of the buffer.
				if (champs == null) {
					System.err.println("Ticket incomplet !!!");
					boucler = bf.position() < bf.limit();
					continue;
				}

				// Types that the ChampsAlactel holder does not return are dropped silently.
				ChampAlcatel champ = champs.get(tlv.getType());
				if (champ != null)
					champ.setChampTLV(tlv);
				if (bf.position() >= bf.limit())
					boucler = false;
			}
			// Flushes the last ticket, which has no closing type 1 record, then writes whatever
			// addAllTicketsToValidTickets places in the valid list.
			if (champs != null) {
				ajouterTicketAlcatel(bwRtpxr, champs);
				lastTickets.addAllTicketsToValidTickets();
				ajouterTicketDansFichierRtpxr(bwRtpxr, lastTickets.getValidTickets());
			}
		} catch (IOException | BufferUnderflowException e) {
			e.printStackTrace();
			Logger.createJournalErreur(JournalUtil.getInfo("LOG_159"),"MSG_ID_TELECOLLECTE",e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (bwRtpxr != null) {
				try {
					bwRtpxr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Converts one ticket with the shared CSEQ and persists the new last CSEQ at once, so the
	 * constructor of a later instance resumes numbering from it.
	 */
	private void ajouterTicketAlcatel(BufferedWriter bwRtpxr, ChampsAlactel champs) throws IOException {
		AlcatelToRtpxr rtpxr = new AlcatelToRtpxr(champs, CSEQ);
		AlcatelTicketBrut atb = new AlcatelTicketBrut(rtpxr);
		lastTickets.add(atb);
		
		//Remettre a jour le last cseq dans la table parsip
		if (protocolesip != null) {
			protocolesip.setLastcseq(CSEQ.getLastCseq());
			protocolesipService.mergeProtocolesip(protocolesip);
		}
		ajouterTicketDansFichierRtpxr(bwRtpxr, lastTickets.getValidTickets());
	}
	
	/**
	 * Ajouter les tickets valides dans le fichier RTPXR
	 * @param bwRtpxr
	 * @param validTickets
	 * @throws IOException
	 */
	private void ajouterTicketDansFichierRtpxr(BufferedWriter bwRtpxr, List<AlcatelTicketBrut> validTickets) throws IOException {
		// Each ticket is converted on its own, so one failure only loses that ticket.
		if (validTickets.size() > 0) {
			for (AlcatelTicketBrut validTicket : validTickets) {
				try {
					if (AlcatelLog.LOG_RTPXR_RESULAT) {
						CPT_TICKET++;
					}
					bwRtpxr.write(validTicket.getAlcatelToRtpxr().convertToRtpxrString());
				} catch (TorvavelException e) {
					if (AlcatelLog.LOG_RTPXR_RESULAT) {
						CPT_TICKET_PERDU++;
					}
					//Erreur déjà ajouté dans le JournalPbx
				} catch (Exception e) {
					if (AlcatelLog.LOG_RTPXR_RESULAT) {
						CPT_TICKET_PERDU++;
					}
					e.printStackTrace();
					Logger.createJournalErreur(JournalUtil.getInfo("LOG_173",e.getMessage(),""),"MSG_ID_TELECOLLECTE",e);
				}
			}
			// Clears the list that was passed in, so the next call does not write the same tickets
			// again.
			validTickets.clear();
		}
	}
	
	/**
	 * Downloads each file in order into one ficTel and records each transferred file in
	 * protocolesip as soon as it completes.
	 */
	private void telechargerFichiers(List<Fichier> fichiers) {
		FileOutputStream os = null;
		InputStream is = null;
		byte[] buffer = new byte[1024];
		String dernierfichiers = protocolesip.getDernierfichiers();
		Long dateDernierFichier = null;
		if (protocolesip.getDernierfichiertraitedate() != null) {
			dateDernierFichier = protocolesip.getDernierfichiertraitedate().getTime();
		}
		try {
			// Not in append mode: each cycle starts ficTel empty.
			os = new FileOutputStream(ficTel);
			for (Fichier fichier : fichiers) {
				fichier.getDate();
				if (AlcatelLog.LOG_FTP_FILE_DOWNLOAD) {
					System.out.println("FTP SIP DONWLOAD="+fichier.getAbsolutePath());
				}
				// Offset where this file's bytes start, so a failed transfer can be cut back to
				// it.
				long debut = os.getChannel().position();
				try {
					is = ftpClient.retrieveFileStream(fichier.getAbsolutePath());
					is = FileUtil.decompresser(is, protocolesip.getCompressiontype());
					for (int totalByte; (totalByte=is.read(buffer)) != -1; ) {
						os.write(buffer,0,totalByte);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,fichier.getAbsolutePath()), "MSG_ID_TELECOLLECTE", e);
					// A failed file skips completePendingCommand and the state update, so it is
					// not recorded as processed; its bytes are dropped as below.
					os.getChannel().truncate(debut);
					continue;
				} finally {
					if (is != null) {
						is.close(); //-----==== Obligatoire !!!!!!!!!!!! (voir FTPClient doc)
					}
				}
				
				// The data stream has already been closed in the finally above, which the library
				// requires before this call.
				if (!ftpClient.completePendingCommand()) {
					// A transfer the server reports as failed is not recorded as processed either,
					// and its bytes are dropped, so the next cycle downloads the whole file again.
					System.err.println("telechargerFichiers : completePendingCommand");
					Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,"FTP completePendingCommand"), "MSG_ID_TELECOLLECTE");
					os.getChannel().truncate(debut);
					continue;
				}
				//Gestion du dernier fichier récupéré
				if (dateDernierFichier != null && fichier.getLastModified() == dateDernierFichier) {
					//nothing do
				} else {
					dernierfichiers = "";
					dateDernierFichier = fichier.getLastModified();
				}
				// Names are kept only for files sharing the newest date: a file with a new date
				// resets the list. The separator is a backslash followed by n, not a newline.
				dernierfichiers = dernierfichiers + fichier.getName()+"\\n";
				
				protocolesip.setDernierfichiers(dernierfichiers);
				protocolesip.setDernierfichiertraite(fichier.getName());
				protocolesip.setDernierfichiertraitedate(new Timestamp(dateDernierFichier));
				
				// Persisted after each file, so an interruption loses at most the file in
				// progress.
				protocolesipService.mergeProtocolesip(protocolesip);

				// Stops between files when the application is stopping; the files left over are
				// picked up by a later cycle.
				if (AppSip.instance != null && AppSip.instance.getStatus()!= AppSip.Status.START) {
					break; //Arrêt de la collecte
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,e.getMessage()), "MSG_ID_TELECOLLECTE", e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Keeps files newer than the last processed date, plus files with exactly that date whose name
	 * is not in the stored list, then applies the per-cycle limit.
	 */
	private List<Fichier> filtrerFichiers(List<Fichier> fichiers) {
		System.out.println("*** FILTRER FICHIER ***");
		String dernierFichierTraite = protocolesip.getDernierfichiertraite();
		List<Fichier> fichiersATelecharger = new ArrayList<Fichier>();
		List<String> dernierfichiers = null;
		if (protocolesip.getDernierfichiers() != null) {
			dernierfichiers = protocolesip.getDernierFichiersAsList();
		}
		if ((dernierfichiers != null && dernierfichiers.size() > 0) ||
				protocolesip.getDernierfichiertraitedate() != null) {
			Fichier dernierFichier = new Fichier(dernierFichierTraite,repWork,protocolesip.getDernierfichiertraitedate().getTime());
			
			System.out.println("+++ DERNIER FICHIER INFO");
			System.out.println("dernierFichier.getName()="+dernierFichier.getName());
			System.out.println("dernierFichier.getAbsolutePath()="+dernierFichier.getAbsolutePath());
			System.out.println("dernierFichier.getDateFormater()="+dernierFichier.getDateFormater());			
			System.out.println("++++++++++++++++++++++++++++\n");
			
			// With a stored date T and names a and b: c at T is kept, a at T is skipped, d at T+1
			// is kept.
			for (Fichier fichier : fichiers) {
				if ((fichier.getLastModified() == dernierFichier.getLastModified() 
						&& dernierfichiers != null
						&& !dernierfichiers.contains(fichier.getName())) 
					|| fichier.getLastModified() > dernierFichier.getLastModified()) {
						fichiersATelecharger.add(fichier);
				}
			}
		} else {
			fichiersATelecharger = fichiers;
		}
		
		// Zero or less means no limit; otherwise the oldest files are kept, e.g. limit 2 of 5
		// downloads the two oldest this cycle.
		int limiteFichier = protocolesip.getLimitefichier();
		if (limiteFichier > 0 && fichiersATelecharger != null && fichiersATelecharger.size() > 0) {
			if (fichiersATelecharger.size() > limiteFichier) {
				fichiersATelecharger = fichiersATelecharger.subList(0, limiteFichier);
			}
		}
		
		return fichiersATelecharger;
	}
	
	/**
	 * Oldest first, ties broken by path, so downloads run in date order and the last file recorded
	 * carries the newest date.
	 */
	private List<Fichier> trierParDateEtNom(List<Fichier> fichiers) {
		Collections.sort(fichiers, new Comparator<Fichier>(){

			@Override
			public int compare(Fichier f1, Fichier f2) {
				Long l1 = new Long(f1.getLastModified());
				Long l2 = new Long(f2.getLastModified());
				int comp = l1.compareTo(l2);
				if (comp == 0) {
					String n1 = f1.getAbsolutePath();
					String n2 = f2.getAbsolutePath();
					comp = n1.compareTo(n2);
				}
				
				return comp;
			}
		});
		
		return fichiers;
	}
	
	/**
	 * Lists repWork and keeps names that match the configured pattern in full (regex mode) or
	 * start with the configured prefix.
	 */
	private List<Fichier> getListeFichiersFiltrerParDebutFichier() {
		System.out.println("*** getListeFichiers ***");
		System.out.println("repWork="+repWork);
		
		FTPFile[] fichiersFTP = null;
		List<Fichier> fichiers = new ArrayList<Fichier>();
		Fichier fichier = null;
		Pattern p = Pattern.compile(protocolesip.getDebutfichier());
		Matcher m = null;
		boolean erreur = true; //Erreur sur récpuration de la liste des fichiers
		int essaiEnCours = 0;
		// Retries the listing up to getEssai times while it throws IOException; with 0 tries the
		// list comes back empty.
		for (;essaiEnCours < protocolesip.getEssai() && erreur; essaiEnCours++) {
			Logger.createJournalTransparencePbx(JournalUtil.getInfo("LOG_FTP_RECUP_LISTE_FICHIERS",essaiEnCours + 1, protocolesip.getEssai(),msgHeaderServeurHTML),"MSG_ID_TELECOLLECTE");
			try {
				System.out.println("ftpClient.printWorkingDirectory()="+ftpClient.printWorkingDirectory());
				
				// mlistDir relies on the server supporting machine-readable listings.
				fichiersFTP = ftpClient.mlistDir(repWork);
				for (FTPFile fichierFTP : fichiersFTP) {
					fichier = new Fichier(fichierFTP,repWork);
					
					// In regex mode "IP.*\.DAT" accepts IP0001.DAT but not XIP0001.DAT, since
					// matches requires the whole name; in prefix mode "IP" accepts IP0001.DAT.
					if (protocolesip.isExpReg()) {
						m = p.matcher(fichier.getName());
						if (m.matches()) {
							fichiers.add(fichier);
						}
					} else {
						if (fichierFTP.getName().startsWith(protocolesip.getDebutfichier())) {
							fichiers.add(new Fichier(fichierFTP,repWork));
						}
					}
				}
				erreur = false;
			} catch (IOException e) {
				erreur = true;
				Logger.createJournalErreur(JournalUtil.getInfo("LOG_159"),"MSG_ID_TELECOLLECTE",e);
				e.printStackTrace();
			}
		}
		return fichiers;
	}
	
	/**
	 * Makes one attempt in one-shot mode, otherwise up to getEssai attempts while the application
	 * stays started; a limit of 0 makes no attempt and reports a failure.
	 */
	private boolean connexionTentative() {
		int essaieMax = protocolesip.getEssai();
		boolean	ok = false;
		int essaie = 0;
		if (AppSip.instance == null) {
			//Forcer la demande de connexion
			ok = connexion();
		} else {
			for (essaie=0; essaie < essaieMax && !ok && AppSip.instance.getStatus()==AppSip.Status.START ; essaie++) {
				ok = connexion();
			}
		}
		if (!ok) {
			Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_CNX_PARSIP_TEL",msgHeaderServeurHTML),"MSG_ID_TELECOLLECTE");
			System.err.println("Connexion FTP impossible / "+msgHeaderServeurHTML);
		}
		return ok;
	}
	
	/**
	 * Builds a fresh FTPClient from the URL and settings in protocolesip, logs in in passive
	 * binary mode and derives repWork from the URL path.
	 */
	private boolean connexion() {
		String urlFtp = protocolesip.getUrl();
		try {
			URL url = new URL(urlFtp);
			int port = url.getPort();
			// No explicit port: the URL default for the protocol applies, 21 for an ftp URL.
			if (port == -1) {
				port = url.getDefaultPort();
			}
			String host = url.getHost();
			url.getProtocol();
			
			//Configuration connexion
			int timeoutConnect = protocolesip.getTimeoutconnect();
			int timeoutso = protocolesip.getTimeoutso();
			int timeoutdata = protocolesip.getTimeoutdata();
			String login = protocolesip.getLogin();
			String mdp = protocolesip.getMdp();
			//Ouverture de la connexion
			ftpClient = new FTPClient();
			// Configured timeouts are in seconds; 30 becomes 30000 ms.
			ftpClient.setConnectTimeout(timeoutConnect * 1000);
			ftpClient.setDefaultTimeout(1 * 60 * 1000);  //Timeout par défaut : 1min
			ftpClient.connect(host,port);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setSoTimeout(timeoutso * 1000);
			ftpClient.setDataTimeout(timeoutdata * 1000);
			ftpClient.login(login,mdp);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// getReplyCode reflects the most recent command, here the binary type request made
			// after login.
			int reponse = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reponse)) {
				ftpClient.disconnect();
				System.err.println("Le serveur FTP refuse la connexion");
				Logger.createJournalErreur(JournalUtil.getInfo("LOG_98"),"MSG_ID_TELECOLLECTE");
				return false;
			}
			
			//Répertoire de travail : chemin de l'URL sans le "/" initial
			repWork = url.getFile();
			if (repWork == null || repWork.trim().length() == 0) {
				repWork = "";
			} else {
				if (repWork.charAt(0) == '/') {
					repWork = repWork.replaceFirst("/", "");
				}
			}
				
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,e.getMessage()), "MSG_ID_TELECOLLECTE", e);
			return false;
		} catch (SocketException e) {
			e.printStackTrace();
			Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,e.getMessage()), "MSG_ID_TELECOLLECTE", e);
			// Connection-level failures close whatever part of the session was opened.
			deconnexionFtp();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.createJournalErreur(JournalUtil.getInfo("ERREUR_INCONNUE",msgHeaderServeurHTML,e.getMessage()), "MSG_ID_TELECOLLECTE", e);
			deconnexionFtp();
			return false;
		}
		return true;
	}

	/**
	 * Logs out and closes the control connection; it is called after each download, on connection
	 * failures and at the end of run.
	 */
	private void deconnexionFtp() {
		if (ftpClient != null) {
			try {
				ftpClient.logout();
				if (ftpClient.isConnected()) {
					ftpClient.disconnect();
					System.out.println("Déconnexion FTP ok");
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed logout still closes the control connection.
				try {
					ftpClient.disconnect();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * An interrupt only cuts the current pause short; the loop condition in run then decides
	 * whether to go on.
	 */
	private void pause(long millis) {
		try {
			System.out.println("PAUSE "+millis);
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void deplacerFichierSipVersCollecteur() {
		System.out.println("*** Déplacement du fichier ficTelRtpxr="+ficTelRtpxr.getAbsolutePath());
		boolean estDeplace  = false;
		// The rtpxr file moves only when no .txt, .tmp or .gz with the same base name remains in
		// the collect directory and it has data; a missing file has length 0. Otherwise it stays
		// and keeps growing in append mode.
		if (!ficCol.exists() && !ficColTmp.exists() && !ficColGz.exists() && ficTelRtpxr.length()!=0){
			estDeplace = ficTelRtpxr.renameTo(ficCol);
			if (estDeplace) { 
				Logger.createJournalTransparencePbx(JournalUtil.getInfo("LOG_2034",msgHeaderServeurHTML,ficTelRtpxr.getAbsolutePath(),ficCol.getAbsolutePath()),"MSG_ID_TELECOLLECTE");
				System.out.println("Le fichier ["+ficTelRtpxr.getAbsolutePath()+"] a bien été déplacé vers ["+ficCol.getAbsolutePath()+"]");
			} else {
				System.err.println("Le fichier ["+ficTelRtpxr    .getAbsolutePath()+"] n'a pas pu étre déplacé vers ["+ficCol.getAbsolutePath()+"]!");
			}		
		} 
	}
}
