/*
 * Reads the duration as a signed integer from the field bytes, giving 0 instead of null when the
 * field is absent or unreadable.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ12CallDuration extends ChampAlcatel {

	public Champ12CallDuration() {
		super();
	}
	
	@Override
	public Integer getValeur() {
		
		Integer conversation = super.getValeurInt();
		
		if( conversation != null) {
			return conversation;
		}
		return 0;
	}
}
