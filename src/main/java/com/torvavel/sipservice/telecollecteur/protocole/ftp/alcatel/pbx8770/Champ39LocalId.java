/*
 * Decodes the MCDU tag (39) with Champ10LocalId's logic unchanged.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ39LocalId extends Champ10LocalId {
}
