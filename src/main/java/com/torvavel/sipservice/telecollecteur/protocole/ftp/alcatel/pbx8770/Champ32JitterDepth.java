package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.Arrays;

public class Champ32JitterDepth extends ChampAlcatel {

	public Champ32JitterDepth() {
		super();
	}

	@Override
	public Long[] getValeur() {

		String hexValue = super.getValeurHex();

		// il faut que le champ soit de taille 40 octets = 80 char
		if (hexValue == null || hexValue.length() != 80) {
			return null;
		}

		Long[] gigues = new Long[10];

		Arrays.fill(gigues, 0L);

		String jitterHexValue = null;

		int j = 0;
		// Splits the 80 hex characters into ten 4-byte counters, e.g. "0000000A" gives 10.
		for (int i = 0; i < 80;) {

			jitterHexValue = hexValue.substring(i, (i + 8));

			Long jitterValue = Long.parseLong(jitterHexValue, 16);

			gigues[j] = jitterValue;

			i += 8;

			j++;
		}

		return gigues;
	}

	/**
	 * On applique la formule de calcul de gigue d'après le document R&D: 
	 *  - capture_IXM_04_12.pdf 
	 * G = SOMME[i=0;9](Gi*F(i)) 
	 *    --------------------------
	 *    SOMME[i=0;9](Gi) 
	 * F(i) = (2*i+1) * (tramageRTP/2) 
	 * Gi = la gigue associée à la taille du tampon Gi
	 * 
	 *  On suppose que le tramage RTP est toujours le même. 
	 *  --> le codecc G723.1 à 30ms
	 *  
	 *  Un tampon ayant une taille i est construit pour compenser une gigue
	 *  de 50*i ms.  Ainsi, un tampon de taille 0 est en fait un tampon de taille 
	 *  minimale, permettant de compenser une gigue de valeur 25 ms. 
	 * 
	 * @param tramageRTP : durée de la trame de données RTP en milliseconde
	 * @return
	 */
	public Long calulerGigue(long tramageRTP) {
		
		Double numerateur = 0D;
		Double denominateur = 0D;

		// Needs a 40-byte field, since getValeur returns null for any other size; without one the
		// jitter is unknown.
		Long[] gigues = getValeur();
		if (gigues == null)
			return null;

		for (int i = 0; i < gigues.length; i++) {
			denominateur += gigues[i];
			numerateur += gigues[i] * fx(tramageRTP, i);
		}

		// évite une division par zéro
		if (denominateur == 0)
			return 0L;
		
		// With tramageRTP 30, F(0)=15 and F(1)=45. Counts [2, 1, 0, ...] give (2*15 + 1*45) / 3 =
		// 25 ms.
		return Math.round(numerateur / denominateur);
	}

	/**
	 * formule de calcul de F 
	 * F(x) = (2*x+1) * (tramageRTP/2)
	 * 
	 * @param tramageRTP
	 * @param x
	 * @return
	 */
	private double fx(long tramageRTP, int x) {		
		// Dividing by 2.0 keeps halves: a 25 ms frame gives F(0) = 12.5, not 12.
		return ( 2*x + 1 ) * ( tramageRTP / 2.0 );
	}
	
}
