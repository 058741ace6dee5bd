/*
 * Decodes the DISTANT_ID tag with Champ10LocalId's logic unchanged.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ11LocalId extends Champ10LocalId {}
