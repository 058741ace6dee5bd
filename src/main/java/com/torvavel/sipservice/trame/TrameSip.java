/*
 * Parses the text of a SIP PUBLISH voice-quality report into a map of line name to raw value, then
 * turns that map into a Ticketsip. The constructor parses once and fills champs. The getValeur
 * overloads read either a whole line or a KEY=value property from it. getTicketSip calls them to
 * fill the ticket and returns null when a configured Filtreticketsip matches. Warnings about
 * missing data depend on isTransparance and carry msgHeaderHtml as a prefix.
 */
package com.torvavel.sipservice.trame;

import com.torvavel.sipservice.journal.Logger;
import com.torvavel.vtp.metier.Filtreticketsip;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.util.CadrageUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.beanutils.BeanUtils;

public class TrameSip {

	/**
	 * Trims a sample identifier the way formaterIdentificationDuPoste does with a limit of 10: a
	 * leading minus is dropped, then the first 10 characters are kept, so this prints 0123456789.
	 */
	public static void main(String[] args) {
		String fromID = "0123456789abcde";
		if (fromID != null) {
			if (fromID.startsWith("-")) {
				fromID = fromID.replaceFirst("-", "");
			}
			if (fromID.length()>10) {
				fromID = fromID.substring(0, 10);
			}
		}
		System.out.println(fromID);
	}
	
	
	/**
	 * A sample frame in the layout the constructor parses: SIP headers, a blank line, then one
	 * Name:value line per report section, with properties written as KEY=value separated by
	 * spaces.
	 */
	private static String TRAME_TEST = "PUBLISH sip:203.0.113.10:777 SIP/2.0\r\n" +
									   "Via: SIP/2.0/UDP 10.0.0.151;branch=z9hG4bK0009a802072138c02\r\n" +
									   "Max-Forwards: 70\r\n" +
									   "From: <sip:3124@10.0.0.4:5060>;tag=4b7a3340d5\r\n" +
									   "To: <sip:203.0.113.10:777>\r\n" +
									   "Call-ID: eec30b347e9dbf17\r\n" +
									   "CSeq: 27404 PUBLISH\r\n" +
									   "Event: vq-rtcpxr\r\n" +
									   "Expires: 3600\r\n" +
									   "User-Agent: Aastra 55i/3.2.2.2064\r\n" +
									   "Content-Type: application/vq-rtcpxr\r\n" +
									   "Content-Length: 607\r\n" +
									   "\r\n" +
									   "VQSessionReport: CallTerm\r\n" +
									   "LocalMetrics:\r\n" +
									   "Timestamps:START=2012-06-21T13:59:53Z STOP=2012-06-21T14:03:08Z\r\n" +
									   "SessionDesc:PT=8 PD=\"G.711 aLaw\" SR=8000 PPS=50 PLC=0 SSUP=off\r\n" +
									   "CallID:1893df35822907e3\r\n" +
									   "FromID:<sip:3124@10.0.0.4:5060>\r\n" +
									   "ToID:<sip:00123456789@10.0.0.4:5060;user=phone>\r\n" +
									   "LocalAddr:IP=10.0.0.151 PORT=40000 SSRC=0x47e27eab\r\n" +
									   "RemoteAddr:IP=10.0.0.6 PORT=40000 SSRC=0x0\r\n" +
									   "JitterBuffer:JBA=3 JBR=0 JBN=0 JBM=1 JBX=300\r\n" +
									   "PacketLoss:NLR=0.0 JDR=0.0\r\n" +
									   "BurstGapLoss:BLD=0.0 BD=0 GLD=0.0 GD=0 GMIN=16\r\n" +
									   "Delay:RTD=0 ESD=55 SOWD=0 IAJ=0 MAJ=0\r\n" +
									   "Signal:SL=-21 NL=-64 RERL=75\r\n" +
									   "QualityEst:EXTRI=127 MOSLQ=4.2 MOSCQ=4.2\r\n";
	/**
	 * Line name to trimmed value for every parsed line of the frame; for a repeated name only the
	 * first value is kept.
	 */
	private Map<String, String> champs = new HashMap<String, String>();
	
	/**
	 * Prefix put in front of the log and console messages produced for this frame.
	 */
	private String msgHeaderHtml;
	/**
	 * When false, the warnings about missing fields and identifiers are not logged.
	 */
	private boolean isTransparance = false;
	
	/**
	 * Filters whose match drops the ticket; null means no filtering.
	 */
	List<Filtreticketsip> filtres = null;
	
