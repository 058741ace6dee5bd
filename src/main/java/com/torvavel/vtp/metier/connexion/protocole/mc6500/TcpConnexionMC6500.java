package com.torvavel.vtp.metier.connexion.protocole.mc6500;

import com.torvavel.vtp.metier.Annuaireselection;
import com.torvavel.vtp.metier.Annuairetype;
import com.torvavel.vtp.metier.Parai;
import com.torvavel.vtp.metier.connexion.protocole.IProtocoleConnexion;
import com.torvavel.vtp.metier.connexion.protocole.impl.TcpConnexion;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.FicheExterne;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.FicheInterne;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Fonction;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Frais;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Genre;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Groupement;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Site;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.Societe;
import com.torvavel.vtp.metier.connexion.protocole.mc6500.annuaire.TrameReponse;
import com.torvavel.vtp.metier.service.IJournalService;
import com.torvavel.vtp.metier.service.IParaiService;
import com.torvavel.vtp.metier.util.AnnuaireUtil;
import com.torvavel.vtp.metier.util.CsvFormater;
import com.torvavel.vtp.metier.util.JournalUtil;
import com.torvavel.vtp.metier.util.SpringContextManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Import téléphone protocole SVTP_MC6500
 * 
 *
 */
public class TcpConnexionMC6500 implements IProtocoleConnexion {

	private String pwd = "EXP";

	/** Connexion tcp protocole mc6500 */
	private TcpConnexion cnx;

	/**** Annuaire de référence ****/
	public Map<String, Societe> societes = new HashMap<String, Societe>();

	public Map<String, Groupement> groupements = new HashMap<String, Groupement>();

	public Map<String, Genre> genres = new HashMap<String, Genre>();

	public Map<String, Fonction> fonctions = new HashMap<String, Fonction>();

	public Map<String, Site> sites = new HashMap<String, Site>();
	
	public Map<String, Frais> frais = new HashMap<String, Frais>();

	/**
	 * Index des types d'annuaires
	 */
	private static final int ANNUAIRE_INTERNE = 0;

	private static final int ANNUAIRE_EXTERNE = 1;

	private static final int ANNUAIRE_FRAIS = 2;

	/**
	 * Type des annuaires : interne, externe & frais
	 */
	private Annuairetype[] annuairesType = new Annuairetype[3];

	/**
	 * Paramétrage
	 */
	private Parai parai;

	/**
	 * Répertoire d'exportation des fichiers annuaire temporaire
	 */
	private String repExport = null;

	/**
	 * Identifiant de l'application pour le journal
	 */
	private String journalApplication = "4";

	/**
	 * Service du journal
	 */
	private IJournalService journalService;

	/**
	 * Erreur connexion
	 */
	private boolean erreur = false;

	/**
	 * Only reads the configuration; the TCP connection is opened later, in copierFichiersAnnuaire.
	 */
	public TcpConnexionMC6500(Parai parai, IJournalService journalService) {
		super();
		this.parai = parai;
		this.journalService = journalService;

		String adresse = parai.getProtocoleai().getAdresse();
		int port = parai.getProtocoleai().getPort();

		this.cnx = new TcpConnexion(adresse, port);

		this.annuairesType[ANNUAIRE_INTERNE] = parai.getAnnuaireTypeInterne();
		this.annuairesType[ANNUAIRE_EXTERNE] = parai.getAnnuaireTypeExterne();
		this.annuairesType[ANNUAIRE_FRAIS] = parai.getAnnuaireTypeFrais();
		
		// The password from the protocol configuration replaces the field default.
		this.pwd = parai.getProtocoleai().getPwd();
	}
	
	/**
	 * Loads Parai 0 and the journal service from the Spring context and runs one export into a
	 * fixed directory.
	 */
	public static void main(String args[]){
		
		IParaiService paraiService = (IParaiService) SpringContextManager.getBean("paraiService");
		IJournalService journalService = (IJournalService) SpringContextManager.getBean("journalService");
		
		Parai parai = paraiService.getParaiParIdEager(0);
		
		TcpConnexionMC6500 cnx = new TcpConnexionMC6500(parai, journalService);
		
		cnx.copierFichiersAnnuaire("/usr/local/vtp-manager/import");
	}

