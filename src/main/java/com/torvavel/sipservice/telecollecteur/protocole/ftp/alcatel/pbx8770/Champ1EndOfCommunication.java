/*
 * Reads the field as an unsigned count of seconds since the epoch. It returns the count as is, in
 * milliseconds, or as GMT text in the pattern yyyy-MM-dd_HH:mm:ss; an absent field gives null.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Champ1EndOfCommunication extends ChampAlcatel {

	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss");

	public Champ1EndOfCommunication() {
		super();
	}
	static {
		// This is set once on the shared static formatter, so every instance and
		// convertTimeEnISO8601 format in GMT.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * @see com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampAlcatel#getValeur()
	 */
	@Override
	public String getValeur() {
		
		String valeur = null;
		
		Long time = getValeurLong();
		
		if(time != null) {
			// Seconds become milliseconds here: 60 gives 1970-01-01_00:01:00.
			Timestamp ts = new Timestamp(time * 1000);
			valeur = sdf.format(ts);
		}
			
		return valeur;
	}
	
	public Long getTimeEnSeconde() {
		return getValeurLong();
	}
	
	public Long getTimeEnMilliSeconde() {
		Long time = getValeurLong();
		return time == null ? null : time * 1000;
	}
	
	public String convertTimeEnISO8601(long timeEnSec) {
		Timestamp ts = new Timestamp(timeEnSec * 1000);
		return sdf.format(ts);
	}

}
