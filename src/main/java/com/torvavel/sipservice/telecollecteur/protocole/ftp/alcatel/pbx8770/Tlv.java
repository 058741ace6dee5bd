package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class Tlv {
	private Integer tag;
	private Integer length;
	byte[] value;
	
	byte[] tagBytes = new byte[1]; // TAG => 1 BYTE/8BIT
	byte[] lengthBytes = new byte[2]; // LENGTH => 2 BYTES/16BIT
	
	private Tlv() {} // ne fonctionne qu'avec un ByteBuffer
	
	/**
	 * Reads tag (1 byte), length (2 bytes) and value from the buffer position, advancing it by 3 +
	 * length.
	 */
	public Tlv (ByteBuffer bf) {
		// On lit le premier octet (le tag)
		bf.get(tagBytes, 0, 1);
		BigInteger bi = new BigInteger(tagBytes);
		tag = bi.intValue();
		
		// On récupère la longueur de la valeur
		bf.get(lengthBytes, 0, 2);
		// Big-endian, e.g. bytes 00 10 give a length of 16.
		bi = new BigInteger(lengthBytes);
		length = bi.intValue();
		
		value = new byte[length];
		bf.get(value, 0, length);
	}
	
	public Integer getTag() { return tag; }
	public Integer getLength() { return length; }
	public byte[] getValue() { return value; }
}