	/**
	 * Requête envoyée au serveur initialisant les objet Genre correspondant à
	 * la trame reçue
	 */
	private void initGenre() {
		String codeFin = "34";
		// LA10000 opens the listing and each AS fetches the next entry until the reply is "34" or
		// the connection fails.
		// Replies of two characters or fewer are not turned into entries.
		for (TrameReponse rep = envoyerTrame("LA10000\r"); !erreur && !rep.getReponse().equals(codeFin); rep = envoyerTrame("AS\r")) {
			// On ne prend pas en compte le WF
			if (!rep.getReponse().equals(codeFin) && rep.getReponse().length() > 2) {
				Genre annuaire = new Genre(rep);

				String sigle = annuaire.sigle.getValeur();
				String libelle = annuaire.libelle.getValeur();

				// The sigle is the map key, so an entry without one cannot be stored; it is
				// journaled at level 3 and skipped.
				if (sigle == null || sigle.isEmpty()) {

					String msg = JournalUtil.getInfo("LOG_1020", "GENRE", libelle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

					continue;
				}

				// A blank libelle is replaced by the sigle and written back into the object, so
				// exported fiches never carry an empty label.
				if (libelle == null || libelle.trim().isEmpty()) {
					libelle = sigle;
					annuaire.libelle.setValeur(libelle);
				}

				// A later genre with the same sigle replaces the earlier one.
				this.genres.put(sigle, annuaire);
			}
		}
	}

	/**
	 * Requête envoyée au serveur initialisant les objet Fonction
	 */
	private void initFonction() {
		String codeFin = "34";
		for (TrameReponse rep = envoyerTrame("LA20000\r"); !erreur && !rep.getReponse().equals(codeFin); rep = envoyerTrame("AS\r")) {
			// On ne prend pas en compte le WF
			if (!rep.getReponse().equals(codeFin) && rep.getReponse().length() > 2) {

				Fonction annuaire = new Fonction(rep);

				String sigle = annuaire.sigle.getValeur();
				String libelle = annuaire.libelle.getValeur();

				if (sigle == null || sigle.isEmpty()) {

					String msg = JournalUtil.getInfo("LOG_1020", "FONCTION", libelle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

					continue;
				}

				if (libelle == null || libelle.trim().isEmpty()) {
					libelle = sigle;
					annuaire.libelle.setValeur(libelle);
				}

				this.fonctions.put(sigle, annuaire);
			}
		}
	}

	/**
	 * Requête envoyée au serveur initialisant les objet Site
	 */
	private void initSite() {
		String codeFin = "34";
		for (TrameReponse rep = envoyerTrame("LA30000\r"); !erreur && !rep.getReponse().equals(codeFin); rep = envoyerTrame("AS\r")) {
			// On ne prend pas en compte le WF
			if (!rep.getReponse().equals(codeFin) && rep.getReponse().length() > 2) {

				Site annuaire = new Site(rep);

				String sigle = annuaire.sigle.getValeur();
				String libelle = annuaire.libelle.getValeur();

				if (sigle == null || sigle.isEmpty()) {

					String msg = JournalUtil.getInfo("LOG_1020", "SITE", libelle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

					continue;
				}
				if (libelle == null || libelle.trim().isEmpty()) {
					libelle = sigle;
					annuaire.libelle.setValeur(libelle);
				}

				this.sites.put(sigle, annuaire);
			}
		}
	}

	/**
	 * Requête envoyée au serveur initialisant les objet Societe
	 */
	private void initSociete() {
		String codeFin = "34";
		for (TrameReponse rep = envoyerTrame("LA40000\r"); !erreur && !rep.getReponse().equals(codeFin); rep = envoyerTrame("AS\r")) {
			// Every reply other than "34" becomes a Societe here, whatever its length.
			if (!rep.getReponse().equals(codeFin)) {
				Societe societe = new Societe(rep);

				String socSigle = societe.sigle.getValeur();
				String socLibelle = societe.libelle.getValeur();

				if (socSigle == null || socSigle.isEmpty()) {

					String msg = JournalUtil.getInfo("LOG_1020", "SOCIETE", socLibelle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

					continue;
				}

				if (socLibelle == null || socLibelle.trim().isEmpty()) {
					socLibelle = socSigle;
					societe.libelle.setValeur(socLibelle);
				}

				// The first société with a given sigle is kept; later ones with the same sigle are
				// journaled with LOG_1021 and dropped.
				if (!this.societes.containsKey(socSigle)) {
					this.societes.put(socSigle, societe);
				} else {

					String msg = JournalUtil.getInfo("LOG_1021", socSigle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

				}
			}
		}
	}

	/**
	 * Requête envoyée au serveur initialisant les objet Groupement
	 */
	private void initGroupement() {
		String codeFin = "34";
		for (TrameReponse rep = envoyerTrame("LA50000\r"); !erreur && !rep.getReponse().equals(codeFin); rep = envoyerTrame("AS\r")) {
			if (!rep.getReponse().equals(codeFin)) {

				Groupement groupement = new Groupement(rep);

				String numSoc = groupement.numSociete.getValeur();
				String sigle = groupement.sigle.getValeur();
				String libelle = groupement.libelle.getValeur();

				String niv2 = groupement.sigleNiv2.getValeur();
				String niv3 = groupement.sigleNiv3.getValeur();
				String niv4 = groupement.sigleNiv4.getValeur();
				String niv5 = groupement.sigleNiv5.getValeur();

				if (sigle == null || sigle.isEmpty()) {

					String msg = JournalUtil.getInfo("LOG_1020", "GROUPEMENT", libelle);
					String msgId = "MSG_ID_DIALOG_PBX";

					journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(3));

					continue;
				}

				if (libelle == null || libelle.trim().isEmpty()) {
					libelle = sigle;
					groupement.libelle.setValeur(libelle);
				}

				// The key is numSoc, then each hierarchy level in order up to the first empty one,
				// then the sigle. Example: numSoc "01", niv2 "A", niv3 "B", niv4 empty, niv5 "D",
				// sigle "X" gives "01ABX"; niv5 is dropped because niv4 is empty. The same key
				// replaces any earlier groupement.
				String clef = numSoc;

				if (niv2 != null && !niv2.isEmpty()) {
					if (niv3 != null && !niv3.isEmpty()) {
						if (niv4 != null && !niv4.isEmpty()) {
							if (niv5 != null && !niv5.isEmpty()) {
								clef += niv2 + niv3 + niv4 + niv5 + sigle;
							} else {
								clef += niv2 + niv3 + niv4 + sigle;
							}

						} else {
							clef += niv2 + niv3 + sigle;

						}

					} else {
						clef += niv2 + sigle;
					}

				} else {
					clef += sigle;
				}

				this.groupements.put(clef, groupement);
			}
		}
	}

	/**
	 * @param las
	 *            Selections d'annuaire
	 * @param at
	 *            Type d'annuaire
	 */
	private void initFicheInterne(Set<Annuaireselection> las, Annuairetype at) {

		File fichierExportAnnuaire = getFichierExportAnnuaire(at);
		String encodage = getEncodageAnnuaire(at);

		PrintWriter pw = null;
		// If the file cannot be opened, the error is journaled at level 2 and no fiche is
		// requested from the server.
		try {
			pw = new PrintWriter(fichierExportAnnuaire, encodage);
		} catch (Exception e) {

			String msg = JournalUtil.getInfo("LOG_1022", fichierExportAnnuaire.getAbsolutePath(), e.getMessage());
			String msgId = "MSG_ID_IMPORT_AI_MC6500";

			journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(2));

			e.printStackTrace();
			return;
		}

		try {
			ecrireChampEnTete(at, pw);
			// Fiches are read with RE first, then one FS per fiche, until the reply is "19" or the
			// connection fails.
			String codeFin = "19";
			TrameReponse rep = envoyerTrame("RE\r");
			while (!erreur && !rep.getReponse().equals(codeFin)) {
				if (!rep.getReponse().equals(codeFin)) {

					FicheInterne ficheInterne = new FicheInterne(rep);
					Map<String, String> relationBaseAnnuaire = ficheInterne.getRelationBaseAnnuaire(this.societes, this.groupements,
							this.fonctions, this.genres, this.sites, this.frais);
					ecrire(pw, at, relationBaseAnnuaire);
				}
				rep = envoyerTrame("FS\r");
			}
		} finally {
			pw.flush();
			pw.close();
		}
	}

	/**
	 * @param las
	 *            Selections d'annuaire
	 * @param at
	 *            Type d'annuaire
	 */
	private void initFicheExterne(Set<Annuaireselection> las, Annuairetype at) {
		
		File fichierExportAnnuaire = getFichierExportAnnuaire(at);
		String encodage = getEncodageAnnuaire(at);

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(fichierExportAnnuaire, encodage);
		} catch (Exception e) {

			String msg = JournalUtil.getInfo("LOG_1023", fichierExportAnnuaire.getAbsolutePath(), e.getMessage());
			String msgId = "MSG_ID_IMPORT_AI_MC6500";

			journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(2));
			e.printStackTrace();
			return;
		}

		try {
			ecrireChampEnTete(at, pw);
			String codeFin = "19";
			// Same loop as the internal read; only the opening RE frame differs.
			TrameReponse rep = envoyerTrame("RE                                                   EXTERNE\r");
			while (!erreur && !rep.getReponse().equals(codeFin)) {
				if (!rep.getReponse().equals(codeFin)) {

					FicheExterne ficheExterne = new FicheExterne(rep);
					Map<String, String> relationBaseAnnuaire = ficheExterne.getRelationBaseAnnuaire(this.societes, this.groupements,
							this.fonctions, this.genres, this.sites, this.frais);
					ecrire(pw, at, relationBaseAnnuaire);
				}
				rep = envoyerTrame("FS\r");
			}
		} finally {
			pw.flush();
			pw.close();
		}
	}

	/**
	 * Ecrire le champ en tête des colonnes CSV
	 * 
	 * @param at
	 *            Type d'annuaire
	 * @param pw
	 *            Buffer sur fichier annuaire temporaire
	 */
	private void ecrireChampEnTete(Annuairetype at, PrintWriter pw) {
		// The header is written only when premiereligne is 1. Its column order comes from the same
		// collection that ecrire iterates, so header and rows line up.
		if (at.getPremiereligne().intValue() == 1) {

			CsvFormater csvFormater = new CsvFormater(at);
			for (Annuaireselection a : at.getAnnuaireselectionCollection()) {
				csvFormater.ajouterValeur(a.getChamp());
			}

			pw.println(csvFormater.getValeurs());
		}
	}

	/**
	 * Writes one CSV row per fiche. A selected field missing from the map is written as an empty
	 * value, so every row has the same number of columns.
	 */
	private void ecrire(PrintWriter pw, Annuairetype at, Map<String, String> relationBaseAnnuaire) {
		CsvFormater csvFormater = new CsvFormater(at);

		for (Annuaireselection as : at.getAnnuaireselectionCollection()) {
			String val = relationBaseAnnuaire.get(as.getChamp());
			if (val == null) {
				val = "";
			}
			csvFormater.ajouterValeur(val);
		}

		// Append ficheressource in buffer file
		pw.println(csvFormater.getValeurs());
	}

	/**
	 * Récupérer le fichier annuaire temporaire
	 * 
	 * @param at
	 *            Type d'annuaire
	 * @return Fichier annuaire temporaire
	 */
	private File getFichierExportAnnuaire(Annuairetype at) {
		return new File(repExport + File.separatorChar + getNomFichierExportAnnuaire(at));
	}

	/**
	 * Récupérer l'encodage d'un type d'annuaire
	 * 
	 * @param at
	 *            Type d'annuaire
	 * @return Encodage
	 */
	private String getEncodageAnnuaire(Annuairetype at) {
		// A null or unsupported encoding falls back to UTF8; only the unsupported case is
		// journaled, at level 4.
		String encodage = at.getEncodage();
		if (encodage == null) {
			encodage = "UTF8";
		} else if (!Charset.isSupported(encodage)) {

			String msgEncodage = JournalUtil.getInfo("LOG_1013", encodage);
			String msgIdEncodage = "MSG_ID_ERR_ENCODAGE";

			journalService.creerJournal(msgEncodage, msgIdEncodage, journalApplication, Integer.valueOf(4));

			encodage = "UTF8";
		}
		return encodage;
	}

	/**
	 * Récupérer le nom du fichier annuaire temporaire qui sera exporté
	 * 
	 * @param at
	 *            Type d'annuaire
	 * @return Nom du fichier temporaire
	 */
	private String getNomFichierExportAnnuaire(Annuairetype at) {
		return AnnuaireUtil.creerNomFichierAnnuaire(at, parai.getSourceacq().getSourceacq());
	}

	/**
	 * Gérer la connexion au serveur
	 * 
	 * @return true si la connexion a bien été effectuée pas d'erreur détectée
	 */
	private boolean connexion() {
		try {
			this.cnx.connexion();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = JournalUtil.getInfo("LOG_1024", TcpConnexion.getAdresse(), Integer.valueOf(TcpConnexion.getPort()), e.getMessage());
			String msgId = "MSG_ID_IMPORT_AI_MC6500";
			journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(2));
			erreur = true;
			return false;
		}
	}

