/*
 * Returns the field bytes read as one unsigned hex number, or null when absent.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ24RTPLostPackets extends ChampAlcatel {
		

	public Champ24RTPLostPackets() {
		super();
	}
	
	@Override
	public Long getValeur() {

		return super.getValeurLong();
	}
}
