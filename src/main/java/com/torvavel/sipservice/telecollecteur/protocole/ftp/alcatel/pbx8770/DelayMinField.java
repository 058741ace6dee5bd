/*
 * Returns the tag value as a base-16 number from readLong, or null when absent.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class DelayMinField extends ChampBase {
	
	public Long getLong() { return readLong(); }
	
	@Override
	public Object getValue() {
		return getLong();
	}
}
