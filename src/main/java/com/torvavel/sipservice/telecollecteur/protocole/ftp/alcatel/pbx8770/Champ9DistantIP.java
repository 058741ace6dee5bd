/*
 * Formats the distant address with the same rules as Champ8LocalIP.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ9DistantIP extends Champ8LocalIP {

	public Champ9DistantIP() {
		super();
	}

}
