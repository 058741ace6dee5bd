/*
 * Decodes the distant identifier with the same rules as Champ10LocalId.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ11DistantId extends Champ10LocalId {

	public Champ11DistantId() {
		super();
	}

}
