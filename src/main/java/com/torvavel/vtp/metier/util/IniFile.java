/*
 * Reads and writes key=value configuration files grouped into bracketed sections, in the .ini,
 * .ftv4 and .properties formats. A load from a path or a stream picks the format and runs lire,
 * which builds Section objects in file order and attaches each block of comment lines to the next
 * property. A path load also remembers the file, so recharger and sauvegarder can reuse it.
 * Section and key names pass through normaliser both when stored and when looked up, so unless
 * case is respected they match lowercased and without accents. Callers read with getValeur and the
 * typed helpers, change values with setValeur, then sauvegarder rewrites the remembered file
 * through a temporary copy.
 */
package com.torvavel.vtp.metier.util;

import com.torvavel.vtp.metier.IniProprietee;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gère les fichiers au format ini eventuellement une variante que nous avons 
 * définie pour les fichiers de de conf VTP
 *
 */
public class IniFile {

	/**
	 * Known formats: each constant except INCONNUE holds its lowercase suffix with the leading
	 * dot, which trouver matches, and the character that starts a comment line in that format;
	 * INCONNUE keeps both null.
	 */
	public enum Extension {
		INCONNUE, V3(".ini","'"), V4(".ftv4","'"), PROPERTIES(".properties","#") ;
		private String extension=null;
		private String caractereCommentaire=null;
		public String getExtension() {
			return extension;
		}
		Extension() {
			
		}
		Extension(String extension,String caractereCommentaire) {
			this.extension=extension;
			this.caractereCommentaire=caractereCommentaire;
		}
	}
	/**
	 * When false, normaliser folds section and key names to lowercase without accents, so "Réseau"
	 * and "reseau" reach the same entry.
	 */
	private boolean respectCasse=false;
	/**
	 * Charset name used for both reading and writing; null means the platform default charset of
	 * InputStreamReader and FileWriter.
	 */
	private String encodage=null;
	/**
	 * Contient toutes les infos d'une section :
	 * - les propriétés 
	 * 
	 *
	 */
	class Section {
		private String nom;
		/**
		 * Plain values by key, kept in step with proprietes by both put methods; a LinkedHashMap
		 * keeps keys in file order, and a key that is put again keeps its place.
		 */
		private Map<String,String> valeurs=new LinkedHashMap<String,String>(); 
		/**
		 * Same keys with the comment block that preceded each one; sauvegarder writes from this
		 * map, not from valeurs.
		 */
		private Map<String,IniProprietee> proprietes=new LinkedHashMap<String,IniProprietee>();
		public Section(String nom) {
			this.nom=nom;
		}
		public String getNom() {
			return nom;
		}
		/**
		 * Returns null both for a missing key and for a key written as "clef=" with nothing after
		 * the sign.
		 */
		public String getValeur(String clef) {
			String valeur=null;
			if (valeurs.containsKey(clef)) {
				valeur=valeurs.get(clef);
			}
			return valeur;
		}
		/**
		 * Live view of the map, so a change made through an entry reaches the section.
		 */
		public Set<Map.Entry<String,String>> getValeurs() {
			return valeurs.entrySet();
		}
		public Set<Map.Entry<String,IniProprietee>> getProprietes() {
			return proprietes.entrySet();
		}
		public boolean contains(String clef) {
			boolean result=false;
			result=valeurs.containsKey(clef);
			return result;
		}
		/**
		 * Replaces any comment already held for that key with none.
		 */
		public void put(String clef,String valeur) {
			valeurs.put(clef, valeur);
			proprietes.put(clef,new IniProprietee(clef,valeur,null));
		}
		public void put(String clef,String valeur,String commentaire) {
			valeurs.put(clef, valeur);
			proprietes.put(clef,new IniProprietee(clef,valeur,commentaire));

		}

	}
	
