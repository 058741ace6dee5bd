/*
 * Turns one parsed Alcatel call ticket, held in a ChampsAlactel, into SIP-formatted RTP XR report
 * text by filling the rtpxr.ftl FreeMarker template. The constructor takes one number from the
 * shared Cseq. convertToRtpxrString reads the ticket fields and rejects the ticket with an
 * exception when an ID is null, when fewer packets were received than lost, or when the end time
 * or call duration is missing. Otherwise it derives the loss percentage, the start time and MOS
 * and R through calculerMOSEtRFactor, then renders the text through getTemplateFreemarker. Static
 * counters, shared by every instance, tally rejected tickets while result logging is enabled.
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
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.config.ConfigAlcatel;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.exception.ReceivePacketLessThanLostPacket;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.util.ByteUtil;
import com.torvavel.vtp.metier.util.IniFile;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.InvalidReferenceException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AlcatelToRtpxr
{
    private IniFile confFile;

    // Statistiques ...
    public static long TICKET_PERDU_PACKET_LOST_RECEVEID_INF_LOST = 0;
    public static long TICKET_PERDU_RECEVEID_EQ_ZERO = 0;
    /**
     * Raised when an ID is null or the end time or duration is missing, but only while
     * AlcatelLog.LOG_RTPXR_RESULAT is set; like the other counters it is static, so all instances
     * add to the same total.
     */
    public static long TICKET_PERDU_OTHER = 0;

    /**
     * Shared sequence source, read only once, in the constructor.
     */
    private Cseq CSEQ;
    /**
     * Fixed at construction, so getCseq and the CSEQ template key give the same number for every
     * conversion run on this instance.
     */
    private long cseqValue;

    private ChampsAlactel champs;

    /**
     * Prints one fixed epoch-millisecond instant twice: once through Timestamp.toString, which
     * uses the JVM default time zone, and once formatted in GMT.
     */
    public static void main(String[] args) {
        Timestamp ts = new Timestamp(1571727813000L);
        System.out.println(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        System.out.println(sdf.format(ts));
    }

    /**
     * Only CALL_DIR_OUTGOING changes the output, adding ";user=phone" to USER_PHONE, so
     * setCallDirection has to run before convertToRtpxrString to have any effect.
     */
    private short callDirection = AlcatelTicketBrut.CALL_DIR_UNDEFINED;

    public AlcatelToRtpxr(ChampsAlactel champs, Cseq CSEQ)
    {
        this.champs = champs;
        this.CSEQ = CSEQ;
        // Calling get() advances the shared counter, so creating an instance uses up a sequence
        // number even if its ticket is later rejected.
        this.cseqValue = this.CSEQ.get();
    }

    public long getCseq() {
        return cseqValue;
    }

    public ChampsAlactel getChamps() {
        return champs;
    }

    /**
     * Convertir le ticket alcatel et renvoyer une String representant les informations XR en format SIP.
     */
    public String convertToRtpxrString() throws TorvavelException, InvalidReferenceException
    {
        // The counters are printed before this ticket is checked, so they show totals from earlier
        // tickets only.
        if (AlcatelLog.LOG_RTPXR) {
            System.out.println();
            System.out.println("**************************");
            System.out.println("***** NOUVEAU TICKET *****");
            System.out.println("**************************");

            System.out.println("TICKET_PERDU_PACKET_LOST_RECEVEID_INF_LOST=" + TICKET_PERDU_PACKET_LOST_RECEVEID_INF_LOST);
            System.out.println("TICKET_PERDU_RECEVEID_EQ_ZERO=" + TICKET_PERDU_RECEVEID_EQ_ZERO);
            System.out.println("TICKET_PERDU_OTHER=" + TICKET_PERDU_OTHER);
        }

        // Every field object fetched here except champ32JitterDepth is dereferenced below without
        // a null check, so champs must hold an entry for each of these keys; champ32JitterDepth is
        // used only when a framing duration is present.
        Champ1EndOfCommunication champ1 = (Champ1EndOfCommunication) champs.get(ChampAlcatel.CHAMP_1_END_OF_COMM);
        Champ8LocalIP champ8 = (Champ8LocalIP) champs.get(ChampAlcatel.CHAMP_8_LOCAL_IP);
        Champ9DistantIP champ9 = (Champ9DistantIP) champs.get(ChampAlcatel.CHAMP_9_DISTANT_IP);
        Champ10LocalId champ10LocalId = (Champ10LocalId) champs.get(ChampAlcatel.CHAMP_10_LOCAL_ID);
        Champ11DistantId champ11DistantId = (Champ11DistantId) champs.get(ChampAlcatel.CHAMP_11_DISTANT_ID);
        Champ12CallDuration champ12 = (Champ12CallDuration) champs.get(ChampAlcatel.CHAMP_12_CALL_DURATION);
        Champ13LocalSSRC champ13LocalSSRC = (Champ13LocalSSRC) champs.get(ChampAlcatel.CHAMP_13_LOCAL_SSRC);
        Champ14DistantSSRC champ14DistantSSRC = (Champ14DistantSSRC) champs.get(ChampAlcatel.CHAMP_14_DISTANT_SSRC);
        Champ39MCDU champ39MCDU = (Champ39MCDU) champs.get(ChampAlcatel.CHAMP_39_MCDU);
        Champ15AlgoCompression champ15AlgoCompression = (Champ15AlgoCompression) champs.get(ChampAlcatel.CHAMP_15_ALGO_COMPRESSION);
        Champ19RequestFramingDuration champ19RequestFramingDuration = (Champ19RequestFramingDuration) champs.get(ChampAlcatel.CHAMP_19_REQUEST_FRAMING_DURATION);

        Champ32JitterDepth champ32JitterDepth = (Champ32JitterDepth) champs.get(ChampAlcatel.CHAMP_32_JITTER_DEPTH);
        Champ22RTPReceveidPackets champ22RTPReceveidPackets = (Champ22RTPReceveidPackets) champs.get(ChampAlcatel.CHAMP_22_RTP_RECEIVED_PACKETS);
        Champ24RTPLostPackets champ24RTPLostPackets = (Champ24RTPLostPackets) champs.get(ChampAlcatel.CHAMP_24_RTP_LOST_PACKETS);

        Champ27Delay champ27Delay = (Champ27Delay) champs.get(ChampAlcatel.CHAMP_27_DELAYS);

        String timestampsEnd = champ1.getValeur();

        String timestampsStart = "";
        String localIP = (String)champ8.getValeur();
        String distantIP = (String)champ9.getValeur();
        Integer callDuration = champ12.getValeur();
        String localSSRC = champ13LocalSSRC.getValeur();
        String distantSSRC = champ14DistantSSRC.getValeur();
        String cseq = String.valueOf(cseqValue);
        String localId = champ10LocalId.getValeur();
        String distantId = champ11DistantId.getValeur();
        String mcdu = champ39MCDU.getValeur();
        String codec = champ15AlgoCompression.getValeur();
        Long tramageRTP = champ19RequestFramingDuration.getValeur();
        Long rtpReceivedPacket = champ22RTPReceveidPackets.getValeur();
        Long rtpLostPacket = champ24RTPLostPackets.getValeur();

        Long gigue;
        Double mos, r;

        // A null delay empties RTD and ESD and leaves MOS and R at their "127" default.
        Long delai = champ27Delay.calculerDelaiMoyen();

        gigue = null;
        // Jitter needs the framing duration; without it gigue stays null, JBN is empty and MOS and
        // R fall back to "127".
        if (tramageRTP != null)
        {
            gigue = champ32JitterDepth.calulerGigue(tramageRTP);
        }

        // Both IDs fill FROM_ID and TO_ID, so a ticket missing either one is rejected with an
        // exception and produces no report.
        if (localId == null) {
            if (AlcatelLog.LOG_RTPXR_RESULAT)
                TICKET_PERDU_OTHER++;
            throw new TorvavelException("Le champ local ID ne peux pas être null. Le ticket est ignoré.");
        }
        if (distantId == null) {
            if (AlcatelLog.LOG_RTPXR_RESULAT)
                TICKET_PERDU_OTHER++;
            throw new TorvavelException("Le champ distant ID ne peux pas être null. Le ticket est ignoré.");
        }

        // Missing packet counters count as zero, so a ticket without packet statistics still gets
        // a report with 0 loss.
        if (rtpLostPacket == null) {
            rtpLostPacket = Long.valueOf(0);
        }
        if (rtpReceivedPacket == null) {
            rtpReceivedPacket = Long.valueOf(0);
        }

        double perte;

        // Loss is lost / received * 100; for example, 5 lost and 200 received give 2.5. With zero
        // received, which here means zero lost too, loss is set to 0 to avoid dividing by zero.
        // More lost than received is rejected with ReceivePacketLessThanLostPacket.
        if (rtpReceivedPacket >= rtpLostPacket)
        {
            if (rtpReceivedPacket != 0) {
                perte  = ((double)rtpLostPacket / (double)rtpReceivedPacket) * 100;
            }
            else {
                perte = 0;
            }
        }
        else {
            if (AlcatelLog.LOG_RTPXR_RESULAT)
                TICKET_PERDU_PACKET_LOST_RECEVEID_INF_LOST++;

            if (AlcatelLog.LOG_RTPXR)
                System.out.println("!!! Impossible de calculer la perte rtpLostPacket=" + rtpLostPacket + " rtpReceivedPacket=" + rtpReceivedPacket);

            throw new ReceivePacketLessThanLostPacket("Impossible de calculer la perte (rtpReceivedPacket < rtpLostPacket) rtpLostPacket=" + rtpLostPacket + " rtpReceivedPacket=" + rtpReceivedPacket);
        }

        // Math.round rounds half up, so 2.5 becomes "3"; the unrounded perte is what the MOS
        // calculation receives.
        String perteStr = String.valueOf(Math.round(perte));



        // On calcule les timestamps de start et stop de la conversation (en secondes)

        Long timeEndInSecond = champ1.getTimeEnSeconde();
        Long timeStartInSecond = Long.valueOf(0);
        // Both the end time and the duration are needed to place the call; if either is null,
        // control skips to the rejection at the end of the method.
        if (timeEndInSecond != null && callDuration != null)
        {
            // The start is the end minus the duration in seconds; for example, end 1000 and
            // duration 60 give 940, which champ1 then formats as ISO 8601.
            timeStartInSecond = timeEndInSecond - callDuration;
            timestampsStart = champ1.convertTimeEnISO8601(timeStartInSecond);

            // Calculer les informations de QOS

            Double[] res = calculerMOSEtRFactor(delai, gigue, perte, champ15AlgoCompression.getValeurRaw());

            // Index 0 is MOS and index 1 is R; both are null when the delay or the jitter is
            // missing.
            mos = res[0];
            r = res[1];

            // "127" is the value sent when MOS or R could not be computed.
            String mosStr = "127";
            String rStr = "127";

            if (mos != null)
            {
                // Keeps three decimals; for example, 4.40937 gives 4409 / 1000.0 = "4.409".
                mosStr = String.valueOf(Math.round(mos*1000) / (double)1000);
            }
            if (r != null)
            {
                rStr = String.valueOf(Math.round(r*1000) / (double)1000);
            }

            // The raw ID bytes are converted to hex only for the debug output below and never
            // reach the template.
            byte[] localIdRaw = champ10LocalId.getTlv().getValBf();
            byte[] distantIdRaw = champ11DistantId.getTlv().getValBf();
            String localIdHex = "";
            String distantIdHex = "";

            if (localIdRaw != null && localIdRaw.length > 0)
                localIdHex = ByteUtil.bytesToHex(localIdRaw);

            if (distantIdRaw != null && distantIdRaw.length > 0)
                distantIdHex = ByteUtil.bytesToHex(distantIdRaw);

            if (AlcatelLog.LOG_RTPXR)
            {
                System.out.println("cseq=" + cseq);
                System.out.println("timestamps Start (ISO8601)=" + timestampsStart + " / " + timeStartInSecond + " (secondes)");
                System.out.println("timestamps End (ISO8601)=" + timestampsEnd + " / " + timeEndInSecond + " (secondes)");
                System.out.println("call Duration=" + callDuration);
                System.out.println("local IP=" + localIP);
                System.out.println("distant IP=" + distantIP);
                System.out.println("local SSRC=" + localSSRC);
                System.out.println("distant SSRC=" + distantSSRC);
                System.out.println("local ID=" + localId + " hex=" + localIdHex);
                System.out.println("distant ID=" + distantId + " hex="+distantIdHex);
                System.out.println("MCDU=" + mcdu);
                System.out.println("codec=" + codec);
                System.out.println("GIGUE (ms)=" + gigue);
                System.out.println("PERTE=" + perteStr + " (" + perte + ")");
                System.out.println("DELAI=" + delai);
                System.out.println("MOS=" + mosStr + " (" + mos + ")");
                System.out.println("RFactor=" + rStr + " (" + r + ")");
            }

            String userPhone = "";
            if (callDirection == AlcatelTicketBrut.CALL_DIR_OUTGOING)
            {
                userPhone = ";user=phone";
            }

            // On charge les données dans l'objet de mapping
            Map<String, Object> templateData = new HashMap<String, Object>();
            // Absent delay, jitter and codec are replaced by empty strings, while IPs, SSRCs and
            // IDs go in as read. Whatever getTemplateFreemarker returns, including its null on
            // failure, is passed back to the caller unchanged.
            templateData.put("TIMESTAMPS_START", timestampsStart);
            templateData.put("TIMESTAMPS_STOP", timestampsEnd);
            templateData.put("LOCAL_IP", localIP);
            templateData.put("REMOTE_IP", distantIP);
            templateData.put("LOCAL_SSRC", localSSRC);
            templateData.put("REMOTE_SSRC", distantSSRC);
            templateData.put("CSEQ", cseq);
            templateData.put("FROM_ID", localId);
            templateData.put("TO_ID", distantId);
            templateData.put("USER_PHONE", userPhone);
            templateData.put("PD", (codec != null ? codec : ""));
            templateData.put("JBN", (gigue != null ? gigue : "")); // Jitter buffer nominal
            templateData.put("NLR", perteStr); // Network packet loss rate
            // The same rounded loss figure fills both NLR and JDR.
            templateData.put("JDR", perteStr); // Jitter discard rate
            templateData.put("RTD", (delai != null ? delai : "")); // Round trip delay
            templateData.put("ESD", (delai != null ? delai : "")); // End system delay
            templateData.put("MOSLQ", mosStr); // Listening Quality MOS-LQ
            // MOS and R are each reported twice, with the same value for listening and
            // conversational quality.
            templateData.put("MOSCQ", mosStr); // Conversational Quality MOS
            templateData.put("RLQ", rStr); // Listening Quality R
            templateData.put("RCQ", rStr); // Conversational Quality R

            // On construit la String en passant par Freemarker

            return getTemplateFreemarker(templateData);
        }

        // Reached only when the end time or the call duration is null.
        if (AlcatelLog.LOG_RTPXR_RESULAT)
            TICKET_PERDU_OTHER++;
        if (AlcatelLog.LOG_RTPXR) {
            System.err.println("Impossible de déterminer la date de début de la communication car la date de fin ou la durée de conversation est NULL");
            System.err.println("timeEnd=" + timeEndInSecond);
            System.err.println("callDuration=" + callDuration);
        }

        throw new TorvavelException("Impossible de déterminer la date de début de la communication car la date de fin ou la durée de conversation est NULL");
    }

    /**
     * Builds a new FreeMarker configuration on each call and loads rtpxr.ftl from the classpath
     * folder /com/torvavel/sipservice/ressource. Template and IO errors, including missing
     * references, are caught here and make the method return null.
     */
    private String getTemplateFreemarker(Map<String, Object> templateData)
    {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);

        ClassTemplateLoader loader = new ClassTemplateLoader(this.getClass(), "/com/torvavel/sipservice/ressource");
        cfg.setTemplateLoader(loader);

        String message = null;
        StringWriter out = new StringWriter();

        try
        {
            // On recupere le 'template'
            Template template = cfg.getTemplate("rtpxr.ftl");

            // On genere le texte final, en fonction du 'template'
            template.process(templateData, out);

            // The text is read straight from the buffer; flushing or closing a StringWriter has no
            // effect, so the steps after this do not change the result.
            message = out.getBuffer().toString();

            out.flush();
        }
        catch (TemplateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {e.printStackTrace();}
        }

        return message;
    }

    // Calcul simplifie du facteur R (E-model) et du MOS a partir de la latence, de la gigue et de la perte
    private static Double[] calculerMOSEtRFactor(Long averageLatency, Long jitter, Double packetLoss, Integer codec)
    {
        // The base R comes from configuration according to the raw codec value and is fetched
        // before the null check, so the configuration is queried even when the result stays empty.
        double rFactor = ConfigAlcatel.getInstance().getRFactorByCodec(codec);

        Double[] res = new Double[2];

        // If any input is missing, both slots are returned as null, and the caller turns them into
        // "127".
        if (averageLatency == null || jitter == null || packetLoss == null)
        {
            return res;
        }

        double mos = 0;
        double R = 0;

        // Jitter counts double and 10 is added; for example, latency 50 and jitter 20 give 50 + 40
        // + 10 = 100.
        long effectiveLatency = averageLatency + (jitter * 2) + 10;

        // Long division truncates, so 100 / 40 takes 2 off the base R. From 160 up the penalty
        // grows faster; for example, 200 gives (200 - 120) / 10 = 8. The branches meet at the
        // boundary: 159 gives 3 and 160 gives 4.
        if (effectiveLatency < 160)
        {
            R = rFactor - (effectiveLatency / 40);
        }
        else
        {
            R = rFactor - ((effectiveLatency - 120) / 10);
        }

        // Each percentage point of loss costs 2.5; for example, 2.5% loss removes 6.25.
        R = R - (packetLoss * 2.5);

        // R is clamped to 0..100, so R = 0 gives MOS 1 and R = 100 gives MOS 4.5.
        if (R < 0) {
            R = 0;
        }
        else if (R > 100) {
            R = 100;
        }

        // For example, R = 80 gives 1 + 2.8 + 0.000007 * 80 * 20 * 20 = 4.024.
        mos = 1 + (0.035) * R + (.000007) * R * (R - 60) * (100 - R);

        res[0] = mos;
        res[1] = R;

        return res;
    }

    public void setCallDirection(short callDirection) {
        this.callDirection = callDirection;
    }
}
