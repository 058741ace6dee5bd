package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

/**
 * Classe qui permet de configurer l'affichage des LOGS
 */
public class AlcatelLog {

	/**
	 * Global switches read on every call. LOG_JONCTION_RESULTAT also gates the counters in
	 * AlcatelTicketBrutList.
	 */
	public static boolean LOG_JONCTION = false;
	
	public static boolean LOG_JONCTION_RESULTAT = false;
	
	public static boolean LOG_RTPXR = false;
	
	public static boolean LOG_RTPXR_RESULAT = false;
	
	public static boolean LOG_FTP_FILE_DOWNLOAD = false;
}
