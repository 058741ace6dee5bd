/*
 * Base for the decoders of one tag's value: a subclass is handed a Tlv by setTlv or assignTlv, and
 * its getValue turns the value bytes into a typed result through one of three shared readers. The
 * tag constants are the keys ChampRegistry uses, and CODECS serves Codec.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import com.torvavel.vtp.metier.util.ByteUtil;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class ChampBase {
	
	public static int DATE = 1;
	public static int LOCAL_IP = 8;
	public static int DISTANT_IP = 9;
	public static int LOCAL_ID = 10;
	public static int DISTANT_ID = 11;
	public static int CALL_DURATION = 12;
	public static int LOCAL_SSRC = 13;
	public static int DISTANT_SSRC = 14;
	public static int CODEC = 15;
	public static int FRAMING_DURATION = 19;
	public static int JITTER = 32;
	public static int RECEIVED_PACKETS = 22;
	public static int LOST_PACKETS = 24;
	public static int DELAY = 27; // stocke un tableau
	public static int DELAY_MAX = 28;
	public static int DELAY_MIN = 45;
	
	public static int MCDU = 39;
	
	
	public static Map<Integer,String> CODECS = new HashMap<Integer,String>();
	static {
		CODECS.put(0, "G711 PCMA");
		CODECS.put(1, "G711 PCMU");
		CODECS.put(2, "G.723.1");
		CODECS.put(3, "G729A");
	}
	
	private Tlv tlv;
	
	public abstract Object getValue();
	
	public Tlv getTlv() { return tlv; }
	public void setTlv(Tlv tlv) { this.tlv = tlv; }
	
	/**
	 * Reads the bytes as big-endian two's complement, so {0x01,0x2C} gives 300 and {0xFF} gives
	 * -1; a missing Tlv, or a null or empty value that fails inside the try, gives null.
	 */
	protected Integer readInt() {
		Integer valeur = null;
		if ( tlv != null ) {
			try {
				BigInteger bi = new BigInteger(tlv.getValue());
				valeur = bi.intValue();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		return valeur;
	}
	
	/**
	 * Parses the hex text in base 16, so no sign bit applies; a value too large for a long fails
	 * inside the try and returns null.
	 */
	protected Long readLong() {
	    Long valeur = null;
	    if ( tlv != null && tlv.getValue() != null && tlv.getValue().length > 0 ) {
	        try {
	            valeur = Long.parseLong(ByteUtil.bytesToHex(tlv.getValue()), 16);
	        }
	        catch (Exception e) { e.printStackTrace(); }
	    }
	    return valeur;
	}
	
	protected String readHex () {
	    String valeur = null;
	    if ( tlv != null && tlv.getValue() != null && tlv.getValue().length > 0 ) {
	        valeur = ByteUtil.bytesToHex(tlv.getValue());
	    }
	    return valeur;
	}
	
	public void assignTlv(Tlv tlv) { this.tlv = tlv; }
}
