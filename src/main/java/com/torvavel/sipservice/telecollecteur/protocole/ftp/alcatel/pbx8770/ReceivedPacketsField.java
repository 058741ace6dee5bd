/*
 * Returns the received-packet count from readLong, or null when absent or unreadable.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class ReceivedPacketsField extends ChampBase {
	public Long getLong () {
		return super.readLong();
	}
	
	@Override
	public Object getValue() {
		return getLong();
	}
}
