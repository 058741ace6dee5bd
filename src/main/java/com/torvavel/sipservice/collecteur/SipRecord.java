/*
 * Serializable holder for how far one SIP file has been read: its name, bytes read, source and
 * parSip numbers, and a list of CSeq strings. Source and parSip start at 0 and change only through
 * their setters.
 */
package com.torvavel.sipservice.collecteur;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Décrit l'état de lecture d'un fichier SIP (fichier, octets lus, source, parsip, CSeq)
 */
public class SipRecord implements Serializable {
	private String fileName;
	private long byteRead;
	private int source;
	private int parSip;
	/**
	 * Both constructors replace this initial list with the one passed to the three-argument
	 * constructor, which may be null.
	 */
	private LinkedList<String> cseqs = new LinkedList<String>();

	public SipRecord(String fileName) {
		this(fileName, 0, new LinkedList<String>());
	}

	/**
	 * The int byteRead is widened into the long field, so offsets beyond the int range can only be
	 * set through setByteRead.
	 */
	public SipRecord(String fileName, int byteRead, LinkedList<String> cseqs) {
		this.fileName = fileName;
		this.byteRead = byteRead;
		this.cseqs = cseqs;
		
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getByteRead() {
		return byteRead;
	}
	public void setByteRead(long byteRead) {
		this.byteRead = byteRead;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public int getParSip() {
		return parSip;
	}
	public void setParSip(int parSip) {
		this.parSip = parSip;
	}
	/**
	 * Returns the stored list itself, not a copy, so callers that change it change this record.
	 */
	public LinkedList<String> getCseqs() {
		return cseqs;
	}
	public void setCseqs(LinkedList<String> cseqs) {
		this.cseqs = cseqs;
	}
}
