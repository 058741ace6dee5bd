/*
 * Formats the field as an address. A 16-byte value becomes eight colon-separated groups of four
 * hex characters. Any other value is read from its first four bytes as dotted decimal.
 * Champ9DistantIP inherits this.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import com.torvavel.vtp.metier.util.ByteUtil;

public class Champ8LocalIP extends ChampAlcatel {

	public static void main(String[] args) {
		
		byte b = (byte) 0xFF;
		
		 System.out.println(Long.parseLong("ff", 16)); 
		 
		 byte [] date = {(byte) 0xFF,
				 (byte) 0xEE,
				 (byte) 0xC4,
				 (byte) 0xFF};
		 
	}

	public Champ8LocalIP() {
		super();
	}

	@Override
	public Object getValeur() {

		String valeur = "";

		ChampTLV tlv = super.getTlv();

		int lg = tlv.getLongueur();
		
		if (lg == 16) {
			
			String ipv6 = ByteUtil.bytesToHex(tlv.getValBf());
			
			for (int i = 0; i < 32; i++) {
				
				valeur += ipv6.charAt(i);
				
				if ((i % 4) == 3 && i < 31) {
					valeur += ":";
				}	
			}
			
			return valeur;
		}

		for (int i = 0; i < 4; i++) {

			// Each byte reads as 0 to 255, so bytes C0 A8 01 0A give 192.168.1.10.
			long l = Long.parseLong(ByteUtil.bytesToHex(tlv.getValBf()[i]), 16);

			valeur += l;

			if (i < 3) {
				valeur += ".";
			}
		}

		return valeur;
	}
}
