package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.HashMap;

/**
 * class Map qui contient les Champs issu de l'entête TXT
 * 
 *
 */
public class ChampsAlactel extends HashMap<Integer, ChampAlcatel> {
	
	/**
	 * Registers every known type up front, so each getter below finds an entry, though its value
	 * stays null until a TLV is set.
	 */
	public ChampsAlactel() {
		
		//initialisation des champs à retrouver dans l'entète TXT
		put(ChampAlcatel.CHAMP_1_END_OF_COMM, new Champ1EndOfCommunication());
		put(ChampAlcatel.CHAMP_8_LOCAL_IP, new Champ8LocalIP());
		put(ChampAlcatel.CHAMP_9_DISTANT_IP, new Champ9DistantIP());
		put(ChampAlcatel.CHAMP_10_LOCAL_ID, new Champ10LocalId());
		put(ChampAlcatel.CHAMP_11_DISTANT_ID, new Champ11DistantId());
		put(ChampAlcatel.CHAMP_12_CALL_DURATION, new Champ12CallDuration());
		put(ChampAlcatel.CHAMP_13_LOCAL_SSRC, new Champ13LocalSSRC());
		put(ChampAlcatel.CHAMP_14_DISTANT_SSRC, new Champ14DistantSSRC());
		put(ChampAlcatel.CHAMP_15_ALGO_COMPRESSION, new Champ15AlgoCompression());
		put(ChampAlcatel.CHAMP_19_REQUEST_FRAMING_DURATION, new Champ19RequestFramingDuration());
		put(ChampAlcatel.CHAMP_22_RTP_RECEIVED_PACKETS, new Champ22RTPReceveidPackets());
		put(ChampAlcatel.CHAMP_24_RTP_LOST_PACKETS, new Champ24RTPLostPackets());
		put(ChampAlcatel.CHAMP_32_JITTER_DEPTH, new Champ32JitterDepth());
		put(ChampAlcatel.CHAMP_39_MCDU, new Champ39MCDU());
		put(ChampAlcatel.CHAMP_27_DELAYS, new Champ27Delay());
		put(ChampAlcatel.CHAMP_28_DELAY_MAX, new Champ28DelayMax());
		put(ChampAlcatel.CHAMP_45_DELAY_MIN, new Champ45DelayMin());
	}

	/**
	 * Valeur en String  à partir de garder de plus de 20 caracteres
	 * le To de la communication (numero appelé)
	 * 
	 * @return
	 */
	public String getLocaleID() {
		// The casts rely on the classes put in the constructor; mapping a type to another class
		// makes them fail.
		return ((Champ10LocalId) get(ChampAlcatel.CHAMP_10_LOCAL_ID)).getValeur();
	}

	/**
	 * Valeur en String  à partir de garder de plus de 20 caracteres
	 * le From de la communication (numero appelant)
	 * 
	 * @return
	 */
	public String getDistantID() {
		return ((Champ11DistantId) get(ChampAlcatel.CHAMP_11_DISTANT_ID)).getValeur();
	}

	/**
	 * Valeur en Long qui représente la date/heure en milliseconde du
	 * de la fin de communication
	 * @return
	 */
	public Long getEndOfComm() {
		return ((Champ1EndOfCommunication) get(ChampAlcatel.CHAMP_1_END_OF_COMM)).getTimeEnMilliSeconde();
	}

	/**
	 * Durée de communication en s
	 * @return
	 */
	public Integer getCallDuration() {
		// Calls getValeurInt directly, so unlike Champ12CallDuration.getValeur it returns null,
		// not 0, for a missing value.
		return ((Champ12CallDuration) get(ChampAlcatel.CHAMP_12_CALL_DURATION)).getValeurInt();
	}

	/**
	 * code SSRC du Média Gateway
	 * 
	 * @return
	 */
	public String getLocalSSRC() {
		// Hex text of the SSRC; null when the field has no TLV.
		return ((Champ13LocalSSRC) get(ChampAlcatel.CHAMP_13_LOCAL_SSRC)).getValeur();
	}
	
	
	public String geDistantSSRC() {
		return ((Champ14DistantSSRC) get(ChampAlcatel.CHAMP_14_DISTANT_SSRC)).getValeur();
	}

	/**
	 * récupére la valeur convertie en numero de poste de MCDU
	 * 
	 * @return
	 */
	public String getMCDU() {
		// Digits decoded from field 39 by the Champ10LocalId rules.
		return ((Champ39MCDU) get(ChampAlcatel.CHAMP_39_MCDU)).getValeur();
	}
}
