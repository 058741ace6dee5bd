package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.util.Arrays;

/**
 * Cette classe représente un champ de l'entête qui représente une serie de delai de communication
 *
 */
public class Champ27Delay extends ChampAlcatel {

	public Champ27Delay() {
		super();
	}
	
	/**
	 * seule cette méthode est surchargée par rapport à la superclasse pour populer  un tableau de 5 Long
	 * qui sont calculer à partir de la chaine Hex A00080000100015A
	 * Le tableau contient les delai en ms pour la communication en cours
	 */
	@Override
	public Long[] getValeur() {

		String hexDelais = super.getValeurHex();
		
		Long[] delais = null;
		
		if(hexDelais != null) {
			
			delais = new Long[5];
			
			Arrays.fill(delais, 0L);
			
			String hexPlage = null;
			
			int j=0;
			
			// Reads up to five 2-byte counters; a shorter value leaves the rest at 0, and extra
			// bytes are ignored. Example: "0003000A" gives [3, 10, 0, 0, 0].
			for(int i=0; (i+4)<=hexDelais.length() && j<delais.length; ){
				
				hexPlage = hexDelais.substring(i, (i+4));
				
				Long plageValue = Long.parseLong(hexPlage,16);
				
				delais[j] = plageValue;
				
				i += 4;
				
				j++;
			}
			
			return delais;
		}
		
		return delais;
	}
	
	/**
	 * Calcul de l'expression
	 *            
	 *         SOMME(delai moyen * nombre d’occurrence)
	 *      D = -------------------------------------
	 *             SOMME(nombre d’occurrence)

	 *
	 *      
	 * 5 fenêtres de mesures
	 * 1 ➔ [[0;40] moyenne = 20 ms
	 * 2 ➔ [40;80] moyenne = 60ms
	 * 3 ➔ [80;150] moyenne = 115ms
	 * 4 ➔ [150;250] moyenne = 200ms
	 * 5 ➔ + 250 moyenne = 250ms
	 * 
	 * s'il n' y a pas de delai , alors il retourne 0
	 * 
	 * @return
	 */
	public Long calculerDelaiMoyen() {
		
		Long[] delais = getValeur();
		
		Long delaisSum = null;
		
		int delaiNbSum = 0;
		
		Long [] delaisAvgPlage = new Long[5];
		delaisAvgPlage[0] = 20L;
		delaisAvgPlage[1] = 60L;
		delaisAvgPlage[2] = 115L;
		delaisAvgPlage[3] = 200L;
		delaisAvgPlage[4] = 250L;
		
		// le calcul n'est fait que si les informations de delai sont définies
		if(delais != null) {
			
			delaisSum = 0L;
			
			// delais always has 5 entries, matching the 5 window averages. Counts [3, 1, 0, 0, 0]
			// give (3*20 + 1*60) / 4 = 30 ms, with integer division truncating.
			for(int i =0; i<delais.length; i++) {
				Long nb = delais[i];
				delaiNbSum += nb;
				delaisSum += delaisAvgPlage[i] * nb;
			}
			
			// All-zero counts return 0 instead of dividing; null comes back only when the field is
			// absent.
			if(delaiNbSum != 0) {
				delaisSum = delaisSum / delaiNbSum;
				return delaisSum;
			}
			
			delaisSum= 0L;
			
		}
		
		return delaisSum;
	}

}
