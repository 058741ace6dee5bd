package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateField extends ChampBase {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Null when the value cannot be read as a long; e.g. 86400 seconds formats as one day after
	 * the epoch.
	 */
	public String getFormattedDate() {
		String valeur = null;
		Long sec = this.readLong();
		if (sec != null) {
			Timestamp ts = new Timestamp(sec * 1000); // secondes unix converties en millisecondes
			valeur = dateFormat.format(ts);
		}
		return valeur;
	}
	
	public Long getSeconds() {
		return this.readLong();
	}
	
	// Permet de formatter un nombre de secondes en date/heure sous le format standard
	public String formatDate (long timeEnSec) {
		// Same conversion as getFormattedDate, for seconds supplied by the caller.
		Timestamp ts = new Timestamp(timeEnSec * 1000);
		return dateFormat.format(ts);
	}
	
	@Override
	public Object getValue() {
		return getFormattedDate();
	}
}
