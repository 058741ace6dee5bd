/*
 * Runs periodic SIP alert analysis. A java.util.Timer calls ControlTimer once immediately and then
 * every minute. Each tick reloads the active surveillances that have alert management. For each
 * one whose step, in minutes, has passed since its gestion date1, or that has no date1, it starts
 * a separate SipAlerteRunnable thread. Services come from the Spring context when the fields are
 * initialised, so the context must be ready before construction.
 */
package com.torvavel.sipservice.alerte;

import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.Gestionalertesip;
import com.torvavel.vtp.metier.PargenComplet;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.service.IAlertesipService;
import com.torvavel.vtp.metier.service.IMailService;
import com.torvavel.vtp.metier.service.IPargenService;
import com.torvavel.vtp.metier.service.ISurveillancesipService;
import com.torvavel.vtp.metier.stats.General;
import com.torvavel.vtp.metier.stats.service.IGeneralService;
import com.torvavel.vtp.metier.util.TorvavelResourceBunde;
import com.torvavel.vtp.metier.util.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SipAlerte implements Runnable {

        private IGeneralService generalService = (IGeneralService) SpringContextManager.getBean("generalService");
        private IPargenService pargenService = (IPargenService) SpringContextManager.getBean("pargenService");
        private ISurveillancesipService surveillancesipService = (ISurveillancesipService) SpringContextManager.getBean("surveillancesipService");
        private IAlertesipService alertesipService = (IAlertesipService) SpringContextManager.getBean("alertesipService");
        private IMailService mailService = (IMailService) SpringContextManager.getBean("mailService");

        private String modelHtml = null;
        private String modelTable = null;
        private String modelData = null;

        private TorvavelResourceBunde rb = TorvavelResourceBunde.getInstance();
        private General general = null;
        private Timer timer = new Timer();

        /**
         * 60*1000 = 60000 ms, so the checks run once per minute.
         */
        private static int FREQ_ALERTES = 60*1000;

        /**
         * Field initialisers run in declaration order. This line works only because pargenService
         * is initialised above it, and moving it higher would cause a NullPointerException.
         */
        private PargenComplet pargen = pargenService.getFirstPargenComplet();
        private List<Surveillancesip> surveillances;

        public static void main(String[] args) {
            try {
                new SipAlerte().run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns at once. The first check runs with no delay on the timer's own non-daemon
         * thread, which keeps the JVM alive. Calling this again after arreter throws
         * IllegalStateException because the timer is cancelled.
         */
        public void run() {
            timer.schedule(new ControlTimer(),0, FREQ_ALERTES);
        }

        /**
         * Arrete les verifications ; celle en cours se termine.
         */
        public void arreter() {
            timer.cancel();
        }

        /**
         * general is loaded once and shared by every analysis thread started afterwards.
         */
        public SipAlerte() throws Exception {
            general = generalService.getFisrtGeneral();
        }

        class ControlTimer extends TimerTask {
            public void run(){
                // The list is replaced on every tick, and only the timer thread writes it.
                surveillances = surveillancesipService.getSurveillancesipActiveAvecGestionalerte();
                Date now = new Date();

                for (Surveillancesip surveillance : surveillances) {
                    Gestionalertesip gestionalertesip = surveillance.getGestionalertesip();
                    Date gaDate1 = gestionalertesip.getDate1();
                    int pasEnMinute = gestionalertesip.getPas();
                    // The long literals force long arithmetic. For example, pas 30 gives 1,800,000
                    // ms, while pure int arithmetic would overflow for pas above about 35,791.
                    long pasEnMilli = pasEnMinute * 60l * 1000l;
                    boolean isTrancheAnalyse = false;
                    long diff = 0l;

                    // When date1 is null the analysis runs at once. diff stays 0, so the offset
                    // passed below is -pasEnMilli.
                    if (gaDate1 == null)
                        isTrancheAnalyse = true;
                    else {
                        // Example: pas 5 gives 300,000 ms. A diff of 320,000 triggers analysis
                        // with an offset of 20,000, while a diff of 299,999 waits for a later
                        // tick.
                        diff =  DateUtil.getMillisecondBetweenDates(now, gaDate1);
                        if (diff >= pasEnMilli)
                            isTrancheAnalyse = true;
                        else
                            isTrancheAnalyse = false;
                    }

                    if (isTrancheAnalyse) {
                        // Each due surveillance gets its own thread, so a slow analysis does not
                        // delay the timer or the other surveillances.
                        new Thread(new SipAlerteRunnable(surveillance, general, pargen, now, diff-pasEnMilli)).start();
                    }
                }
            }
        }
    }
