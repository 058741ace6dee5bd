/*
 * Turns one set of parsed Alcatel PBX call fields into the text of an RTP-XR report. buildReport
 * reads each field from the ChampsAlactel map and takes the next CSeq from the SequenceCounter it
 * was given. From these it derives the start time, loss percentage, jitter, delay, MOS and R
 * factor, and logs them to standard output. It then hands a map of named values to render, which
 * fills the FreeMarker template rtpxr.ftl. The counter is passed in, so several reports can draw
 * from one sequence.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ10LocalId;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ11DistantId;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ12CallDuration;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ13LocalSSRC;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ14DistantSSRC;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ15AlgoCompression;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ19RequestFramingDuration;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ1EndOfCommunication;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ22RTPReceveidPackets;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ24RTPLostPackets;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ27Delay;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ32JitterDepth;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ39MCDU;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ8LocalIP;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ9DistantIP;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampAlcatel;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampsAlactel;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.util.ByteUtil;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.InvalidReferenceException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class RtpXrReport {

	private SequenceCounter cseqCounter;
	private ChampsAlactel champs;

	public RtpXrReport(ChampsAlactel champs, SequenceCounter cseqCounter) {
		this.champs=champs;
		this.cseqCounter=cseqCounter;
	}

	public String buildReport() throws TorvavelException, InvalidReferenceException {

		Champ1EndOfCommunication timestamps=(Champ1EndOfCommunication) champs.get(ChampAlcatel.CHAMP_1_END_OF_COMM);
		Champ8LocalIP localIpField=(Champ8LocalIP) champs.get(ChampAlcatel.CHAMP_8_LOCAL_IP);
		Champ9DistantIP distantIpField=(Champ9DistantIP) champs.get(ChampAlcatel.CHAMP_9_DISTANT_IP);
		Champ10LocalId localIdField=(Champ10LocalId) champs.get(ChampAlcatel.CHAMP_10_LOCAL_ID);
		Champ11DistantId distantIdField=(Champ11DistantId) champs.get(ChampAlcatel.CHAMP_11_DISTANT_ID);
		Champ12CallDuration callDurationField=(Champ12CallDuration) champs.get(ChampAlcatel.CHAMP_12_CALL_DURATION);
		Champ13LocalSSRC localSsrcField=(Champ13LocalSSRC) champs.get(ChampAlcatel.CHAMP_13_LOCAL_SSRC);
		Champ14DistantSSRC distantSsrcField=(Champ14DistantSSRC) champs.get(ChampAlcatel.CHAMP_14_DISTANT_SSRC);
		Champ39MCDU mcduField=(Champ39MCDU) champs.get(ChampAlcatel.CHAMP_39_MCDU);
		Champ15AlgoCompression codecField=(Champ15AlgoCompression) champs.get(ChampAlcatel.CHAMP_15_ALGO_COMPRESSION);
		Champ19RequestFramingDuration framingField=(Champ19RequestFramingDuration) champs.get(ChampAlcatel.CHAMP_19_REQUEST_FRAMING_DURATION);
		Champ32JitterDepth jitterField=(Champ32JitterDepth) champs.get(ChampAlcatel.CHAMP_32_JITTER_DEPTH);
		Champ22RTPReceveidPackets receivedPacketsField=(Champ22RTPReceveidPackets) champs.get(ChampAlcatel.CHAMP_22_RTP_RECEIVED_PACKETS);
		Champ24RTPLostPackets lostPacketsField=(Champ24RTPLostPackets) champs.get(ChampAlcatel.CHAMP_24_RTP_LOST_PACKETS);
		Champ27Delay delayField=(Champ27Delay) champs.get(ChampAlcatel.CHAMP_27_DELAYS);

		String timestampsEnd=timestamps.getValeur();
		String timestampsStart="";
		String localIP=(String) localIpField.getValeur();
		String distantIP=(String) distantIpField.getValeur();
		Integer callDuration=callDurationField.getValeur();
		String localSSRC=localSsrcField.getValeur();
		String distantSSRC=distantSsrcField.getValeur();
		// The counter advances here, before the ID checks below, so a ticket rejected for a null
		// ID still uses up a sequence number.
		String cseq=String.valueOf(cseqCounter.next());
		String localId=localIdField.getValeur();
		String distantId=distantIdField.getValeur();
		String mcdu=mcduField.getValeur();
		String codec=codecField.getValeur();
		Long tramageRTP=framingField.getValeur();
		Long rtpReceivedPacket=receivedPacketsField.getValeur();
		Long rtpLostPacket=lostPacketsField.getValeur();
		Long delai=delayField.calculerDelaiMoyen();

		Long gigue=null;
		// Jitter needs the framing duration. Without it gigue stays null, JBN becomes an empty
		// string and estimateMos yields no scores.
		if(tramageRTP!=null) {
			gigue=jitterField.calulerGigue(tramageRTP);
		}

		if(localId==null) {
			throw new TorvavelException("Le champ local ID ne peux pas être null. Le ticket est ignoré.");
		}
		if(distantId==null) {
			throw new TorvavelException("Le champ distant ID ne peux pas être null. Le ticket est ignoré.");
		}

		// Loss is lost over received, in percent: 5 lost and 200 received give 2.5, written as
		// "3". It stays 0 when either count is missing or nothing was received.
		double perte=0;
		if(rtpLostPacket!=null && rtpReceivedPacket!=null && rtpReceivedPacket!=0)
			perte = (double) rtpLostPacket / rtpReceivedPacket * 100.0;
		String perteStr=String.valueOf(Math.round(perte));


		Long timeEnd=timestamps.getTimeEnSeconde();
		// Start is end minus duration in seconds: an end of 1000 and a 60 s call give 940, which
		// convertTimeEnISO8601 turns into text. If either value is missing, the start stays the
		// empty string and only stderr records why.
		if(timeEnd!=null && callDuration!=null) {
			long timestampsStartLong=timeEnd-callDuration;
			timestampsStart=timestamps.convertTimeEnISO8601(timestampsStartLong);
		}else {
			System.err.println("Impossible de déterminer la date de début de la communication car la date de fin ou la durée de conversation est NULL");
			System.err.println("timeEnd="+timeEnd);
			System.err.println("callDuration="+callDuration);
		}

		// The unrounded perte is passed in, so 2.5 % loss lowers R by 6.25, while the report shows
		// "3".
		Double[] mosEtRFactor=estimateMos(delai, gigue, perte);

		Double mos=mosEtRFactor[0];
		Double r=mosEtRFactor[1];

		// Both scores are sent as 127 when estimateMos returns nulls, which happens when the delay
		// or the jitter is missing. Otherwise they are rounded to one decimal: 4.164 gives 41.64,
		// which rounds to 42 and then becomes 4.2.
		String mosStr="127";
		String rStr="127";
		if(mos!=null)mosStr=String.valueOf((Math.round(mos * 10.0) / 10.0));
		if(r!=null)rStr=String.valueOf((Math.round(r * 10.0) / 10.0));

		// The raw TLV bytes of both IDs are turned into hex only for the log lines below; the
		// template gets the IDs from getValeur.
		byte[] localIdRaw=localIdField.getTlv().getValBf();
		byte[] distantIdRaw=distantIdField.getTlv().getValBf();
		String localIdHex="";
		String distantIdHex="";

		if(localIdRaw!=null && localIdRaw.length>0)localIdHex=ByteUtil.bytesToHex(localIdRaw);
		if(distantIdRaw!=null && distantIdRaw.length>0)distantIdHex=ByteUtil.bytesToHex(distantIdRaw);

		System.out.println("cseq="+cseq);
		System.out.println("timestamps Start="+timestampsStart);
		System.out.println("timestamps End="+timestampsEnd);

		System.out.println("call Duration="+callDuration);

		System.out.println("local IP="+localIP);
		System.out.println("distant IP="+distantIP);

		System.out.println("local SSRC="+localSSRC);
		System.out.println("distant SSRC="+distantSSRC);

		System.out.println("local ID="+localId+" hex="+localIdHex);
		System.out.println("distant ID="+distantId+" hex="+distantIdHex);

		System.out.println("MCDU="+mcdu);

		System.out.println("codec="+codec);
		System.out.println("GIGUE (ms)="+gigue);

		System.out.println("PERTE="+perteStr+ " ("+perte+")");

		System.out.println("DELAI="+delai);
		System.out.println("MOS="+mosStr+ " ("+mos+")");
		System.out.println("RFactor="+rStr+ " ("+r+")");

		// Keys are the names the template reads. Several pairs share one value: NLR and JDR the
		// rounded loss, RTD and ESD the average delay, MOSLQ and MOSCQ the MOS, RLQ and RCQ the R
		// factor. A missing jitter or delay is stored as an empty string rather than null.
		Map<String, Object> templateData=new HashMap<String, Object>();

		templateData.put("TIMESTAMPS_START", timestampsStart);
		templateData.put("TIMESTAMPS_STOP", timestampsEnd);

		templateData.put("LOCAL_IP", localIP);
		templateData.put("REMOTE_IP", distantIP);

		templateData.put("LOCAL_SSRC", localSSRC);
		templateData.put("REMOTE_SSRC", distantSSRC);

		templateData.put("CSEQ", cseq);

		templateData.put("FROM_ID", localId);
		templateData.put("TO_ID", distantId);

		templateData.put("PD", codec);

		templateData.put("JBN", gigue!=null ? gigue : "");
		templateData.put("NLR", perteStr);
		templateData.put("JDR", perteStr);

		templateData.put("RTD", delai!=null ? delai : "");
		templateData.put("ESD", delai!=null ? delai : "");

		templateData.put("MOSLQ", mosStr);
		templateData.put("MOSCQ", mosStr);

		templateData.put("RLQ", rStr);
		templateData.put("RCQ", rStr);

		return render(templateData);
	}

	/**
	 * Builds a new FreeMarker configuration on each call and writes the template output into a
	 * StringWriter. If loading or processing fails, the stack trace is printed and null is
	 * returned, because message is set only after process completes.
	 */
	private String render(Map<String, Object> templateData) {

		// Templates load from the classpath folder /com/torvavel/sipservice/ressource.
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
		ClassTemplateLoader loader = new ClassTemplateLoader(getClass(), "/com/torvavel/sipservice/ressource");
		cfg.setTemplateLoader(loader);

		String message=null;
		StringWriter out=null;
		try {

			out = new StringWriter();
			Template template = cfg.getTemplate("rtpxr.ftl");
			template.process(templateData, out);
			message = out.getBuffer().toString();
			out.flush();

		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(out!=null)out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return message;
	}

	// Estime le MOS et le facteur R à partir du délai, de la gigue et du taux de perte
	private Double[] estimateMos(Long averageLatency, Long jitter, Double packetLoss) {

		Double res[]=new Double[2];

		// packetLoss comes from a primitive double and is never null here. A missing delay or
		// jitter returns both entries as null.
		if(averageLatency==null || jitter==null || packetLoss==null)return res;

		double mos = 0;
		double rFactor = 0;

		// Jitter counts twice, plus a fixed 10: a delay of 100 and a jitter of 20 give 150. The
		// divisions below are on long values and truncate, so 150 / 40 is 3 and R starts at 90.2.
		long effectiveLatency = averageLatency + (jitter * 2) + 10;

		if (effectiveLatency < 160) {
			rFactor = 93.2 - (effectiveLatency / 40);
		} else {
			// From 160 up the slope is steeper: 250 gives (250 - 120) / 10 = 13, so R is 80.2.
			rFactor= 93.2 - ((effectiveLatency - 120) / 10);
		}

		// Each percent of loss costs 2.5 points: 2.5 % loss takes 90.2 down to 83.95.
		rFactor = rFactor - (packetLoss * 2.5);
		// R stops at 0, where the MOS below is 1.
		if (rFactor < 0) rFactor = 0;

		// Cubic mapping from R to MOS: R = 83.95 gives about 1 + 2.938 + 0.226 = 4.16.
		mos=1 + (0.035) * rFactor + (.000007) * rFactor * (rFactor-60) * (100-rFactor);

		res[0]=mos;
		res[1]=rFactor;

		return res;
	}
}
