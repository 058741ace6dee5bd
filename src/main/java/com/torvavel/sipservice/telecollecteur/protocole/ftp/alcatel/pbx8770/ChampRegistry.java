/*
 * Maps each tag number to a fresh decoder instance, so the decoder for a Tlv's tag is found by its
 * number. Decoders keep the Tlv they are given, so each registry holds its own set, and a tag not
 * listed returns null from get.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.HashMap;

public class ChampRegistry extends HashMap<Integer,ChampBase> {
	public ChampRegistry () {
		put(ChampBase.DATE, new DateField());
		put(ChampBase.LOCAL_IP, new Champ8LocalIP());
		put(ChampBase.DISTANT_IP, new Champ9LocalIP());
		put(ChampBase.LOCAL_ID, new Champ10LocalId());
		put(ChampBase.DISTANT_ID, new Champ11LocalId());
		put(ChampBase.CALL_DURATION, new CallDurationField());
		put(ChampBase.LOCAL_SSRC, new LocalSsrcField());
		put(ChampBase.DISTANT_SSRC, new DistantSsrcField());
		put(ChampBase.CODEC, new Codec());
		put(ChampBase.FRAMING_DURATION, new FramingDurationField());
		put(ChampBase.RECEIVED_PACKETS, new ReceivedPacketsField());
		put(ChampBase.LOST_PACKETS, new LostPacketsField());
		put(ChampBase.JITTER, new JitterField());
		put(ChampBase.MCDU, new Champ39LocalId());
		put(ChampBase.DELAY, new DelayField());
		put(ChampBase.DELAY_MAX, new DelayMaxField());
		put(ChampBase.DELAY_MIN, new DelayMinField());
	}
}
