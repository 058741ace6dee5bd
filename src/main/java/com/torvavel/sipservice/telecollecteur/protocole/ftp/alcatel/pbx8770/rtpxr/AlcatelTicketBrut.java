package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Modèle de données d'un ticket pour jonction
 */
public class AlcatelTicketBrut {
	
	/**
	 * Values stored in callDirection and copied back to the RTPxr object; 0 is the default until a
	 * jonction sets a direction.
	 */
	public static short CALL_DIR_UNDEFINED = 0;
	public static short CALL_DIR_OUTGOING = 1;
	public static short CALL_DIR_INCOMING = 2;

	// l'objet RTPxr d'origine du ticket brut
	private AlcatelToRtpxr alcatelToRtpxr;

	// numéro de séquence
	private Long cseq;
	// Local ID: SIP ID User Part used to identify the local endpoint.
	private String localID;
	// Distant ID: SIP ID User Part used to identify the distant endpoint.
	private String distantID;
	// SSRC local
	private String localSSRC;
	// SSRC distant
	private String distantSSRC;
	// date de fin de communication
	private Long timeEndOfComm;
	// durée de l'appel
	private Integer callDuration;
	// MCDU
	private String mcdu;
	
	// numéro de séquence du ticket frère associé par jonction
	private Long cseqBrother;
	
	// direction de l'appel (0=indéfinie, 1=sortant, 2=entrant)
	private Short callDirection = AlcatelTicketBrut.CALL_DIR_UNDEFINED;
	
	/**
	 * Keeps every ticket tied to an AlcatelToRtpxr source.
	 */
	private AlcatelTicketBrut(){
	}

	/**
	 * Construction d'un ticket brut
	 * @param alcatel
	 */
	public AlcatelTicketBrut( AlcatelToRtpxr alcatel ){
		// The source is kept so that a direction found during jonction can be written back to it.
		// The other fields are copied once here.
		this.alcatelToRtpxr = alcatel;
		this.cseq = alcatel.getCseq();
		this.localID = alcatel.getChamps().getLocaleID();
		this.distantID = alcatel.getChamps().getDistantID();
		this.callDuration = alcatel.getChamps().getCallDuration();
		this.localSSRC = alcatel.getChamps().getLocalSSRC();
		this.distantSSRC = alcatel.getChamps().geDistantSSRC();
		this.timeEndOfComm = alcatel.getChamps().getEndOfComm();
		this.mcdu = alcatel.getChamps().getMCDU();
	}
	
	/**
	 * La direction de la conversation (sortante = 1) 
	 */
	public void setCallDirectionOutgoing(){
		this.callDirection = AlcatelTicketBrut.CALL_DIR_OUTGOING;
	}
	
	/** 
	 * La direction de la conversation (entrante = 2) 
	 */
	public void setCallDirectionIncoming( ){
		this.callDirection = AlcatelTicketBrut.CALL_DIR_INCOMING;
	}
	
	/*
	 * Affichage sur le flux de sortie du ticket ALCATEL
	 */
	public void print(){
       // Writes one ';'-separated row whose columns follow AlcatelTicketBrutList.printHeader. It
       // starts with a newline, so each ticket is on its own row.
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
       
       System.out.println();
       System.out.format("%10d;", this.cseq);
       
       Long time = this.getTimeEndOfComm();
       // GMT keeps the output independent of the host time zone. Example: end time 0 prints
       // 1970/01/01 00:00:00. A null end time throws NullPointerException when unboxed below.
       sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      
       System.out.print(sdf.format(new Date( time )) + ";");
       String lid = this.getLocalID();
       String did = this.getDistantID();
       String mcdu =this.getMcdu();
       String lssrc = this.getLocalSSRC();
       String dssrc = this.getDistantSSRC();
       // Unboxing throws NullPointerException when the call duration is null.
       int cd = this.getCallDuration();
       short cdir= this.getCallDirection();

   	   System.out.print(String.format("%10d;", cd));
   	   System.out.print(String.format("%20s;", lid));
   	   System.out.print(String.format("%20s;", did));
   	   System.out.print(String.format("%20s;", lssrc));
   	   System.out.print(String.format("%20s;", dssrc));
   	   System.out.print(String.format("%20s;", mcdu));
	
	}

	public Long getCseq() {
		return cseq;
	}

	public void setCseq(Long cseq) {
		this.cseq = cseq;
	}

	public String getLocalID() {
		return localID;
	}

	public void setLocalID(String localID) {
		this.localID = localID;
	}

	public String getDistantID() {
		return distantID;
	}

	public void setDistantID(String distantID) {
		this.distantID = distantID;
	}

	public String getLocalSSRC() {
		return localSSRC;
	}

	public void setLocalSSRC(String localSSRC) {
		this.localSSRC = localSSRC;
	}

	public String getDistantSSRC() {
		return distantSSRC;
	}

	public void setDistantSSRC(String distantSSRC) {
		this.distantSSRC = distantSSRC;
	}

	public Long getTimeEndOfComm() {
		return timeEndOfComm;
	}

	public void setTimeEndOfComm(Long timeEndOfComm) {
		this.timeEndOfComm = timeEndOfComm;
	}

	public Integer getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(Integer callDuration) {
		this.callDuration = callDuration;
	}

	public String getMcdu() {
		return mcdu;
	}

	public void setMcdu(String mcdu) {
		this.mcdu = mcdu;
	}

	public Long getCseqBrother() {
		return cseqBrother;
	}

	public void setCseqBrother(Long cseqBrother) {
		this.cseqBrother = cseqBrother;
	}

	public Short getCallDirection() {
		return callDirection;
	}

	public void setCallDirection(Short callDirection) {
		this.callDirection = callDirection;
	}

	public AlcatelToRtpxr getAlcatelToRtpxr() {
		return alcatelToRtpxr;
	}

	public void setAlcatelToRtpxr(AlcatelToRtpxr alcatelToRtpxr) {
		this.alcatelToRtpxr = alcatelToRtpxr;
	} 
	
}
