/*
 * Returns the field read by getValeurLong, or null when the field is absent.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ45DelayMin extends ChampAlcatel {

	public Champ45DelayMin() {
		super();
	}
	
	@Override
	public Long getValeur() {

		return getValeurLong();
	}
}