	private TrameSip() {
	}
	
	/**
	 * Splits the frame into champs. A frame with no VQSessionReport returns early and leaves
	 * champs empty. A report that has neither a LocalMetrics nor a Metrics line throws.
	 */
	public TrameSip(String trame, String msgHeaderHtml, boolean isTransparance, List<Filtreticketsip> filtres) throws TorvavelException {
		this.filtres = filtres;
		this.msgHeaderHtml = msgHeaderHtml;
		this.isTransparance = isTransparance;
		// If "PUBLISH sip:" is absent, parsing starts at the top of the frame.
		int lastIndexOfPos = Math.max(0, trame.indexOf("PUBLISH sip:"));
		int indexOfChamp = -1;
		int indexOfValeur = -1;
		String champ = null;
		String valeur = null;

		// Everything from RemoteMetrics on is cut off, so remote lines never reach the map and
		// cannot collide with local names such as Delay.
		int indexofRemoteMetrics = -1;
		if ((indexofRemoteMetrics = trame.indexOf("RemoteMetrics")) != -1) {
			trame = trame.substring(0, indexofRemoteMetrics);
		}
		
		// A report written without its colon is rewritten to VQSessionReport: so that it parses
		// like any other line.
		boolean isSessionReport = false;
		if (trame.indexOf("VQSessionReport:") == -1) {
			if (trame.indexOf("VQSessionReport") != -1) {
				trame = trame.replace("VQSessionReport", "VQSessionReport:");
				isSessionReport = true;
			}
		} else {
			isSessionReport = true;
		}
		
		if (!isSessionReport) {
			return;
		}
		
		// Each line "Champ:valeur" of the frame becomes an entry of the map
		do {
			// Each pass takes the text from the previous line end up to the next colon as the
			// name, then up to the next line feed as the value. Moving to the line end skips
			// colons inside the value. Example: after Content-Length: 607, the blank line and
			// VQSessionReport: CallTerm, the name text starts with the line feed and the blank
			// line, trim leaves VQSessionReport, and the value is CallTerm.
			indexOfChamp = trame.indexOf(":", lastIndexOfPos);
			if (indexOfChamp != -1) {
				champ = trame.substring(lastIndexOfPos, indexOfChamp);
				lastIndexOfPos = indexOfChamp;
				indexOfValeur = trame.indexOf("\n", lastIndexOfPos);
				if (indexOfValeur != -1) {
					valeur = trame.substring(lastIndexOfPos + 1, indexOfValeur);
					lastIndexOfPos = indexOfValeur;
				} else {
					// A last line without its line break runs to the end of the frame.
					valeur = trame.substring(lastIndexOfPos + 1);
					lastIndexOfPos = trame.length();
				}
				// A name made only of whitespace is skipped. Trimming removes the line feed in
				// front of the name and the carriage return after the value. A line with no colon
				// has no name of its own, so it is joined to the front of the next line's name.
				if ((champ != null) && (!champ.trim().isEmpty())) {
					champ = champ.trim();
					champ = champ.replace("\r\n", "");
					if (valeur != null) {
						valeur = valeur.trim();
						valeur = valeur.replace("\r\n", "");
					}
					// On a repeated name the first value stays and the later one is only logged.
					if (!champs.containsKey(champ)) {
						champs.put(champ, valeur);
					} else {
						Logger.createJournalErreur("LOG_2036##" + msgHeaderHtml + "@@" + champ + "@@" + champs.get(champ) + "@@" + valeur, "MSG_ID_COLLECTE");
						System.err.println("Le champ [" + champ + "] existe d\ufffdj\ufffd dans la trame");
					}
				}
			}
			
		} while (indexOfChamp != -1);
		
		if ((!champs.containsKey("LocalMetrics")) && (!champs.containsKey("Metrics"))) {
			throw new TorvavelException("La trame ne poss\ufffdde pas de LocalMetrics !");
		}
	}
	
	/**
	 * Prints the buffer to standard output when it is non-empty and differs from lastTic; nothing
	 * is stored.
	 */
	public void extraireLesParametres(StringBuilder trame, String lastTic) {
		if ((trame != null) && (trame.length() > 0) && (!trame.toString().equals(lastTic))) {
			System.out.println(trame.toString());
		}
		
	}
	
	/**
	 * Returns the whole trimmed value of a line, or null when the frame had no line with that
	 * name.
	 */
	public String getValeur(String champ) {
		String champValeur = champs.get(champ);
		
		if (champValeur != null) {
			return champValeur;
		} 
		return null;
	}
	
