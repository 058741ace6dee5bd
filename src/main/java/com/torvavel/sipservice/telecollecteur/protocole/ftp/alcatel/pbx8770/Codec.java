/*
 * Maps the signed integer value to a codec name through CODECS, giving null when the value is
 * missing or is not 0 to 3.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Codec extends ChampBase {
	
	public String getCodec() {
		Integer codecValue = this.readInt();
		if (codecValue != null) {
			return CODECS.get(codecValue);
		}
		return null;
	}
	
	@Override
	public Object getValue() {
		return getCodec();
	}
}
