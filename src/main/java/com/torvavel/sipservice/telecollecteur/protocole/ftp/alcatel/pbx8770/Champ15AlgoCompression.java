/*
 * Maps the field's integer code to a name in CODECS. An unlisted code gives null, a missing or
 * unreadable field gives an empty string, and getValeurRaw returns the code itself.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ15AlgoCompression  extends ChampAlcatel {
	
	public Champ15AlgoCompression() {
		super();
	}
	
	@Override
	public String getValeur() {
		
		Integer codecValue = getValeurInt();
		
		if(codecValue != null) {
			return CODECS.get(codecValue);
		}
		return "";
	}
	
	public Integer getValeurRaw() {
		return getValeurInt();
	}

}
