package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.Arrays;

public class JitterField extends ChampBase {

	/**
	 * Exactly 80 hex characters are required, ten 4-byte counts; any other length gives null.
	 */
	public Long[] getJitters () {
		String hexValue = readHex();
		Long[] gigues;
		if ( hexValue != null && hexValue.length() == 80 ) { // Traiter le cas ou il y a moins que 10 valeurs
			gigues = new Long[10];
			Arrays.fill(gigues, 0L);
			
			for (int i = 0, j = 0 ; i < 80 ; i+=8, j++) {
				String jitterHexValue = hexValue.substring(i, i+8);
				Long jitterValue = Long.parseLong(jitterHexValue, 16);
				gigues[j] = jitterValue;
			}
			
		}
		else {
			return null;
		}
		return gigues;
	}
	
	/**
	 * Jitter = somme de PondScore * Score / somme des Score
	 */
	public Long getJitter(long tramageRTP) {
		Double numerateur = 0.0;
		Double denominateur = 0.0;
		Long[] gigues = getJitters();
		// Sans les 10 valeurs, la gigue est inconnue
		if ( gigues == null ) {
			return null;
		}
		
		for (int i = 0 ; i < gigues.length ; i++) {
			denominateur += gigues[i];
			numerateur += gigues[i] * weight(tramageRTP, i);
		}
		
		// eviter le cas ou le denominateur serait à 0
		if ( denominateur == 0 ) {
			return 0L;
		}
		
		return Math.round(numerateur / denominateur);
	}
	
	private double weight (long tramageRTP, int x) {
		return (2*x+1) * (tramageRTP/2.0);
	}
	
	@Override
	public Object getValue() {
		return getJitters();
	}
}
