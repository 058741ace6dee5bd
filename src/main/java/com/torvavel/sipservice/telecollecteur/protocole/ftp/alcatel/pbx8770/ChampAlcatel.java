/*
 * Base class for decoding one field of a record. A subclass receives its raw ChampTLV through
 * setTlv or setChampTLV. Its getValeur then turns the bytes into a typed value using the shared
 * readers getValeurInt, getValeurLong and getValeurHex. The CHAMP_ constants are field type
 * numbers used as map keys, and CODECS names the codec codes.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import com.torvavel.vtp.metier.util.ByteUtil;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Cette classe abstraite permet' de factoriser les methodes 
 * a appliquer aux champs afin de les dépouiller.
 * Pour exploser d'autres franjes de champ il faut aolrs créer un classe qui etend
 * cette classe
 *
 */
public abstract class ChampAlcatel {

	public static int CHAMP_1_END_OF_COMM = 1;
	public static int CHAMP_8_LOCAL_IP = 8;
	public static int CHAMP_9_DISTANT_IP = 9;
	public static int CHAMP_10_LOCAL_ID = 10;
	public static int CHAMP_11_DISTANT_ID = 11;
	public static int CHAMP_12_CALL_DURATION = 12;
	public static int CHAMP_13_LOCAL_SSRC = 13;
	public static int CHAMP_14_DISTANT_SSRC = 14;
	public static int CHAMP_15_ALGO_COMPRESSION = 15;
	public static int CHAMP_19_REQUEST_FRAMING_DURATION = 19;
	public static int CHAMP_32_JITTER_DEPTH = 32;
	public static int CHAMP_22_RTP_RECEIVED_PACKETS = 22;
	public static int CHAMP_24_RTP_LOST_PACKETS = 24;
	public static int CHAMP_27_DELAYS = 27;
	public static int CHAMP_28_DELAY_MAX = 28;
	public static int CHAMP_45_DELAY_MIN = 45;
	public static int CHAMP_39_MCDU = 39;
	
	public static final Integer CODEC_G711_A = 0; // PCMA
	public static final Integer CODEC_G711_P = 1; // PCMU
	public static final Integer CODEC_G723_1 = 2; 
	public static final Integer CODEC_G729_A = 3; 
	
	
	/**
	 * Filled once by the static block below. Champ15AlgoCompression looks codes up here, so an
	 * unlisted code maps to null.
	 */
	public static Map<Integer, String> CODECS = new HashMap<Integer, String>();
	static {
		
		CODECS.put(CODEC_G711_A, "G711 PCMA");
		CODECS.put(CODEC_G711_P, "G711 PCMU");
		CODECS.put(CODEC_G723_1, "G.723.1");
		CODECS.put(CODEC_G729_A, "G729A");
	}
	//sous la forme tlv
	private ChampTLV tlv;
	
	public ChampAlcatel() {
	}

	public abstract Object getValeur();
	
	/**
	 * @return the tlv
	 */
	public ChampTLV getTlv() {
		return tlv;
	}

	/**
	 * @param tlv the tlv to set
	 */
	public void setTlv(ChampTLV tlv) {
		this.tlv = tlv;
	}


	/**
	 * Reads the bytes as a signed big-endian number: FF gives -1, and 00 FF gives 255. An empty or
	 * absent value gives null, and a value wider than four bytes keeps only its low 32 bits.
	 */
	protected Integer getValeurInt() {

		Integer valeur = null;

		if (tlv != null) {
			try {
				BigInteger bi = new BigInteger(tlv.getValBf());

				valeur = bi.intValue();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return valeur;
	}
	
	/**
	 * Reads the bytes as an unsigned hex number, so FF gives 255 here, unlike getValeurInt. Eight
	 * bytes with the top bit set overflow Long.parseLong and give null.
	 */
	protected Long getValeurLong() {
		Long valeur = null;
		
		if (tlv != null && tlv.getValBf() != null && tlv.getValBf().length >0 ) {
			
			try {
				
				valeur = Long.parseLong(ByteUtil.bytesToHex(tlv.getValBf()), 16);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return valeur;
	}
	
	protected String getValeurHex() {
		String valeur = null;
		
		if (tlv != null && tlv.getValBf() != null && tlv.getValBf().length >0 ) {
			
			valeur = ByteUtil.bytesToHex(tlv.getValBf());
		}
		
		return valeur;
	}

	/**
	 * Has the same effect as setTlv.
	 */
	public void setChampTLV(ChampTLV tlv) {
		this.tlv = tlv;
	}
}
