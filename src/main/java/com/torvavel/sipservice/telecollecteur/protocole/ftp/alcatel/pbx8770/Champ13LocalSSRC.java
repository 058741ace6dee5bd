package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ13LocalSSRC extends ChampAlcatel {

	public Champ13LocalSSRC() {
		super();
	}
	
	/**
	 * le code ssrc est au format Hex
	 */
	@Override
	public String getValeur() {
		
		return super.getValeurHex();
	}
	
	/**
	 * The same bytes as getValeur, read as a number instead of hex text.
	 */
	@Override
	public Long getValeurLong()
	{
		return super.getValeurLong();
	}
}
