/*
 * Answers an "infoservice" command from a connected client with a one-line status report. It reads
 * shared static state from SipCollecteur, SipThreadRegistry, ServerLauncher and AppSip.instance.
 * It joins the values into pipe-separated fields and writes them to the client's output stream,
 * ending with a carriage return.
 */
package com.torvavel.sipservice.commande;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.collecteur.SipCollecteur;
import com.torvavel.sipservice.thread.SipThreadRegistry;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.telecollecteur.ServerLauncher;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;
import com.torvavel.vtp.metier.util.MessageFormatTorvavel;
import com.torvavel.vtp.metier.util.TorvavelResourceBunde;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class InfoServiceListener implements IMessageListener
{

	private TorvavelResourceBunde bundle = TorvavelResourceBunde.getInstance();

	/**
	 * Pattern filled with the running thread count and ServerLauncher.nbServeurs;
	 * tradStatusEnCours is sent instead while nbServeurs is -1.
	 */
	private final String tradEtatServeur = bundle.getString("SUPERVISEUR_ETAT_SERVEUR");

	private final String tradStatusEnCours = bundle.getString("PROCESSUS_STATUS_EN_COURS_DAQUISITION");
        
        
    private ITicketsipService ticketSipService = (ITicketsipService)SpringContextManager.getBean("ticketsipService");
    
    
    /**
     * Shared formatter giving a medium-style date and time in the default locale.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                                                         DateFormat.MEDIUM);


	public void receivingMessage(MessageEvent m)
	{
        if (m.getMessage() == null)
            return;

        // This is a prefix match, so any message beginning with this word triggers a reply.
        if (m.getMessage().startsWith("infoservice"))
		{
            
            String lastCSeq = SipCollecteur.LAST_CSEQ;
            Date lastTicketSipDate = SipCollecteur.LAST_TICKET_SIP_DATE;
            // Stays empty when no ticket date is known, so the date field is blank but its
            // separator is still written.
            String libDateTicketSip = "";
            
            if (lastTicketSipDate != null)
            {
                    libDateTicketSip = DATE_FORMAT.format(lastTicketSipDate);
            }
            
            List<Thread> threadTel = SipThreadRegistry.getInstance().getThreads();

            long nbTicSip = AppSip.instance.getNbTicketSip();
            long maxTicSip = AppSip.instance.getConf().getTicketsipMax();


            // The count can include finished threads, because getThreads does not call removeDead
            // first.
            int serveurEncours = 0;
            if (threadTel != null)
            {
                    serveurEncours = threadTel.size();
            }


            String msgEtatServeur = tradStatusEnCours;
            
            // With 3 registered threads and nbServeurs 5, the pattern is formatted with 3 and 5;
            // with -1, the untouched status text is used.
            if (ServerLauncher.nbServeurs != -1)
            {
                msgEtatServeur = MessageFormatTorvavel.format(tradEtatServeur, serveurEncours,
                                               ServerLauncher.nbServeurs);
                try {
                    msgEtatServeur = new String(msgEtatServeur.getBytes("UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            PrintWriter p = new PrintWriter(m.getSource().getOut());

            // With lastCSeq "42", 120 tickets and a maximum of 500, the reply is
            // "infoservice|<state>|42|120/500|<date>" followed by a carriage return; a null
            // lastCSeq prints as "null".
            p.write("infoservice|"+msgEtatServeur+"|"+lastCSeq+"|"+nbTicSip+"/"+maxTicSip+"|"+libDateTicketSip+'\r');
            p.flush();
		}
	}
}