	/**
	 * Prints every section and its plain values to standard output, in stored order.
	 */
	public void afficher() {
		Set<String> sections=getSections();
		for (String section:sections) {
			System.out.println("Section="+section);
			Set<Map.Entry<String,String>> props=getValeurs(section);
			for (Map.Entry<String,String> e:props) {
				String propNom=e.getKey();
				String propVal=e.getValue();
				System.out.println("prop nom="+propNom+", propVal="+propVal);
			}
		}
	}
	/**
	 * Format of the loaded data; stays INCONNUE until a load, and sets the comment character in
	 * lire and whether sauvegarder writes section headers.
	 */
	private Extension extension=Extension.INCONNUE;
	/**
	 * Sections by normalised name, in insertion order; loads add to this map, and only recharger
	 * replaces it.
	 */
	private Map<String,Section> sections=new LinkedHashMap<String,Section>();
	/**
	 * Target of sauvegarder and recharger; set by a successful path load or setFichier and cleared
	 * by a stream load, and when it is null sauvegarder returns false.
	 */
	private File fichier=null;
	/**
	 * Chargement du fichier
	 * @param cheminFichier chemin complet du fichier ini
	 * @throws Exception 
	 */
	public void charger(String cheminFichier) throws Exception {
		// A null or blank path returns without loading or throwing and leaves the current content
		// untouched.
		if (cheminFichier==null || cheminFichier.trim().isEmpty()) {
			return;
		}
		charger(new File(cheminFichier));
	}
	/**
	 * Chargement du fichier
	 * @param fichier
	 * @throws Exception 
	 */
	private void charger(File fichier) throws Exception {
		// The format comes from the suffix before anything is read, so an unknown suffix throws
		// without touching sections.
		if (fichier==null || !fichier.isFile() || !fichier.exists()) {
			throw new Exception("Le fichier n'éxiste pas ! ("+(fichier==null?"null":fichier.getAbsolutePath())+")");
		}
		extension=detecterExtension(fichier);
		if (extension==Extension.INCONNUE) {
			throw new Exception("L'extension du fichier est inconnue !");
		}
		try (FileInputStream fis = new FileInputStream(fichier)) {
			InputStreamReader isr = null;
			if (encodage==null) {
				isr = new InputStreamReader(fis);
			} else {
				isr = new InputStreamReader(fis, encodage);
			}
			BufferedReader br=new BufferedReader(isr);
			try {
				lire(br);
			} finally {
				br.close();
				isr.close();
				fis.close();
			}
		}
		// Set only after lire succeeds, so a failed read keeps the previous file as the save
		// target.
		this.fichier=fichier;
	}

