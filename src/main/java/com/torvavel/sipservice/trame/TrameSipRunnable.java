package com.torvavel.sipservice.trame;

import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.alerte.ResultatAnalysesip;
import com.torvavel.sipservice.collecteur.SipCollecteur;
import com.torvavel.sipservice.collecteur.SipConf;
import com.torvavel.sipservice.collecteur.SipFile;
import com.torvavel.sipservice.journal.Logger;
import com.torvavel.vtp.metier.Alertesip;
import com.torvavel.vtp.metier.Analysesip;
import com.torvavel.vtp.metier.Entitesip;
import com.torvavel.vtp.metier.Filtreticketsip;
import com.torvavel.vtp.metier.Pargen;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Sourceacq;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.Trancheipsip;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.service.IAlertesipService;
import com.torvavel.vtp.metier.service.IFiltreticketsipService;
import com.torvavel.vtp.metier.service.IJdbcService;
import com.torvavel.vtp.metier.service.IPargenService;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.service.ISourceacqService;
import com.torvavel.vtp.metier.service.ISurveillancesipService;
import com.torvavel.vtp.metier.stats.Abonnes;
import com.torvavel.vtp.metier.stats.Profilqos;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.stats.service.IAbonnesService;
import com.torvavel.vtp.metier.stats.service.IProfilqosService;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;
import com.torvavel.vtp.metier.util.AlgoUtil;
import com.torvavel.vtp.metier.util.CadrageUtils;
import com.torvavel.vtp.metier.util.Chrono;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TrameSipRunnable implements Runnable {


	private String fileSip =null; //fichier sip a traiter
	private LinkedList<String> CSEQS =null;

	//services
	private ISourceacqService sourceacqService = (ISourceacqService)SpringContextManager.getBean("sourceacqService");
	private IParsipService parsipService = (IParsipService)SpringContextManager.getBean("parsipService");
	private ITicketsipService ticketsipService= (ITicketsipService)SpringContextManager.getBean("ticketsipService");
	private IAbonnesService abonnesService = (IAbonnesService)SpringContextManager.getBean("abonnesService");
	private IJdbcService jdbcService = (IJdbcService)SpringContextManager.getBean("jdbcService");
	private ISurveillancesipService surveillancesipService = (ISurveillancesipService)SpringContextManager.getBean("surveillancesipService");
	private IAlertesipService alertesipService = (IAlertesipService)SpringContextManager.getBean("alertesipService");
	private IProfilqosService profilqosService = (IProfilqosService)SpringContextManager.getBean("profilqosService");
	private IPargenService pargenService = (IPargenService)SpringContextManager.getBean("pargenService");
	private IFiltreticketsipService filtreticketsipService = (IFiltreticketsipService)SpringContextManager.getBean("filtreticketsipService");
	
	//private 
	private Pargen pargen; //paramétrage général
	private int sourceacq=0; //source d'acquisition de la collecte sip
	private int parsip =0;  //parametrage sip de a collecte sip
	private SipConf sipConf = null; // fichier sipconf

	private List<Surveillancesip> surveillances; //gestion alerte , les surveillances à traiter 
	private List<Filtreticketsip> filtres; //filtres des tickets sip du paramétrage sip

	public TrameSipRunnable(final String fileSip,final int sourceacq, final int parsip) throws TorvavelException{
		this.fileSip = fileSip;
		this.sourceacq = sourceacq;
		this.parsip = parsip;
		
		//pargenService
		pargen = this.pargenService.getFirstPargen();
		// msgHeaderHtml is declared near the end of the class, but field initializers run before
		// this body, so the template is already set here. %1$s is replaced by the file path.
		msgHeaderHtml = String.format(msgHeaderHtml,fileSip);
		
		//Recherche s'il y a une source acq correspondant
		Sourceacq sourceTrouvee = this.sourceacqService.getSourceacqParId(sourceacq);
		// Both lookups must succeed. An unknown source or sip setting aborts construction.
		if(sourceTrouvee == null)
			throw new TorvavelException("LOG_2043##" + sourceacq);

		//Recherche s'il t'y a un parametrage sip correspondant
		Parsip parsipTrouve = this.parsipService.getParsipParId(parsip);
		if(parsipTrouve == null)
			throw new TorvavelException("Le paramètrage sip n°"+parsip+" du fichier sip n'existe pas");
		
		//Récupération de la liste des surveillances pour le traitement des alertes
		this.surveillances = this.surveillancesipService.getSurveillancesipActiveAvecJointures();
		this.filtres = this.filtreticketsipService.getFiltreticketsipParParsip(parsip);

	}
	public TrameSipRunnable(final SipFile file) throws TorvavelException{
		this(file.getAbsolutePath(),file.getSource(),file.getParSip());
	}
	private void pause(final long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		//Chargement du fichier de configuration de la collecte sip
		if(!this.chargerFichierConf(fileSip)){
			System.err.println("Impossible de charger le fichier sip conf :"+fileSip);
			Logger.createJournalErreur("LOG_2044##"+msgHeaderHtml+"@@"+fileSip, "MSG_ID_COLLECTE");
			return;
		}
		this.CSEQS = sipConf.getCSeqs();

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String ligne =""; //ligne courante lue du tic sip
		long byteRead =sipConf.getByteRead(); //nb d'octet lu jusq'au end of file
		boolean erreur = false;

		try {
			fis = new FileInputStream(fileSip);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);						

			if(byteRead != 0) //pas de byteRead si c'est le premier traitement
				br.skip(byteRead);

			StringBuilder newTic = null; //new tic sip
			String lastTic = null; //tic traité sauvegardé


			// Leaving START stops reading mid-file. The final save, the reset to 0 and the
			// deletion below are then all skipped, so the file keeps the position saved at the
			// last frame start. Lines before the first PUBLISH are never kept, because newTic is
			// still null.
			while ((ligne = br.readLine()) != null && AppSip.instance.getStatus() == AppSip.Status.START){

				if(ligne.indexOf("PUBLISH sip:") != -1){
					//début d'une nouvelle trame
					saveTicSip(newTic,lastTic); //sauvegarde du tic précédent en base
					if(newTic != null)
						lastTic = newTic.toString();

					// byteRead does not yet include this PUBLISH line, so the saved position is
					// the start of the frame now opening. A restart skips to this point and
					// rebuilds the frame whole. The frame before it has already gone through
					// saveTicSip on the line above.
					sipConf.setByteRead(byteRead); // sauvegarde(tempo) de la position de relecture dans le fichier sip
					this.sauvegarderFichierConf();
					newTic = new StringBuilder();
					newTic.append(ligne).append("\r\n");
				}
				else{
					//alimentation du nouveau tic sip
					if(newTic != null)
						newTic.append(ligne).append("\r\n");
				}
				// Advances the resume position by the line length plus two for the \r\n terminator
				// that readLine() strips, so every line is assumed to end in exactly two
				// characters. The value is later passed to skip(), which counts characters rather
				// than bytes. For example, "CSeq: 12 PUBLISH" has 16 characters and adds 18.
				byteRead += ligne.length()+2;
			}

			// The last frame has no following PUBLISH to close it, so it is saved here.
			if(AppSip.instance.getStatus() == AppSip.Status.START){
				saveTicSip(newTic,lastTic);
				sipConf.setByteRead(0); // sauvegarde(tempo) de la position de relecture
														//dans le fichier sip à 0 car il aura été supprimé

				this.sauvegarderFichierConf();
			}
		} catch (Exception e) {
			// Any exception ends reading of this file. The finally block still closes the readers.
			// If the status is still START the file is renamed .err below, so the frames not yet
			// read are kept.
			erreur = true;
			Logger.createJournalErreur(msgHeaderHtml+":"+e.getMessage(), "MSG_ID_COLLECTE", e);
			e.printStackTrace();
		}
		finally{
			try {
				if(br != null)
					br.close();
				if(isr != null)
					isr.close();
				if(fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Deletion happens only while the application is still in START. Otherwise the file stays
		// in place with its saved position.
		if(AppSip.instance.getStatus() == AppSip.Status.START){
			if(erreur)
				new File(fileSip).renameTo(new File(fileSip.replaceAll("\\.tmp$",".err")));
			else
				suppressionTmp();
		}
	}

	private void suppressionTmp() {
		//Suppression du fichier sip en traitement
		File deleteFile = new File(fileSip);
		// If the file cannot be deleted it is renamed from .tmp to .err, after any older .err of
		// that name is removed. A failed rename is only logged.
		if (!deleteFile.delete()) {

			System.err.println("Impossible de supprimer le fichier "+fileSip);
			Logger.createJournalErreur(msgHeaderHtml+"Impossible de supprimer le fichier sip aprés la fin de son traitement, le fichier va étre renommmé avec l'extension .err", "MSG_ID_COLLECTE");//TODO trouver une meilleure solution
			//on va essayer de le renommer pour éviter son éte
			File ficSipErr = new File(deleteFile.getAbsolutePath().replaceAll("\\.tmp$",".err"));
			if(ficSipErr.exists())
				ficSipErr.delete();  //on supprime ce fichie s'il existe

			//On renomme le fichier sip tmp en fichier sip err
			if(!deleteFile.renameTo(ficSipErr))
				Logger.createJournalErreur("LOG_2045##"+msgHeaderHtml, "MSG_ID_COLLECTE");
		}
	}


	private void fermerFlux(final FileInputStream fis){
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private  long tm1=0,tm2=0,tm3=0,tm4=0;
	private long cptTimer=0;

	public void saveTicSip(final StringBuilder trame,final String lastTic) {


		if(trame != null && trame.length()>0){

			// A frame whose text is identical to the previous one is skipped before parsing.
			if(!trame.toString().equals(lastTic)){
				
				TrameSip trameSip = null;	
				
				try {
					trameSip = new TrameSip(trame.toString(),msgHeaderHtml,pargen.isTransparencePbx(),filtres);
				} catch (TorvavelException e) {
					Logger.createJournalErreur(this.msgHeaderHtml+":"+e.getMessage(), "MSG_ID_COLLECTE", e);
					e.printStackTrace();
					return;
				}
				
				// Checked before the CSeq is recorded, so a frame lacking this field never enters
				// the duplicate window.
				if(trameSip.getValeur("VQSessionReport") == null)//Le ticket sip n'a pas le champ VQSessionReport
					return;
				
				final String cseq = trameSip.getValeur("CSeq");
				// Only a CSeq that is not among the last 100 kept is processed. The oldest entries
				// go first, so the window never holds more than 100. Frames dropped earlier (parse
				// error, no VQSessionReport) never take a slot.
				if(CSEQS.contains(cseq) == false){
					//Pas de Ticket Sip dupliqué envoyé MSG_ID_COLLECTE
					
					while(CSEQS.size()>= 100)
						CSEQS.removeFirst();

					CSEQS.add(cseq);
					
					lastCSeq=cseq;

					// cptTimer counts every new CSeq, including frames that return early below
					// without adding to tm1, tm2 or tm3. The averages divide the summed times by
					// this count.
					cptTimer++;
					try{
						
						// These are static fields shared by all runnables, so the last writer
						// wins. LAST_CSEQ is set before the ticket is built, so a frame whose
						// ticket is null still updates it.
						SipCollecteur.LAST_CSEQ=cseq;

						Chrono c1= new Chrono();
						c1.start();
						final Ticketsip ticsip = trameSip.getTicketSip();
						
						//pas de ticket sip 
						if(ticsip == null)
							return;
						
						//On garde en mémoire le ticket sip
						SipCollecteur.LAST_TICKET_SIP_DATE = ticsip.getDate1();
						
						c1.stop();
						
						ticsip.setSourceacqtic(this.sourceacq);
						ticsip.setIdparsip(this.parsip);
						ticsip.setEs(1); //l'offloading = exploiter
						// The CSeq number is the trimmed text before "PUBLISH", so "1234 PUBLISH"
						// gives 1234. Without PUBLISH the whole value is parsed. A value that does
						// not parse is only printed, and the ticket is saved without a cseq.
						int debPublish = cseq.indexOf("PUBLISH");
						Long cseqNum = null;
						String cseqInteger = cseq;
						if(debPublish != -1)
							cseqInteger = cseq.substring(0,cseq.indexOf("PUBLISH"));
						
						if(cseqInteger != null && cseqInteger.trim().isEmpty() == false){
							try{
								cseqNum = Long.parseLong(cseqInteger.trim());
								ticsip.setCseq(cseqNum);
							}catch(Exception e){
								e.printStackTrace();
							}
						}

						//On sauvegarde le tick sip
						Chrono c2= new Chrono();
						c2.start();
						Abonnes abo = null;
						// The max-count check, the save and the counter increment happen under one
						// lock on the shared AppSip instance, so the FIFO decision and the ticket
						// count stay consistent across runnables.
						synchronized (AppSip.instance.lockFifoTicket) {
							boolean isFifo = AppSip.instance.isNombreMaxTicketAtteint();
							abo = this.ticketsipService.saveTicketsip(ticsip,this.sourceacq,isFifo);
							// Returning here releases the lock and skips the alert check, the
							// timing and the pause at the end.
							if(abo == null) //On n'a pas pu le persister 
								return;
							
							//On incremente uniquement s'il n'a pas encore atteint la taille max
							if(!isFifo)
								AppSip.instance.ajouterTicketsip();
						}
						c2.stop();
						
						//On verifier s'il y a une alerte corréspondant à ce ticket sip
						Chrono c3= new Chrono();
						c3.start();
						verifierAlerteQos(ticsip,abo);
						c3.stop();

						c3.getMilliSec();
						
						tm1 +=c1.getMilliSec();
						tm2 +=c2.getMilliSec();
						tm3 +=c3.getMilliSec();
						tm4 =tm1+tm2+tm3;
						
						//affichage du temps moyen toutes les 1000 trames
						if((cptTimer % 1000) == 0){	
							if(pargen.isTransparencePbx()){
								System.out.println("=========== "+cseq+"  / fichier="+this.fileSip+" ===========");
								System.out.println("Tps moyen decoupage ticket = "+(tm1/cptTimer));
								System.out.println("Tps moyen saveTicketsip() = "+(tm2/cptTimer));
								System.out.println("Tps moyen verifierAlerteQos() = "+(tm3/cptTimer));
								System.out.println("Tps moyen totale = "+(tm4/cptTimer));
								System.out.println("");
							}
							tm1 =tm2= tm3 = tm4 = 0;
							cptTimer =0;
						}
					}
					catch(Exception e){
						e.printStackTrace();
						Logger.createJournalErreur(this.msgHeaderHtml+":"+e.getMessage(), "MSG_ID_COLLECTE", e);
					}
				}
			}
			
			// This pause is reached for saved frames, for frames skipped as duplicates and after
			// an exception caught above. The early returns (parse error, no VQSessionReport, no
			// ticket, not persisted) skip it.
			pause(AppSip.instance.getConf().getIntervalTicket()); //on fait une pause, on laisse respirer le service collecte
		}
	}

	/**
	 * Sauvegarde du ticketsip via un appel directe à la base de données
	 * @param t
	 */
	private void saveTicketsipEnJDBC(final Ticketsip t,boolean isFifo){

		double bd = t.getBd();
		double bld = t.getBld();
		int conversation = t.getConversation();
		Timestamp date1 = t.getDate1();
		int es = t.getEs();
		int esd = t.getEsd();
		int flux = t.getFlux();
		double gd = t.getGd();
		double gld = t.getGld();
		double gmin = t.getGmin();
		Timestamp heure = t.getHeure();
		int iaj = t.getIaj();
		int idcle = 0; //ForeignKey
		int idparsip = t.getIdparsip();
		int jba = t.getJba();
		int jbm = t.getJbm();
		int jbn = t.getJbn();
		int jbr = t.getJbr();
		int jbx = t.getJbx();
		double jdr = t.getJdr();
		int maj = t.getMaj();
		double moscq = t.getMoscq();
		double moslq = t.getMoslq();
		String ncomp = t.getNcomp();
		String ncomplib = t.getNcomplib();
		double nl = t.getNl();
		double nlr = t.getNlr();
		String postesip= t.getPostesip();
		double rerl= t.getRerl();
		int rtd = t.getRtd();
		double sl = t.getSl();
		int sourceacqtic= t.getSourceacqtic();
		int sowd = t.getSowd();

		// Values are appended in the same order as the column list of the INSERT below; adding or
		// moving a column means changing both. idcle is always written as 0.
		StringBuilder sb = new StringBuilder();

		sb.append(bd).append(",");
		sb.append(bld).append(",");
		sb.append(conversation).append(",");
		sb.append("'").append(date1).append("',");
		sb.append(es).append(",");
		sb.append(esd).append(",");
		sb.append(flux).append(",");
		sb.append(gd).append(",");                   
		sb.append(gld).append(",");
		sb.append(gmin).append(",");                          
		sb.append("'").append(heure).append("',");
		sb.append(iaj).append(",");
		sb.append(idcle).append(",");
		sb.append(idparsip).append(",");
		sb.append(jba).append(",");
		sb.append(jbm).append(",");
		sb.append(jbn).append(",");
		sb.append(jbr).append(",");
		sb.append(jbx).append(",");
		sb.append(jdr).append(",");
		sb.append(maj).append(",");
		sb.append(moscq).append(",");
		sb.append(moslq).append(",");
		sb.append("'").append(ncomp).append("',");
		sb.append("'").append(ncomplib).append("',");
		sb.append(nl).append(",");
		sb.append(nlr).append(",");
		sb.append("'").append(postesip).append("',");
		sb.append(rerl).append(",");
		sb.append(rtd).append(",");
		sb.append(sl).append(",");
		sb.append(sourceacqtic).append(",");
		sb.append(sowd);
		
		String values = sb.toString();

		String insert = "INSERT INTO " +
				"vtp_stats.ticketsip " +
				"( " +
				"bd, bld, conversation,date1,es,esd,flux,gd,gld,gmin," +
				"heure,iaj,idcle,idparsip,jba,jbm,jbn,jbr,jbx,jdr," +
				"maj,moscq,moslq,ncomp,ncomplib,nl," +
				"nlr,postesip,rerl,rtd,sl,sourceacqtic,sowd" +
				") " +
				"values (" +
				values +
				");";
		
		System.out.println(insert);
		try{
			this.jdbcService.execute(insert);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Renvoie vrai si ncomp est <> de null et, si isStartWith, valeur commence par ncomp, sinon ncomp == valeur; faux sinon
	 * @param ncomp
	 * @param valeur
	 * @return
	 */
	private boolean isNcompEquals(final String ncomp,final String valeur,final boolean isStartWith){
		if(isStartWith){
			if(ncomp != null && valeur != null && valeur.startsWith(ncomp))
				return true;
		}
		else{
			if(ncomp != null && ncomp.equals(valeur))
				return true;
		}

		return false;
	}


	/**
	 * Permet de determiner les cas suivant
	 * Pour une analyse de Type SIP entité source à 0(on choisi n'importe quelle entité SIP)
	 * 1er cas:
	 * ________
	 * Entité sip à 0 et sous cas mode NIV ou ID Clé et entité SIP destination à 0(on choisi n'importe quelle entité SIP), dans ce cas on ne compare que le niveau ou l'ID clé 
	 * 
	 * 2eme cas: on fait le cumul de NIV et ID Clé
	 * _________
	 * Entité sip à 0 et sous cas mode NIV ou ID Clé et entité SIP destination à 1( choisi entité ),  cumul du NIV ou ID Clé et l'entité SIP destination
	 * Entité sip à 0 et sous cas mode NIV ou ID Clé et entité SIP destination à 3( choisi trunk ), cumul du NIV ou ID Clé et le trunk
	 * 
	 * 3eme cas:
	 * _________
	 * Entité sip à 1 ( on sélectionne une entité SIP) et entité sip destination à 0(on choisi n'importe quelle entité SIP ou aucun trunk)
	 * Entité sip à 1 ( on sélectionne une entité SIP) et entité sip destination à 1( on choisi une entité SIP )
	 * Entité sip à 1 ( on sélectionne une entité SIP) et entité sip destination à 3( on choisi un trunk )
	 * 
	 * 4meme cas
	 * _________
	 * Entité sip à  2 ( on sélectionne un paramétrage sip) et entité sip destination à 0 (on choisi n'importe quelle entité SIP ou aucun trunk)
	 * Entité sip à 2 ( on sélectionne un paramétrage sip) et entité sip destination à 1( on choisi une entité SIP )
	 * Entité sip à 2 ( on sélectionne un paramétrage sip) et entité sip destination à 3( on choisi un trunk )
	 * 
	 * @param analysesip
	 * @param ticketsip
	 * @param abonne 
	 */
	private boolean isConditonsAnalysesip(final Analysesip analysesip,final Ticketsip ticketsip, final Abonnes abonne){ //TODO Mettre des constantes
		int selentite1 =analysesip.getSelentite1();
		int selentite2 =analysesip.getSelentite2();
		int entite2active =analysesip.getEntite2active();
		final int typeFlux =analysesip.getFlux();
		String ncomp = analysesip.getNcomp();
		boolean isNcompStartWith = false;
		// A trailing % turns ncomp into a prefix test. Every % is removed, so "3611%" matches any
		// ncomp starting with "3611".
		if(ncomp != null && ncomp.endsWith("%")){
			isNcompStartWith = true;
			ncomp = ncomp.replaceAll("%",""); //On supprime le caractère %
		}
		String postesip = ticketsip.getPostesip();
		final int sourceacqTicket = ticketsip.getSourceacqtic();
		final int sourceacq = analysesip.getSourceacq();

		//On récupére les différents paramètres
		final Entitesip entitesip1 = analysesip.getEntitesip1(); //entité SIP de droite
		final Entitesip entitesip2 = analysesip.getEntitesip2(); //entité SIP de gauche
		final Entitesip trunk = analysesip.getTrunk(); //entité SIP du trunk
		final Parsip parsip = analysesip.getParsip();
		final String idniv1 = analysesip.getIdniv1();
		final String poste = analysesip.getPoste();
		final Integer idcle1 = analysesip.getIdcle1();


		boolean isPoste = poste != null && poste.trim().isEmpty() == false;
		boolean isIdniv1 = idniv1 != null && idniv1.trim().length()>=3 ;
		boolean isIdcle1 = idcle1 != null; 
		boolean isSourceacq = sourceacqTicket == sourceacq;


		//cas 1
		if(selentite1 == 0){
			if(entite2active == 0){
				// With no second entity, only the idcle or level and the acquisition source are
				// checked.
				return conditionNivOuIdCleAndSourceacq(analysesip,ticketsip,abonne);
			}
			else{
				if(selentite2 == 0)
				{
					// An idcle1 of 0 takes the branch below, where conditionNivOuIdCleAndSourceacq
					// still treats the non-null 0 as an idcle to match.
					if(idcle1 != null && idcle1 != 0){
						if(abonne != null && abonne.getIdcle().equals(idcle1) && isNcompEquals(ncomp,ticketsip.getNcomp(),isNcompStartWith)&& isSourceacq)
							return true;
						else 
							return false;
					}
					else{
						boolean condition = conditionNivOuIdCleAndSourceacq(analysesip,ticketsip,abonne);
						if(condition &&  isNcompEquals(ncomp,ticketsip.getNcomp(),isNcompStartWith))
							return true;
						else
							return false;
					}
				}
				else if(selentite2 == 1){ //entite sip
					boolean conditionEntite1 = conditionNivOuIdCleAndSourceacq(analysesip,ticketsip,abonne);
					boolean conditionEntite2 = conditionTrancheipSip(entitesip2,ticketsip.getRemoteaddr());
					if(conditionEntite1 && conditionEntite2 && isSourceacq)
						return true;
					else
						return false;
				}
				else if(selentite2 == 3){ // trunk
					boolean conditionEntite1 = conditionNivOuIdCleAndSourceacq(analysesip,ticketsip,abonne);
					boolean conditionEntite2 = conditionTrancheipSip(trunk,ticketsip.getRemoteaddr());
					if(conditionEntite1 && conditionEntite2 && isSourceacq)
						return true;
					else
						return false;
				}
			}
		}
		else if(selentite1 == 1){ //entite1 est une entité SIP
			if(entite2active == 0){
				if(conditionTrancheipSip(entitesip1,ticketsip.getLocaladdr()) 
						&& isSourceacq)
					return true;
				else
					return false;
			}
			else{//entite2 est active
				if(selentite2 == 0){
					if(conditionTrancheipSip(entitesip1,ticketsip.getLocaladdr()) 
							&& isNcompEquals(ncomp,ticketsip.getNcomp(),isNcompStartWith)
							&& isSourceacq)
						return true;
					else
						return false;
				}
				else if(selentite2 == 1){
					if(conditionTrancheipSip(entitesip1,ticketsip.getLocaladdr()) 
							&&  conditionTrancheipSip(entitesip2,ticketsip.getRemoteaddr())
							&& isSourceacq)
						return true;
					else
						return false;
				}
				else if(selentite2 == 3){
					if(conditionTrancheipSip(entitesip1,ticketsip.getLocaladdr()) 
							&&  conditionTrancheipSip(trunk,ticketsip.getRemoteaddr())
							&& isSourceacq)
						return true;
					else
						return false;
				}
			}
		}
		else if(selentite1 == 2){ //entite1 est un paramétrage sip
			if(entite2active == 0){
				if(parsip != null && parsip.getCompteur().equals(ticketsip.getIdparsip())&& isSourceacq)
					return true;
				else
					return false;
			}
			else{//entite2 est active
				if(selentite2 == 0){
					if(parsip != null 
							&&( parsip.getCompteur().equals(ticketsip.getIdparsip()))
							&&  isSourceacq
							&& isNcompEquals(ncomp,ticketsip.getNcomp(),isNcompStartWith)
							)
						return true;
					else
						return false;
				}
				else if(selentite2 == 1){ //TODO  A vérifier
					if(conditionTrancheipSip(entitesip2,ticketsip.getRemoteaddr()) 
							&&  parsip != null 
							&& parsip.getCompteur().equals(ticketsip.getIdparsip())&& isSourceacq)
						return true;
					else
						return false;
				}
				else if(selentite2 == 3){ //TODO  A vérifier
					if(conditionTrancheipSip(trunk,ticketsip.getRemoteaddr()) 
							&&  parsip != null && parsip.getCompteur().equals(ticketsip.getIdparsip()) && isSourceacq)
						return true;
					else
						return false;
				}
			}
		}
		return false;
	}

	/**
	 * On recherche si l'adresse se trouve dans une des tranche Ip sip, si elle l'est on return true; false sinon
	 * @param entitesip
	 * @param adresse
	 * @return
	 */
	private boolean conditionTrancheipSip(final Entitesip entitesip, final String adresse){

		// A null entity never matches.
		if(entitesip != null){
			final Set<Trancheipsip> ts = entitesip.getTrancheipsip();
			for(Trancheipsip t: ts){
				// Both bounds are inclusive; the address and the bounds, each octet on 3 digits, are
				// compared as strings with compareTo.
				if(adresse.compareTo(CadrageUtils.formaterIpPourBase(t.getDebut())) >= 0  &&  adresse.compareTo(CadrageUtils.formaterIpPourBase(t.getFin())) <= 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Vérifie l'abonné par son idcle, sinon par son niveau, ainsi que la source d'acquisition du ticket
	 */
	private boolean conditionNivOuIdCleAndSourceacq(final Analysesip analysesip,final Ticketsip ticketsip,final Abonnes abonne){

		final String idniv1 = analysesip.getIdniv1();
		final String poste = analysesip.getPoste();
		final Integer idcle1 = analysesip.getIdcle1();

		final boolean isPoste = (poste != null) && (poste.trim().isEmpty() == false);
		final boolean isIdniv1 = idniv1 != null && idniv1.trim().length()>=3 ;
		final boolean isIdcle1 = idcle1 != null; 
		final int sourceacq = analysesip.getSourceacq();

		// idcle takes precedence: when idcle1 is set, the level is not consulted. With neither set
		// the result is false, and poste is never used.
		if(isIdcle1){ //On recherche à partir de l'idcle
			if(abonne != null && abonne.getIdcle().equals(idcle1) && ticketsip.getSourceacqtic().equals(sourceacq)){
				return true;
			}
			else
				return false;
		}
		else if(isIdniv1){
			if(abonne != null){
				//On découpe de niveau de la recherche
				int nbNiv = idniv1.length()/3;
				String idnivAbo = abonne.getIdnivParNbNiv(nbNiv);

				if(idnivAbo != null && idnivAbo.trim().isEmpty() == false && idnivAbo.startsWith(idniv1) && ticketsip.getSourceacqtic().equals(sourceacq))
					return true;
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;

	}

	/**
	 * Vérifie pour chaque surveillance active si le ticket sip déclenche une alerte QoS, et sauvegarde l'alerte le cas échéant
	 * @param ticketsip
	 * @param abonne
	 */
	private void verifierAlerteQos(final Ticketsip ticketsip,final Abonnes abonne){
		int fluxSurveillance = 0;
		final String poste = ticketsip.getPostesip();
		boolean isPeriodeHeure = false;
		boolean isPeriodeSemaine = false;
		boolean isFlux = false;
		boolean isConditionAnalysesip = false;

		// Every active surveillance is tested against the ticket, so several alerts may be saved
		// for one ticket.
		for(Surveillancesip surveillance : surveillances){
			Analysesip analysesip = surveillance.getAnalysesip();
			isConditionAnalysesip = isConditonsAnalysesip(analysesip,ticketsip,abonne);
			isPeriodeHeure = false;
			isPeriodeSemaine = false;
			isFlux = false;
			fluxSurveillance = surveillance.getAnalysesip().getFlux();

			//type de flux surveillé
			if(fluxSurveillance == 0)
				isFlux = true;
			else if(fluxSurveillance == 1)
				isFlux = ticketsip.isFluxSortant();
			else if(fluxSurveillance == 2)
				isFlux = ticketsip.isFluxEntrant();
			else if(fluxSurveillance == 3)
				isFlux = ticketsip.isFluxInterne();
			else if(fluxSurveillance == 4)
				isFlux = ticketsip.isFluxExterne();
			else if(fluxSurveillance == 5)
				isFlux = ticketsip.isFluxSortant() && ticketsip.isFluxInterne();
			else if(fluxSurveillance == 6)
				isFlux = ticketsip.isFluxEntrant() && ticketsip.isFluxInterne();
			else if(fluxSurveillance == 7)
				isFlux = ticketsip.isFluxSortant() && ticketsip.isFluxExterne();
			else if(fluxSurveillance == 8)
				isFlux = ticketsip.isFluxEntrant() && ticketsip.isFluxExterne();

			//plage horaire de la surveillance
			String heuredeb = surveillance.getHeuredeb();
			String heurefin = surveillance.getHeurefin();
			Date ticketDate = new Date(ticketsip.getDate1().getTime());
			// Equal start and end mean the whole day. Otherwise the "HH:mm" strings are compared
			// inclusively: 08:00 to 18:00 accepts 18:00 but not 18:01. When heuredeb is later than
			// heurefin, no time passes both tests.
			if(heuredeb.equals(heurefin)){
				isPeriodeHeure = true;
			}
			else{
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String ticketHeure = sdf.format(ticketDate);
				isPeriodeHeure = ticketHeure.compareTo(heuredeb) >= 0 && ticketHeure.compareTo(heurefin) <= 0;
			}

			//jour de la semaine du ticket sous forme de bit (lundi = 1 ... dimanche = 64)
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(ticketDate.getTime());
			// Calendar numbers Sunday 1 through Saturday 7, hence Sunday maps to 64 and Monday to
			// 1. The default time zone applies here, as it does for the SimpleDateFormat above.
			int jour = gc.get(GregorianCalendar.DAY_OF_WEEK);
			int indice = 0;
			switch(jour){
			case 1:
				indice = 64;
				break;
			case 2:
				indice = 1;
				break;
			case 3:
				indice = 2;
				break;
			case 4:
				indice = 4;
				break;
			case 5:
				indice = 8;
				break;
			case 6:
				indice = 16;
				break;
			case 7:
				indice = 32;
				break;
			default:
				indice = 0;
				break;
			}
			isPeriodeSemaine = AlgoUtil.xor(surveillance.getSemaine().intValue(), indice);

			if(isConditionAnalysesip && isFlux && isPeriodeHeure && isPeriodeSemaine){
				int idprofileQos = surveillance.getIdprofilqos();
				// A surveillance with profile id 0 is skipped silently. An id whose profile was
				// not loaded is logged as a warning and skipped.
				if(idprofileQos == 0)
					continue;

				Profilqos profilQos = surveillance.getProfilqos();
				if(profilQos == null){
					Logger.createJournalAvertissement("LOG_2046##"+msgHeaderHtml+"@@"+idprofileQos, "MSG_ID_COLLECTE");
					continue;
				}

				ResultatAnalysesip resulatAlerte = new ResultatAnalysesip(ticketsip, surveillance);
				if(resulatAlerte.isAlerte()){
					Alertesip alertesip = new Alertesip();
					alertesip.setPoste(poste);
					alertesip.setMos(resulatAlerte.getMos());
					alertesip.setTransit(resulatAlerte.getTransit());
					alertesip.setPerte(resulatAlerte.getPerte());
					alertesip.setGigue(resulatAlerte.getGigue());
					alertesip.setSignal(resulatAlerte.getSignal());
					alertesip.setIdticketsip(ticketsip.getCompteur());
					// The alert is dated when it is created, not at the ticket's date1.
					alertesip.setDate1(new Timestamp(new Date().getTime()));
					alertesip.setSurveillancesip(surveillance);
					alertesipService.saveAlertesip(alertesip);
				}
			}
		}
	}

	private boolean chargerFichierConf(final String fichierSip){
		String fichierSer = null;
		if(fichierSip != null && !fichierSip.trim().isEmpty() ){
			// The .ser name is the sip name with .tmp replaced. The name must end in .tmp.
			// Otherwise the .ser path is the sip file itself, it exists, and reading it as a
			// serialized object fails, so run() stops.
			fichierSer = fichierSip.replaceAll("\\.tmp$", ".ser"); //TODO Config sip, à mettre quelque part

			File f = new File(fichierSer);
			if(!f.exists()){ //si le fichier .ser n'existe pas, on initialise une nouvelle configuration
				sipConf = new SipConf(fichierSer); //fichier .ser pour sauvegarder le curseur
				return true;
			}

			FileInputStream fis = null;
			ObjectInputStream ois = null;

			try {  	     
				fis = new FileInputStream(fichierSer);
				try{
					ois = new ObjectInputStream(fis);
					sipConf = (SipConf) ois.readObject();
				}
				finally{
					try{
						if(ois != null)
							ois.close();
					}
					finally{
						fis.close();
					}
				}    		
			}
			catch(IOException ioe){
				ioe.printStackTrace();
				Logger.createJournalErreur(this.msgHeaderHtml+" : "+ioe.getMessage(), "MSG_ID_COLLECTE", ioe);
				return false;
			}
			catch (ClassNotFoundException cnfe){
				cnfe.printStackTrace();
				Logger.createJournalErreur(this.msgHeaderHtml+" : "+cnfe.getMessage(), "MSG_ID_COLLECTE", cnfe);
				return false;
			}

			// A null result from readObject also counts as a failure.
			if(sipConf != null)
				return true;
			else
				return false;
		}
		else{
			System.err.println("le nom du fichier sip tmp est vide");
			return false;
		}
	}


	private void sauvegarderFichierConf(){// TODO null vérifier
		try{
			// Rewrites the whole .ser at every frame start. A failure is only logged, and reading
			// goes on with the position held in memory.
			FileOutputStream fos = new FileOutputStream(sipConf.getFile());
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			try{
				oos.writeObject(sipConf);
				oos.flush();
			}
			finally{
				try{
					oos.close();
				}
				finally{
					fos.close();
				}
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
			Logger.createJournalErreur("LOG_2047##"+this.msgHeaderHtml, "MSG_ID_COLLECTE", ioe);
		}
	}


	public String getFileSip() {
		return fileSip;
	}

	public void setFileSip(String fileSip) {
		this.fileSip = fileSip;
	}
	
	private String msgHeaderHtml = "Fichier : %1$s<br/>";




	private static void testSkipByte(final String filesip){

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String ligne =""; //ligne courante lue du tic sip
		long byteRead =0; //nb d'octet lu jusq'au end of file

		try {
			fis = new FileInputStream(filesip);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			br.skip(15000);

			while ((ligne = br.readLine()) != null ){
				System.out.println(ligne);
				byteRead += ligne.length()+2;
			}



		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				br.close();
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("byteRead="+byteRead);
	}

	class FiltrerTicketSip{

		public FiltrerTicketSip(final List<Filtreticketsip> filtres) {
			super();
			this.filtres = filtres;
		}

		private FiltrerTicketSip(){}

		public boolean isFiltrer() {
			if(this.filtres == null || this.filtres.size() == 0)
				return false;

			return filtrer;
		}

		private boolean filtrer =false;

		private List<Filtreticketsip> filtres;


	}
	
	public static void main(String [] t){
		String ncomp = "3611%";
		ncomp = ncomp.replaceAll("%", "");
		System.out.println(ncomp);
	}
	
	
	/**
	 * Renvoi le lastcseq number
	 * @return cseq number
	 */
	public String getLastCSeq(){
		return this.lastCSeq;
	}
	
	/**
	 * Holds "n/a" until the first new CSeq is seen.
	 */
	private String lastCSeq = "n/a";

}
