/*
 * Reads one type-length-value entry from a ByteBuffer and moves the buffer past it. The entry is
 * one type byte, then a two-byte big-endian length, then that many value bytes, which are copied
 * into valBf.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Cet objet represente une note TLV 
 * 
 *
 */
public class ChampTLV {

	
	byte[] typeBf;
	byte[] lgBuf = new byte[2];
	byte[] valBf;
	
	private Integer type;
	private Integer longueur;
	
	private ChampTLV() {
		
		typeBf = new byte[1];
	}
	
	public ChampTLV(ByteBuffer bf) {
		
		typeBf = new byte[1];
		
		bf.get(typeBf, 0, 1);
		
		BigInteger bi  = new BigInteger(typeBf);
		
		type = bi.intValue();
		
		bf.get(lgBuf, 0 , 2);
		
		bi = new BigInteger(lgBuf);
		
		longueur = bi.intValue();
		
		// Both length bytes are read as signed, so a length of 0x8000 or more comes out negative.
		// Such a length, like one beyond the bytes left, raises BufferUnderflowException before
		// any value byte is read.
		if (longueur < 0 || longueur > bf.remaining()) {
			throw new BufferUnderflowException();
		}
		
		valBf = new byte[longueur];
		
		bf.get(valBf, 0,longueur);
	}

	/**
	 * @return the type
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * @return the longueur
	 */
	public Integer getLongueur() {
		return longueur;
	}
	
	/**
	 * @return the valBf
	 */
	public byte[] getValBf() {
		return valBf;
	}
}