	/**
	 * Chargement d'un flux
	 * @param ins
	 * @param extension
	 * @throws Exception 
	 */
	public void charger(InputStream ins,Extension extension) throws Exception {
		if (ins==null) {
			throw new Exception("Flux null");
		}
		// Stored before the check, so an INCONNUE argument stays the current format even though
		// the call throws.
		this.extension=extension;
		if (extension==Extension.INCONNUE) {
			throw new Exception("L'extension du fichier est inconnue !");
		}
		InputStreamReader isr = null;
		if (encodage==null) {
			isr = new InputStreamReader(ins);
		} else {
			isr = new InputStreamReader(ins, encodage);
		}
		BufferedReader br=new BufferedReader(isr);
		try {
			lire(br);
		} finally {
			br.close();
			isr.close();
		}
		// Stream data has no file behind it, so sauvegarder returns false and recharger throws
		// until setFichier supplies one.
		fichier=null;
	}
	/**
	 * Lit les sections, propriétés et commentaires
	 * @param br
	 * @throws IOException
	 */
	private void lire(BufferedReader br) throws IOException {
		// Line-by-line pass: section is the section currently receiving properties, and
		// commentaire gathers comment lines until a property takes them.
		String ligne="";
		Section section=null;
		StringBuilder commentaire=null;
		while ((ligne=br.readLine())!=null) {
			if (section==null) {
				// Properties files have no headers, so the first line opens the single section
				// that holds every property.
				if (extension.equals(Extension.PROPERTIES)) {
					// property -> forcément une section
					section=new Section("Aucune");
					this.ajouterSection(section);
				}
			}
			// A header needs a closing bracket and a non-blank name: "[Reseau]" opens "reseau",
			// while "[]" or "[abc" sets section to null, and properties are then dropped until the
			// next valid header.
			if (ligne.startsWith("[")) {
				boolean erreurCreationSection=true;
				int finNomSection=ligne.indexOf("]");
				if (finNomSection!=-1) {
					String nom=ligne.substring(1, finNomSection);
					if (nom!=null && !nom.trim().isEmpty()) {
						nom=normaliser(nom);
						section=new Section(nom);
						this.ajouterSection(section);
						erreurCreationSection=false;
					}
				}
				if (erreurCreationSection) {
					section=null;
				}
			} else if (section!=null && !ligne.startsWith(";") && !ligne.startsWith(extension.caractereCommentaire)) {
				// Splits at the first '=', so "url=a=b" gives key "url" and value "a=b"; neither
				// part is trimmed, so "nom = x" stores key "nom " with value " x", and a line with
				// no '=' is ignored.
				int posSeparateur=ligne.indexOf("=");
				if (posSeparateur!=-1) {
					String clef=ligne.substring(0, posSeparateur);
					String valeur=null;
					if (posSeparateur+1<ligne.length()) {
						valeur=ligne.substring(posSeparateur+1, ligne.length());
					}
					if (clef==null || clef.trim().isEmpty()) {
						continue;
					} else {
						clef=normaliser(clef);
						// The pending comment block goes to this property and is then reset, so
						// each block is attached to exactly one property.
						if (commentaire!=null) {
							section.put(clef, valeur,commentaire.toString());
							commentaire=null;
						} else {
							section.put(clef, valeur);
						}
					}
				}
			} else {
				// Comment lines are kept verbatim with CRLF added, including those read before any
				// section, which then attach to the first property read.
				if (ligne.startsWith(extension.caractereCommentaire)) {
					if (commentaire==null) {
						commentaire=new StringBuilder();
					}
					commentaire.append(ligne).append("\r\n");
				}
			}
		}

	}	
	public boolean estV3() {
		if (extension==Extension.V3) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Takes the text from the last dot and lowercases it: "Conf.INI" gives ".ini" and V3, while
	 * "conf" and "conf." give INCONNUE.
	 */
	private Extension detecterExtension(File fichier) {
		Extension extension=null;
		String nomFichier=fichier.getName();
		int posExt=nomFichier.lastIndexOf(".");
		if (posExt!=-1) {
			if (posExt+1<nomFichier.length()) {
				String ext=nomFichier.substring(posExt, nomFichier.length());
				ext=ext.toLowerCase();
				extension=trouver(ext);
			} else {
				extension=Extension.INCONNUE;
			}

		} else {
			extension=Extension.INCONNUE;
		}
		return extension;
	}
	
	/**
	 * @param extStr
	 * @return
	 */
	private Extension trouver(String extStr) {
		for (Extension ext : Extension.values()) {
			// INCONNUE has no suffix and is skipped, so a suffix with no match reaches the
			// fallback below.
			if (ext.getExtension()==null)
				continue;
			if (extStr.equals(ext.getExtension())) {
				return ext;
			}
		}
		return Extension.INCONNUE;
	}
	
	public Extension getExtension() {
		return extension;
	}
	public IniFile() {
		
	}
	/**
	 * Constructeur
	 * @param respectDelaCase
	 */
	public IniFile(boolean respectDelaCase) {
		super();
		// With true, names are stored and looked up exactly as written.
		this.respectCasse=respectDelaCase;
	}
	/**
	 * Constructeur
	 * @param respectDelaCase
	 * @param encodage 
	 */
	public IniFile(boolean respectDelaCase,String encodage) {
		this(respectDelaCase);
		this.encodage= encodage;
	}	
	/**
	 * The sections are emptied before fichier is read again, so a failed reread, including when
	 * fichier is null, leaves no sections.
	 */
	public void recharger() throws Exception {
		sections=new LinkedHashMap<String, IniFile.Section>();
		charger(fichier);
	}
	/**
	 * Indique si la section existe
	 * @param sectionNom
	 * @return
	 */
	public boolean existeSection(String sectionNom) {
		boolean result=false;
		// The name is normalised just as it is on storage, so with case not respected a lookup in
		// any case or accent form matches.
		result=sections.containsKey(normaliser(sectionNom));
		return result;
	}
	/**
	 * Ajoute une section
	 * @param section
	 */
	private void ajouterSection(Section section) {
		// If a section of that name already exists, it is kept and the new object is not stored.
		if (!sections.containsKey(section.getNom())) {
			sections.put(section.getNom(), section);
		}
	}
	/**
	 * Ajoute une section
	 * @param nom
	 */
	public void ajouterSection(String nom) {
		ajouterSection(new Section(normaliser(nom)));
	}	
	/**
	 * Retourne la section correspondant au nom en clef
	 * @param clef
	 * @return
	 */
	private Section getSection(String clef) {
		return sections.get(normaliser(clef));
	}

	/**
	 * Nom de section ou de clef tel qu'il est rangé : en minuscules et sans accents si la casse n'est pas respectée
	 * @param nom
	 * @return
	 */
	private String normaliser(String nom) {
		// With case not respected, "Élément" becomes "élément" and then "element"; a null name
		// passes through unchanged.
		if (!respectCasse && nom!=null) {
			nom=supprimerAccents(nom.toLowerCase());
		}
		return nom;
	}

	/**
	 * Supprimer les accents
	 * @param source
	 * @return
	 */
	private String supprimerAccents(String source) {
		// NFD splits each accented letter into its base letter plus a combining mark in
		// U+0300–U+036F, and removing that range leaves the base letters.
		return Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("[\u0300-\u036F]", "");
	}
	/**
	 * 
	 * @param sectionNom
	 * @param prop
	 * @return
	 */
	public String getValeur(String sectionNom,String prop) {
		// Null when the section or the key is missing, or when the key has no value.
		String val=null;
		if (existeSection(sectionNom)) {
			val=getSection(sectionNom).getValeur(normaliser(prop));
		}
		return val;
	}
	
	/**
	 * Creates the section when it is missing; for an existing key, the stored comment is carried
	 * over and its place in save order is kept.
	 */
	public void setValeur(String sectionNom,String propClef,String propVal) {
		Section section=null;
		if (this.existeSection(sectionNom)) {
			section=getSection(sectionNom);
		} else {
			section=new Section(normaliser(sectionNom));
			ajouterSection(section);
		}
		propClef=normaliser(propClef);
		IniProprietee prop=section.proprietes.get(propClef);
		section.put(propClef, propVal, prop!=null?prop.getCommentaire():null);
	}
	/**
	 * 
	 * @param sectionNom
	 * @return
	 */
	public Set<Map.Entry<String, String>> getValeurs(String sectionNom) {
		// A missing section gives a new empty set; a found one gives the section's live view.
		Section section=getSection(sectionNom);
		if (section!=null) {
			return section.getValeurs();
		} else {
			return new HashSet<Map.Entry<String, String>>();
		}
	}
	/**
	 * 
	 * @param sectionNom
	 * @return
	 */
	public Set<Map.Entry<String, IniProprietee>> getProprietes(String sectionNom) {
		Section section=getSection(sectionNom);
		if (section!=null) {
			return section.getProprietes();
		} else {
			return new HashSet<Map.Entry<String,IniProprietee>>();
		}
	}
	/**
	 * Live key view in insertion order, which is the order in which sauvegarder writes the
	 * sections.
	 */
	public Set<String> getSections() {
		return sections.keySet();
	}
	/**
	 * Sauvegarde
	 * @return false si le fichier n'a pas été écrit
	 */
	public boolean sauvegarder() {
		// Only data that has a file, from a path load or from setFichier, can be saved.
		if (fichier==null) {
			return false;
		}
		StringBuilder sbProp=null;
		StringBuilder sbSection=null;
		BufferedWriter bw = null;
		boolean erreur=false;
		File fichierOriginale=new File(fichier.getAbsolutePath()+".originale");
		File fichierTmp=new File(fichier.getAbsolutePath()+".tmp");
		File fichierOld=new File(fichier.getAbsolutePath()+".old");
		try {
			if (encodage==null) {
				bw=new BufferedWriter(new FileWriter(fichierTmp));
			} else {
				bw=new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(fichierTmp.getAbsolutePath()), 
								encodage));				
			}
			Iterator<String> iterSections=getSections().iterator();
			while (iterSections.hasNext()) {
				String section=iterSections.next();
				// Properties files get no header line, so the properties of their single section
				// are written bare.
				if (!extension.equals(Extension.PROPERTIES)) {
					sbSection=new StringBuilder();
					sbSection.append("[").append(section).append("]").append("\r\n");
					bw.write(sbSection.toString());
				}
				Set<Map.Entry<String,IniProprietee>> properties=getProprietes(section);

				for (Iterator<Map.Entry<String,IniProprietee>> itProp=properties.iterator();itProp.hasNext();) {
					sbProp=new StringBuilder();
					Map.Entry<String,IniProprietee> entry=itProp.next();
					IniProprietee prop=entry.getValue();
					String ligne="";
					// A stored comment block already ends with CRLF, so it sits on the lines just
					// above its property; each property is followed by a blank line.
					if (prop.getCommentaire()!=null) {
						sbProp.append(prop.getCommentaire());
					}
					// A null value is written as "clef=", which lire reads back as null.
					String propVal=prop.getValeur()!=null?prop.getValeur():"";
					sbProp.append(prop.getClef()).append("=").append(propVal).append("\r\n\r\n");
					bw.write(sbProp.toString());
				}
			}

		} catch (Exception e) {
			// Any failure while opening or writing marks the save as failed.
			e.printStackTrace();
			erreur=true;
		} finally {
			if (bw!=null) {
				try {
					bw.flush();
					bw.close();
				} catch (java.io.IOException e) {
					erreur=true;
					e.printStackTrace();
				}
				// On failure only the temporary file is removed, and the current file is left in
				// place.
				if (erreur) {
					fichierTmp.delete();
				} else {
					// The first successful save keeps the pre-save content under ".originale";
					// later saves overwrite the file with no further backup.
					if (!fichierOriginale.exists()) {
						// renommer le fichier original
						new File(fichier.getAbsolutePath()).renameTo(fichierOriginale);
					} else {
						// supprimer le fichier courant 
						new File(fichier.getAbsolutePath()).delete();
					}
					fichierTmp.renameTo(new File(fichier.getAbsolutePath()));
				}
			}
		}
		return !erreur;
	}
	/**
	 * Réinterprète la valeur à partir de ses octets dans l'encodage donné
	 * @param value
	 * @param encodage
	 * @return
	 */
	private String convertir(String value,String encodage) {
		String valConv=null;
		try {
			valConv=new String(value.getBytes(encodage));				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			valConv="ERREUR";
		}
		return valConv;
	}
	public File getFichier() {
		return fichier;
	}
	public void setFichier(File fichier) {
		this.fichier = fichier;
	}

	/*-----------------------------
	 * Méthodes utilitaires   
	 *-----------------------------*/
	
	/**
	 * Retourner la valeur d'un paramétre de type entier
	 * 
	 * @param section
	 * @param prop
	 * @return null, si pas de paramétre
	 */
	public Integer getEntier(String section,String prop) {
		// " 42 " gives 42; a missing or blank value, or one like "4x", gives null.
		String para=getValeur(section, prop);
		Integer p = null;
		if(para!= null && !para.trim().isEmpty()) {
			try {
				p=Integer.parseInt(para.trim());
			} catch (Exception e) {
				p=null;
			}
		}
		return p;
	}
	
	/**
	 * Retourner la valeur d'un paramétre de type chaine
	 * 
	 * @param section
	 * @param prop
	 * @return renvoie null, si pas de paramétre
	 */
	public String getChaine(String section,String prop) {
		// The trimmed value, or null when it is missing or blank.
		String para=getValeur(section, prop);
		String chaine=null;
		if(para!= null && !para.trim().isEmpty()) {
			try {
				chaine=para.trim();
			} catch (Exception e) {
				chaine=null;
			}
		}
		return chaine;
	}
	/**
	 * Retourner la valeur d'un paramétre de type réel
	 * 
	 * @param section
	 * @param prop
	 * @param defaut
	 * @return defaut, si pas de paramétre ou s'il n'est pas un nombre
	 */
	public double getParaDouble(String section,String prop,double defaut) {
		// Reads through getChaine, so surrounding spaces are ignored; "3.5" gives 3.5, while "3,5"
		// fails to parse and returns defaut.
		String para=getChaine(section, prop);
		if (para==null) {
			return defaut;
		}
		try {
			return Double.parseDouble(para);
		} catch (NumberFormatException e) {
			return defaut;
		}
	}
	public static void main(String [] args) throws Exception {
		// Manual check: loads a file with case kept, changes the value of the first property of
		// section "TEST" through its IniProprietee, and saves.
		IniFile fichierConf=new IniFile(true);
		fichierConf.charger("/usr/local/vtp-manager/conf/conf test win.ini");
		Set<Map.Entry<String,IniProprietee>> props=fichierConf.getProprietes("TEST");
		props.iterator().next().getValue().setValeur("vive les accents é à è ù");
		fichierConf.sauvegarder();
	}
}
