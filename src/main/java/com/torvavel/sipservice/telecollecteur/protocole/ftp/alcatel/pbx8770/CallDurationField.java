/*
 * Decodes the call duration tag as a signed integer through readInt, returning 0 instead of null
 * when it is missing or unreadable.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class CallDurationField extends ChampBase {
	
	public Integer getInt() {
		Integer conversation = super.readInt();
		if ( conversation != null ) {
			return conversation;
		}
		return 0;
	}
	
	@Override
	public Object getValue() {
		return getInt();
	}
}