	/**
	 * Reads a KEY=value property ended by a space; for example, prop RTD in RTD=0 ESD=55 gives 0.
	 */
	public String getValeur(String champ, String prop) {
		return getValeur(champ, prop, "=", " ");
	}
	
	public String getValeur(String champ, String prop, String operateur, String separateur) {
		return getValeur(champ, prop, operateur, separateur, true);
	}
	
	/**
	 * Finds prop at its first plain-text occurrence in the line value, then the next operateur
	 * after it. The value starts one character after the operateur's position and ends at the next
	 * separateur, or at the end of the line if there is none. Only the first character of
	 * operateur is skipped, so with =" the quote branch below removes the opening quote. Returns
	 * null when the line, prop or operateur is missing.
	 */
	public String getValeur(String champ, String prop, String operateur, String separateur, boolean logger) {
		String valeur = null;
		
		String champValeur = champs.get(champ);
		if (champValeur != null) {
			int pos = champValeur.indexOf(prop);
			if (pos != -1) {
				pos = champValeur.indexOf(operateur, pos);
				if (pos != -1) {
					int deb = pos + 1;
					String sep = separateur;
					// A quoted value ends at the closing quote rather than at the separator, so it
					// may contain spaces: PD="G.711 aLaw" SR=8000 gives G.711 aLaw. pos moves past
					// the opening quote so that the search does not stop on it.
					if ((deb < champValeur.length()) && (champValeur.charAt(deb) == '"')) {
						sep = "\"";
						pos = pos + 2;
						deb = deb + 1;
					}
					pos = champValeur.indexOf(sep, pos);
					if (pos != -1) {
						// A separator right after the operator yields an empty string, not null.
						if (deb < pos) {
							valeur = champValeur.substring(deb, pos);
						} else {
							valeur = "";
						}
					} else {
						valeur = champValeur.substring(deb, champValeur.length());
					}
				} else {
					// The warning is written only when the caller asked for logging and
					// isTransparance is on.
					if (logger && isTransparance) {
						String msg = msgHeaderHtml + "Impossible de trouver le s\u00e9parateur " + separateur + " pour le champ " + champ + " et la propri\u00e9t\u00e9 " + prop;
						Logger.createJournalAvertissement("LOG_2037##" + msgHeaderHtml + "@@" + separateur + "@@" + champ + "@@" + prop, "MSG_ID_COLLECTE");
						System.err.println(msg);
					}
				}
			}
		} else {
			if (logger && isTransparance) {
				Logger.createJournalAvertissement("LOG_2038##" + msgHeaderHtml + "@@" + champ + "@@" + prop, "MSG_ID_COLLECTE");
				System.err.println("Le champ [" + champ + "] n'existe pas");
			}
		}

		return valeur;
	}
	
