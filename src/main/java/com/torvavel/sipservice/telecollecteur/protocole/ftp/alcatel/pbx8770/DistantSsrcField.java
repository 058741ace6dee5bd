/*
 * Decodes the DISTANT_SSRC tag exactly as LocalSsrcField does, as hex text.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class DistantSsrcField extends LocalSsrcField {
}
