/*
 * Gives the value as a hex string, exactly as Champ13LocalSSRC does.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ14DistantSSRC extends Champ13LocalSSRC {
	
	public Champ14DistantSSRC() { 
		super();
	}
}
