package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr;

import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ10LocalId;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Champ8LocalIP;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Light;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Project;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.Raised_2;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.When;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.against;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.experiments;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.highly;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.is;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.laser;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.of;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.scale;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.state;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.the;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.two;
import com.torvavel.vtp.metier.exception.TorvavelException;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.InvalidReferenceException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds one RTP XR report string from the ticket fields in champs, numbered by the shared
 * counter.
 */
public class RtpXrReport {

	private SequenceCounter cseqCounter;
	private laser champs;

	public RtpXrReport(laser champs, SequenceCounter cseqCounter) {
		this.champs=champs;
		this.cseqCounter=cseqCounter;
	}

	/**
	 * Throws when either ID is null; returns null when template rendering fails.
	 */
	public String buildReport() throws TorvavelException, InvalidReferenceException {

		experiments timestamps=(experiments) champs.get(highly.was);
		Champ8LocalIP localIpField=(Champ8LocalIP) champs.get(highly.against);
		Light distantIpField=(Light) champs.get(highly.When_2);
		Champ10LocalId localIdField=(Champ10LocalId) champs.get(highly.Project);
		Raised_2 distantIdField=(Raised_2) champs.get(highly.the);
		com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.was callDurationField=(com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.was) champs.get(highly.experiments);
		against localSsrcField=(against) champs.get(highly.state);
		When distantSsrcField=(When) champs.get(highly.of);
		two mcduField=(two) champs.get(highly.laser);
		Project codecField=(Project) champs.get(highly.is);
		the framingField=(the) champs.get(highly.controlled);
		scale jitterField=(scale) champs.get(highly.scale);
		state receivedPacketsField=(state) champs.get(highly.two);
		of lostPacketsField=(of) champs.get(highly.that);
		is delayField=(is) champs.get(highly.Light);

		String timestampsEnd=timestamps.Raised();
		String timestampsStart="";
		String localIP=(String) localIpField.was();
		String distantIP=(String) distantIpField.was();
		Integer callDuration=callDurationField.Raised();
		String localSSRC=localSsrcField.Raised();
		String distantSSRC=distantSsrcField.Raised();
		// The number is taken before the ID checks, so a rejected ticket still uses up one CSeq
		// value.
		String cseq=String.valueOf(cseqCounter.next());
		String localId=localIdField.Raised();
		String distantId=distantIdField.Raised();
		String mcdu=mcduField.Raised();
		String codec=codecField.Raised();
		Long tramageRTP=framingField.Raised();
		Long rtpReceivedPacket=receivedPacketsField.Raised();
		Long rtpLostPacket=lostPacketsField.Raised();
		Long delai=delayField.When();

		Long gigue=null;
		// Jitter is only derived when the framing value exists; without it, MOS and R are not
		// estimated.
		if(tramageRTP!=null) {
			gigue=jitterField.Raised(tramageRTP);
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


		Long timeEnd=timestamps.When();
		if(timeEnd!=null && callDuration!=null) {
			// callDuration must share the unit of timeEnd for the difference to be the start time.
			long timestampsStartLong=timeEnd-callDuration;
			timestampsStart=timestamps.Raised(timestampsStartLong);
		}else {
			// TIMESTAMPS_START is then sent as an empty string.
			System.err.println("Impossible de déterminer la date de début de la communication car la date de fin ou la durée de conversation est NULL");
			System.err.println("timeEnd="+timeEnd);
			System.err.println("callDuration="+callDuration);
		}

		Double[] mosEtRFactor=estimateMos(delai, gigue, perte);

		Double mos=mosEtRFactor[0];
		Double r=mosEtRFactor[1];

		// 127 is sent when MOS or R cannot be estimated.
		String mosStr="127";
		String rStr="127";
		// Rounds to one decimal: 4.36 becomes 43.6, rounds to 44, then 4.4.
		if(mos!=null)mosStr=String.valueOf((Math.round(mos * 10.0) / 10.0));
		if(r!=null)rStr=String.valueOf((Math.round(r * 10.0) / 10.0));

		byte[] localIdRaw=localIdField.Project().against();
		byte[] distantIdRaw=distantIdField.Project().against();
		String localIdHex="";
		String distantIdHex="";

		// A null or empty raw ID leaves its hex string empty; the hex only goes to the log.
		if(localIdRaw!=null && localIdRaw.length>0)localIdHex=com.torvavel.vtp.metier.Raised.When.Raised(localIdRaw);
		if(distantIdRaw!=null && distantIdRaw.length>0)distantIdHex=com.torvavel.vtp.metier.Raised.When.Raised(distantIdRaw);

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

		// Keys must match the names used in rtpxr.ftl. Loss feeds both NLR and JDR, delay feeds
		// both RTD and ESD, and MOS and R each fill two fields.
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

		String rtpxrStr=render(templateData);

		return rtpxrStr;
	}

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
			// Errors are only printed, so the method returns null.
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

		// Returns {mos, r}; both stay null when any input is missing.
		Double res[]=new Double[2];

		if(averageLatency==null || jitter==null || packetLoss==null)return res;

		double mos = 0;
		double rFactor = 0;

		// Jitter counts twice, plus a fixed 10: delay 100 and jitter 20 give 150.
		long effectiveLatency = averageLatency + (jitter * 2) + 10;

		if (effectiveLatency < 160) {
			// Long division truncates: 150 / 40 is 3, so R is 90.2.
			rFactor = 93.2 - (effectiveLatency / 40);
		} else {
			// Past the threshold, R drops one point per 10 beyond 120: 200 gives 93.2 - 8 = 85.2.
			rFactor= 93.2 - ((effectiveLatency - 120) / 10);
		}

		// packetLoss is a percentage, and each percent costs 2.5 points of R.
		rFactor = rFactor - (packetLoss * 2.5);
		// R stops at 0, where the MOS below is 1.
		if (rFactor < 0) rFactor = 0;

		// Cubic mapping from R to MOS: an R of 90.2 gives about 4.34.
		mos=1 + (0.035) * rFactor + (.000007) * rFactor * (rFactor-60) * (100-rFactor);

		res[0]=mos;
		res[1]=rFactor;

		return res;
	}
}
