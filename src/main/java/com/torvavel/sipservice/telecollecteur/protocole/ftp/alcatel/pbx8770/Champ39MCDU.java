package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

/**
 * Champ qui contient l'identifiant du postes
 * Format au format HEX, il faut le ravailler
 *
 */
public class Champ39MCDU extends Champ10LocalId {

	public Champ39MCDU() {
		super();
	}

}