	/**
	 * Permet d'envoyer une requête au serveur
	 * 
	 * @param trame
	 * @return Réponse du serveur
	 */
	public TrameReponse envoyerTrame(String trame) {
		// On IOException the reply stays "ERREUR", the error is journaled at level 2 and the
		// connection is marked in error, which ends the reading loops. Every exchange is then
		// journaled at level 5 with its frame and reply, whether it succeeded or not.
		String reponse = "ERREUR";
		try {
			reponse = this.cnx.envoyerTrame(trame);
		} catch (IOException e) {
			String msg = JournalUtil.getInfo("LOG_1025", trame, e.getMessage());
			String msgId = "MSG_ID_IMPORT_AI_MC6500";
			journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(2));
			e.printStackTrace();
			erreur = true;
		}
		String msg = JournalUtil.getInfo("LOG_1026", trame, reponse);
		String msgId = "MSG_ID_DIALOG_PBX";
		journalService.creerJournal(msg, msgId, journalApplication, Integer.valueOf(5));

		return new TrameReponse(reponse);
	}

	@Override
	public void copierFichiersAnnuaire(String repCopie) {
		
		// A connection failure is already journaled inside connexion(); nothing is read and no
		// file is written.
		if(!connexion()){
			return;
		}

		// repExport is set here, before any fiche read builds a file path from it.
		this.repExport = repCopie;

		// Envoi de la trame d'initiation de la communication
		String reponse = envoyerTrame("DS002\r").getReponse();

		// Any reply other than OK stops the import before the password frame is sent.
		if (!reponse.equals("OK")) {
			this.deconnexion();
			return;
		}

		// Identification is sent only after DS002 has been answered with OK.
		reponse = envoyerTrame("ID" + pwd + "\r").getReponse();

		if (!reponse.equals("OK")) {
			this.deconnexion();
			return;
		}

		// Correspond à la requête LECTURE TABLE
		this.initSociete();
		this.initGroupement();

		this.initGenre();
		this.initFonction();
		this.initSite();

		// The array always has three slots; a type not configured in Parai stays null and is
		// skipped.
		for (Annuairetype at : this.annuairesType) {
			if (at == null) {
				continue;
			}

			int modele = at.getModele();

			Set<Annuaireselection> las = at.getAnnuaireselectionCollection();
			// A type with no selected field is skipped, so no empty export file is created for it.
			if (las == null || las.size() <= 0) {
				continue;
			}

			// Lecture des fiches correspondant au modèle du type d'annuaire
			if (modele == TcpConnexionMC6500.ANNUAIRE_INTERNE) {
				this.initFicheInterne(las, at);
			} else if (modele == TcpConnexionMC6500.ANNUAIRE_EXTERNE) {
				this.initFicheExterne(las, at);
			}

		}

		this.deconnexion();
	}

	/**
	 * A failure while closing is printed but not journaled.
	 */
	private void deconnexion() {
		try {
			this.cnx.deconnexion();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isConnexionEnErreur(){
		return erreur;
	}

}
