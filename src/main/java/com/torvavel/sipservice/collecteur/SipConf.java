/*
 * Serializable state for one SIP file: its name, the bytes already read, source and parsip numbers
 * and a list of CSeq values.
 */
package com.torvavel.sipservice.collecteur;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Conf des fichiers sip<br>
 * contient le nom du fichier et la dernière position lue
 */
public class SipConf implements Serializable {
  private String file;
  private long byteRead;
  private int source;
  private int parsip;
  private LinkedList<String> CSeqs = new LinkedList<String>();
  
  public SipConf(String file) {
    // Starts at byte 0 with a new empty CSeq list; source and parsip stay 0.
    this(file, 0, new LinkedList<String>());
  }
  
  public SipConf(String file, int byteRead, LinkedList<String> CSeqs) {
    super();
    this.file = file;
    this.byteRead = byteRead;
    // The list passed in is stored by reference, so later changes to it show here.
    this.CSeqs = CSeqs;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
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

  public int getParsip() {
    return parsip;
  }

  public void setParsip(int parsip) {
    this.parsip = parsip;
  }

  public LinkedList<String> getCSeqs() {
    return CSeqs;
  }

  public void setCSeqs(LinkedList<String> CSeqs) {
    this.CSeqs = CSeqs;
  }
  
}
