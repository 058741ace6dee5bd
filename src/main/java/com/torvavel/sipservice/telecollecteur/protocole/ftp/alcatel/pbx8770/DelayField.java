/*
 * Turns the delay tag into five counts and a weighted mean: getDelays splits the hex text,
 * getAverage weighs each count, and getValue returns the counts.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.Arrays;

/**
 * Gestion des delais, même principe que pour les Jitters hormis la forme hexadécimal sur 2 octets
 *
 */
public class DelayField extends ChampBase {
	
	public Long[] getDelays() {
		String hexDelais = readHex();
		Long[] delais = null;
		if ( hexDelais != null ) {
			delais = new Long[5];
			Arrays.fill(delais, 0L);
			
			String hexPlage = null;
			// Each 4-character chunk is one 2-byte count; the text must be a multiple of 4
			// characters and at most 20, and slots with no chunk stay 0.
			for (int i = 0, j = 0 ; i < hexDelais.length() ; i+=4, j++) {
				hexPlage = hexDelais.substring(i, i+4);
				Long plageValue = Long.parseLong(hexPlage, 16);
				delais[j] = plageValue;
			}
			
			return delais;
		}
		return delais;
	}
	
	public Long getAverage() {
		Long[] delais = getDelays();
		Long delaisSum = null;
		int delaiNbSum = 0;
		
		// Weight of each slot: counts {1,0,0,1,0} give (20+200)/2 = 110.
		Long[] delaisAvgPlage = new Long[5];
		delaisAvgPlage[0] = 20L;
		delaisAvgPlage[1] = 60L;
		delaisAvgPlage[2] = 115L;
		delaisAvgPlage[3] = 200L;
		delaisAvgPlage[4] = 250L;
		
		// définition simple d'une moyenne pondérée
		if ( delais != null ) {
			delaisSum = 0L;
			for (int i = 0; i < delais.length; i++) {
				Long nb = delais[i];
				delaiNbSum += nb;
				delaisSum += (delaisAvgPlage[i] * nb);
			}
			
			if ( delaiNbSum != 0 ) {
				// On est en division entre longs
				delaisSum /= delaiNbSum;
			}
			else {
				// With every count at zero there is no mean, so null is returned instead of
				// dividing by zero.
				delaisSum = null;
			}
		}
		
		return delaisSum;
	}
	
	
	@Override
	public Object getValue() {
		return getDelays();
	}
}