	/**
	 * Builds one ticket from the parsed lines, or returns null when a filter matches. A number
	 * that fails to parse ends the method with NumberFormatException. Timestamps that fail both
	 * formats raise TorvavelException.
	 */
	public Ticketsip getTicketSip() throws NumberFormatException, TorvavelException {
		Ticketsip ticsip = new Ticketsip();

		// Identifiers are the user part of the SIP address: in <sip:1234@host> the text between
		// the colon after <sip and the @ is 1234. Passing false keeps a missing line from logging.
		String fromID		= getValeur("FromID"		, "<sip", ":", "@", false);
		String localID		= getValeur("LocalID"		, "<sip", ":", "@", false);
		String toId			= getValeur("ToID"			, "<sip", ":", "@", false);
		String remoteId		= getValeur("RemoteID"		, "<sip", ":", "@", false);
		// The text after ;user= up to > is read only to test whether it is present; see flux
		// below.
		String userPhoneToID= getValeur("ToID"			, ";user"	, "=", ">", false);
		String userPhoneRemoteID= getValeur("RemoteID"		, ";user"	, "=", ">", false);
		String dateStart	= getValeur("Timestamps"	, "START");
		String dateStop		= getValeur("Timestamps"	, "STOP");

		// The full ToID line, or else RemoteID, keeps any quoted display name for ncomplib further
		// down.
		String NCOMP_LIB	= getValeur("ToID");
		if (NCOMP_LIB == null) {
			NCOMP_LIB		= getValeur("RemoteID");
		}
		String MOSLQ		= getValeur("QualityEst"	, "MOSLQ");
		String MOSCQ		= getValeur("QualityEst"	, "MOSCQ");
		String RTD			= getValeur("Delay"			, "RTD");
		String ESD			= getValeur("Delay"			, "ESD");
		String SOWD			= getValeur("Delay"			, "SOWD");
		String IAJ			= getValeur("Delay"			, "IAJ");
		String MAJ			= getValeur("Delay"			, "MAJ");
		String JBA			= getValeur("JitterBuffer"	, "JBA");
		String JBR			= getValeur("JitterBuffer"	, "JBR");
		String JBN			= getValeur("JitterBuffer"	, "JBN");
		String JBM			= getValeur("JitterBuffer"	, "JBM");
		String JBX			= getValeur("JitterBuffer"	, "JBX");
		String NLR			= getValeur("PacketLoss"	, "NLR");;
		String JDR			= getValeur("PacketLoss"	, "JDR");;
		String BLD			= getValeur("BurstGapLoss"	, "BLD");;
		String BD			= getValeur("BurstGapLoss"	, "BD");;
		String GLD			= getValeur("BurstGapLoss"	, "GLD");;
		String GD			= getValeur("BurstGapLoss"	, "GD");;
		String GMIN			= getValeur("BurstGapLoss"	, "GMIN");;
		String SL			= getValeur("Signal"		, "SL");;
		String NL			= getValeur("Signal"		, "NL");;
		String RERL			= getValeur("Signal"		, "RERL");;
		String localaddr	= getValeur("LocalAddr"		, "IP");
		String remoteaddr	= getValeur("RemoteAddr"	, "IP");
		// PD is first read as a quoted value; when it is unquoted or comes out empty, the plain
		// space-ended form is read instead.
		String pd			= getValeur("SessionDesc"	, "PD", "=\"", "\" ", false);
		if ((pd == null) || (pd.trim().isEmpty())) {
			pd			= getValeur("SessionDesc"	, "PD");
		}
		String RLQ			= getValeur("QualityEst"	, "RLQ");
		String RCQ			= getValeur("QualityEst"	, "RCQ");
		String CSEQ			= getValeur("CSeq");

		// FromID wins over LocalID for the phone identifier, cut to 10 characters. Without either,
		// the identifier stays null and a warning may be logged.
		String postesip = null;
		if (fromID != null) {
			fromID = formaterIdentificationDuPoste(fromID, 10);
			postesip = fromID;
		} else if (localID != null) {
			localID = formaterIdentificationDuPoste(localID, 10);
			postesip = localID;
		} else {
			if (isTransparance) {
				Logger.createJournalAvertissement("LOG_2039##" + msgHeaderHtml + "@@" + CSEQ + "@@" + dateStart, "MSG_ID_COLLECTE");
			}
		}
		ticsip.setPostesip(postesip);
		

		// The called number takes ToID, else RemoteID, cut to 26 characters.
		if (toId != null) {
			toId = formaterIdentificationDuPoste(toId, 26);
			ticsip.setNcomp(toId);
		} else if (remoteId != null) {
			remoteId = formaterIdentificationDuPoste(remoteId, 26);
			ticsip.setNcomp(remoteId);
		} else {
			if (isTransparance) {
				Logger.createJournalAvertissement("LOG_2040##" + msgHeaderHtml + "@@" + CSEQ + "@@" + dateStart, "MSG_ID_COLLECTE");
			}
		}

		// flux is 1 when neither ToID nor RemoteID carries a ;user= parameter, otherwise 0.
		ticsip.setFlux( ((userPhoneToID == null) && (userPhoneRemoteID == null)) ? 1 : 0);
		
		Date date1 = null;
		Date date2 = null;
		// Timestamps are first read as XML Schema dateTime values, as in the START=...T...Z form.
		// The fallback accepts yyyy-MM-dd_HH:mm:ss, and its failure becomes a TorvavelException.
		try {
			Calendar calendarStart = DatatypeConverter.parseDateTime(dateStart);
			Calendar calendarStop = DatatypeConverter.parseDateTime(dateStop);
			date1 = calendarStart.getTime();
			date2 = calendarStop.getTime();
		} catch (IllegalArgumentException e1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss");
			try {
				date1 = sdf.parse(dateStart);
				date2 = sdf.parse(dateStop);
			} catch (ParseException e) {
				throw new TorvavelException(e.getMessage());
			}
		}

		// Conversation length in whole seconds, cut by integer division: START 10:00:00 and STOP
		// 10:03:15 give 195000 ms, hence 195.
		long diff = date2.getTime() - date1.getTime(); 		
		diff = diff / 1000;
		ticsip.setConversation((int) diff);

		
		
		// Formatting and parsing back in the same default time zone drops the milliseconds, so the
		// stored start time holds whole seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date1Formater = sdf.format(date1);
		try {
			date1 = sdf.parse(date1Formater);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ticsip.setDate1(new Timestamp(date1.getTime()));
		
		// Keep only the time of day, on a fixed date
		Calendar cal = new GregorianCalendar();
		cal.setTime(date1);
		cal.set(Calendar.YEAR, 2000);
		// Month 0 is January, so every heure falls on the same day and only its clock time
		// differs.
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		ticsip.setHeure(new Timestamp(cal.getTimeInMillis()));
		
		// A line value that opens with a quote has a display name: "Desk" <sip:...> gives Desk.
		// Without a closing quote, ncomplib is left unset.
		if ((NCOMP_LIB != null) && (NCOMP_LIB.length() >= 3) && (NCOMP_LIB.charAt(0) == '"')) {
			int posLastSep = NCOMP_LIB.indexOf("\"", 1);
			if (posLastSep != -1) {
				NCOMP_LIB = NCOMP_LIB.substring(1, posLastSep);
				ticsip.setNcomplib(NCOMP_LIB);
			}
		}
		
		// Each pair holds a filter property name, lowercased later, and the value read from the
		// frame. poste is the trimmed phone identifier; the others are raw property texts.
		String[][] datas = {
				{"poste"	, postesip	}
				, {"MOSLQ"	, MOSLQ		}
				, {"MOSCQ"	, MOSCQ		}
				, {"RTD"	, RTD		}
				, {"ESD"	, ESD		}
				, {"SOWD"	, SOWD		}
				, {"IAJ"	, IAJ		}
				, {"MAJ"	, MAJ		}
				, {"JBA"	, JBA		}
				, {"JBR"	, JBR		}
				, {"JBN"	, JBN		}
				, {"JBM"	, JBM		}
				, {"JBX"	, JBX		}
				, {"NLR"	, NLR		}
				, {"JDR"	, JDR		}
				, {"BLD"	, BLD		}
				, {"BD"		, BD		}
				, {"GLD"	, GLD		}
				, {"GD"		, GD		}
				, {"GMIN"	, GMIN		}
				, {"SL"		, SL		}
				, {"NL"		, NL		}
				, {"RERL"	, RERL		}
				, {"RLQ"	, RLQ		}
				, {"RCQ"	, RCQ		}
		};

		// A matching filter drops the ticket. An error during filtering is logged, and the ticket
		// is still built as if no filter had matched.
		try {
			if (filtrerV2(datas)) {
				return null;
			}
		} catch (Exception e) {
			Logger.createJournalErreur("LOG_2041##" + msgHeaderHtml, "MSG_ID_COLLECTE", e);
			e.printStackTrace();
		}
		
		
		// Blank values become null; any other value must parse, or NumberFormatException ends the
		// method.
		ticsip.setMoslq(getDouble(MOSLQ, "MOSLQ"));
		ticsip.setMoscq(getDouble(MOSCQ, "MOSCQ"));
		ticsip.setRtd(getInteger(RTD, "RTD"));
		ticsip.setEsd(getInteger(ESD, "ESD"));
		ticsip.setSowd(getInteger(SOWD, "SOWD"));
		ticsip.setIaj(getInteger(IAJ, "IAJ"));
		ticsip.setMaj(getInteger(MAJ, "MAJ"));
		ticsip.setJba(getInteger(JBA, "JBA"));
		ticsip.setJbr(getInteger(JBR, "JBR"));
		ticsip.setJbn(getInteger(JBN, "JBN"));
		ticsip.setJbm(getInteger(JBM, "JBM"));
		ticsip.setJbx(getInteger(JBX, "JBX"));
		ticsip.setNlr(getDouble(NLR, "NLR"));
		ticsip.setJdr(getDouble(JDR, "JDR"));
		ticsip.setBld(getDouble(BLD, "BLD"));
		ticsip.setBd(getDouble(BD, "BD"));
		ticsip.setGld(getDouble(GLD, "GLD"));
		ticsip.setGd(getDouble(GD, "GD"));
		ticsip.setGmin(getDouble(GMIN, "GMIN"));
		ticsip.setSl(getDouble(SL, "SL"));
		ticsip.setNl(getDouble(NL, "NL"));
		ticsip.setRerl(getDouble(RERL, "RERL"));
		
		// Each address is stored only when present and non-blank, after passing through
		// CadrageUtils.formaterIpPourBase.
		if ((localaddr != null) && (!localaddr.trim().isEmpty())) {
			localaddr = CadrageUtils.formaterIpPourBase(localaddr);
			ticsip.setLocaladdr(localaddr);
		}
		
		if ((remoteaddr != null) && (!remoteaddr.trim().isEmpty())) {
			remoteaddr = CadrageUtils.formaterIpPourBase(remoteaddr);
			ticsip.setRemoteaddr(remoteaddr);
		}
		
		ticsip.setPd(pd);
		
		ticsip.setRcq(getDouble(RCQ, "RCQ"));
		ticsip.setRlq(getDouble(RLQ, "RLQ"));
		
		return ticsip;
	}

	/**
	 * Drops one leading minus sign and keeps at most maxLength characters; for example, -12345
	 * with 4 gives 1234. Null is returned unchanged.
	 */
	private String formaterIdentificationDuPoste(String champ, int maxLength) {
		if (champ != null) {
			if (champ.startsWith("-")) {
				champ = champ.replaceFirst("-", "");
			}
			if (champ.length()>maxLength) {
				champ = champ.substring(0, maxLength);
			}
		}
		return champ;
	}
	
	
	
	/**
	 * A filter matches only when it sets at least one criterion and every criterion it sets holds.
	 * The lowercased key is read as a bean property of the filter through BeanUtils, and blank
	 * properties are ignored. The literal null requires the frame value to be absent. poste is
	 * compared as text and every other key as a double, so 0 matches 0.0. A missing frame value,
	 * or a number that does not parse, makes the filter fail; the parse case is also logged.
	 */
	private boolean filtreConditionEt(Filtreticketsip filtre, String[][] datas) throws Exception {
		
		boolean filtreEt = false;
		for (String[] data : datas) {
			String champClee = data[0].toLowerCase();
			String champValeur = data[1];
			
			String filtreValeur = BeanUtils.getProperty(filtre, champClee);
			if ((filtreValeur != null) && (!filtreValeur.trim().isEmpty())) {
				filtreEt = true;
				filtreValeur = filtreValeur.trim();
				if ("null".equals(filtreValeur)) {
					if (champValeur != null) {
						return false;
					}
					continue;
				}
				
				if (champClee.equals("poste")) {
					if (!filtreValeur.equals(champValeur)) {
						return false;
					}
				} else {
					try {
						double filtreValeurDouble = Double.parseDouble(filtreValeur);
						if (champValeur != null) {
							double champValeurDouble = Double.parseDouble(champValeur);
							if (filtreValeurDouble != champValeurDouble) {
								return false;
							}
							continue;
						}
						return false;
						
					} catch (NumberFormatException e) {
						String msgErr = "La valeur du filtre (" + champClee + "=" + filtreValeur + ") ou la valeur champ SIP (" + champClee + "=" + champValeur + ") ne peut pas \ufffdtre convertie en double. Le filtre '" + filtre.getLibelle() + "' est ignor\ufffd";
						System.err.println(msgErr);
						Logger.createJournalErreur("LOG_2042##" + msgHeaderHtml + "@@" + champClee + "@@" + filtreValeur + "@@" + champClee + "@@" +  champValeur + "@@" +  filtre.getLibelle(), "MSG_ID_COLLECTE", e);
						return false;
					}
					
					
				}				
				
			}
		}
		return filtreEt;
	}
	
	
	/**
	 * True when at least one filter matches. |= does not short-circuit, so every filter is
	 * evaluated and each may log.
	 */
	private boolean filtrerV2(String[][] datas) throws Exception {
		if (filtres == null) return false;
		
		boolean filtrer = false;
		for (Filtreticketsip filtre : filtres) {
			filtrer |= filtreConditionEt(filtre, datas);
		}
		return filtrer;
	}
	
	/**
	 * Null or blank text gives null; any other text goes to Double.parseDouble.
	 */
	private Double getDouble(String val, String champ) throws NumberFormatException, TorvavelException {
		if ((val != null) && (!val.trim().isEmpty())) {
			return Double.parseDouble(val);
		}
		return null;
	}
	
	/**
	 * Same as getDouble but with Integer.parseInt, so a decimal such as 1.5 throws
	 * NumberFormatException.
	 */
	private Integer getInteger(String val, String champ) throws NumberFormatException, TorvavelException {
		if ((val != null) && (!val.trim().isEmpty())) {
			return Integer.parseInt(val);
		}
		return null;
	}

}
