/*
 * Gives the SSRC value as hex text, and makes readLong public so a numeric form is also available.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class LocalSsrcField extends ChampBase {
	public String getHex() { return super.readHex(); }
	public Long readLong () { return super.readLong(); }
	
	@Override
	public Object getValue() {
		return getHex();
	}
}
