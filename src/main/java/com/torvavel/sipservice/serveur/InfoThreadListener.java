/*
 * Answers an "infoservice" command on a client connection with one status line. It reads the last
 * CSeq and last SIP ticket date from SipCollecteur statics, the ticket count and configured
 * maximum from AppSip, and the number of running telecollector threads. It compares that number
 * with SipTelecollecteur.NB_SERVEUR. These statics are written by other threads and read here
 * without locking. The reply joins fields with '|' and ends with '\r'.
 */
package com.torvavel.sipservice.serveur;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.collecteur.SipCollecteur;
import com.torvavel.sipservice.telecollecteur.SipTelecollecteur;
import com.torvavel.sipservice.thread.SipTelecollecteurThreadManager;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;
import com.torvavel.vtp.metier.util.TorvavelResourceBunde;
import com.torvavel.vtp.metier.util.MessageFormatTorvavel;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class InfoThreadListener implements IMessageListener {

    /**
     * These fields are set per instance, and NewClientListener makes one instance per connection,
     * so each connection repeats the bundle and bean lookups.
     */
    private TorvavelResourceBunde msg = TorvavelResourceBunde.getInstance();
    private final String tradEtatServeur = this.msg.getString("SUPERVISEUR_ETAT_SERVEUR");
    private final String tradEtatServeurEnCoursDeCnx = this.msg.getString("PROCESSUS_STATUS_EN_COURS_DAQUISITION");
    private ITicketsipService ticketsipService = (ITicketsipService) SpringContextManager.getBean("ticketsipService");
    /**
     * One formatter, medium date and medium time in the default locale, shared by every instance.
     */
    private final static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    @Override
    public void receivingMessage(MessageEvent event) {
        // Prefix match: any message starting with "infoservice" triggers the reply, and null
        // messages are ignored.
        if (event.getMessage() != null && event.getMessage().startsWith("infoservice")) {
            String lastCSeq = SipCollecteur.LAST_CSEQ;
            Date lastTicketSipDate = SipCollecteur.LAST_TICKET_SIP_DATE;

            // Stays empty until a first ticket date exists; the date field is then blank but its
            // separator is still written.
            String libDateTicketSip = "";
            if (lastTicketSipDate != null) {
                libDateTicketSip = df.format(lastTicketSipDate);
            }

            List<Thread> threadTel = SipTelecollecteurThreadManager.getInstance().getThreadsEnCours();

            long nbTicSip = AppSip.instance.getNbTicketSip();
            long maxTicSip = AppSip.instance.getConf().getTicketsipMax();

            // A null thread list counts as zero running servers.
            int serveurEncours = 0;
            if (threadTel != null) {
                serveurEncours = threadTel.size();
            }

            // NB_SERVEUR is -1 until SipTelecollecteur has launched all its threads; until then
            // the in-progress text is sent instead of counts.
            String msgEtatServeur = tradEtatServeurEnCoursDeCnx;
            if (SipTelecollecteur.NB_SERVEUR != -1) {
                // With 2 running threads out of 3 configured entries, the template is filled with
                // 2 and 3.
                msgEtatServeur = MessageFormatTorvavel.format(tradEtatServeur, serveurEncours, SipTelecollecteur.NB_SERVEUR);
                try {
                    // Round-trips the text through UTF-8 bytes decoded with the platform default
                    // charset; the text is unchanged only when that default is UTF-8.
                    msgEtatServeur = new String(msgEtatServeur.getBytes("UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The writer wraps the client's stream and is only flushed, never closed, so the
            // connection stays usable.
            PrintWriter writer = new PrintWriter(event.getSource().getOut());
            // Example reply: "infoservice|<state>|<cseq>|12/1000|<date>\r"; a null lastCSeq is
            // appended as the text "null".
            writer.write(new StringBuilder("infoservice").append('|').append(msgEtatServeur).append('|').append(lastCSeq).append('|')
                    .append(nbTicSip).append('/').append(maxTicSip).append('|').append(libDateTicketSip).append('\r').toString());
            writer.flush();
        }

    }

}
