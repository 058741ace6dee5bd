package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.HashMap;

/**
 * Maps each tag number to one shared decoder instance; a decoder keeps only the last Tlv assigned,
 * so every lookup returns the same object.
 */
public class ChampRegistry extends HashMap<Integer,ChampBase> {
	public ChampRegistry () {
		put(ChampBase.DATE, new DateField());
		put(ChampBase.LOCAL_IP, new Champ8LocalIP());
		put(ChampBase.CHAMP9, new Champ9LocalIP());
		put(ChampBase.CHAMP10, new Champ10LocalId());
		put(ChampBase.CHAMP11, new Champ11LocalId());
		put(ChampBase.INT, new IntField());
		put(ChampBase.RAW, new RawField());
		put(ChampBase.RAW2, new RawField2());
		put(ChampBase.CODEC, new Codec());
		put(ChampBase.LONG_C, new LongFieldC());
		put(ChampBase.LONG_A, new LongFieldA());
		put(ChampBase.LONG_B, new LongFieldB());
		put(ChampBase.JITTER, new JitterField());
		put(ChampBase.CHAMP39, new Champ39LocalId());
		put(ChampBase.DELAY, new DelayField());
		put(ChampBase.LONG_E, new LongFieldE());
		put(ChampBase.LONG_D, new LongFieldD());
	}
}
