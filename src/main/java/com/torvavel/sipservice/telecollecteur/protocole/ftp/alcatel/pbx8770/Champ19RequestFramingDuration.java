package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

/**
 * champ de mesure de la durée de trame
 *
 */
public class Champ19RequestFramingDuration extends ChampAlcatel {

	public Champ19RequestFramingDuration() {
		super();
	}

	
	/**
	 * Null when the field is absent, empty or does not parse as a long.
	 */
	@Override
	public Long getValeur() {

		return super.getValeurLong();
	}

}
