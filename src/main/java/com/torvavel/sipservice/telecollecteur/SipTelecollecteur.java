/*
 * Reads every acquisition source and each source's Parsip entries, starting one thread per entry
 * through the thread manager. It starts UDPServer for UDP entries and FTPSip for FTP entries. It
 * then publishes the entry count in the static NB_SERVEUR, which InfoThreadListener reads. Finally
 * it blocks, polling every 500 ms, until the manager reports no active thread.
 */
package com.torvavel.sipservice.telecollecteur;

import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.telecollecteur.protocole.UDPServer;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.FTPSip;
import com.torvavel.sipservice.thread.SipTelecollecteurThreadManager;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Sourceacq;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.service.ISourceacqService;

import java.io.File;
import java.util.List;

public class SipTelecollecteur implements Runnable {
    private ISourceacqService sourceacqService = (ISourceacqService) SpringContextManager.getBean("sourceacqService");
    private IParsipService parsipService = (IParsipService) SpringContextManager.getBean("parsipService");

    /**
     * Holds -1 until run() finishes launching; callers treat -1 as "not yet known".
     */
    public static int NB_SERVEUR = -1;

    private File repTel;
    private File repTelSave;

    public SipTelecollecteur(File repTel, File repTelSave) {
        this.repTel = repTel;
        this.repTelSave = repTelSave;

    }

    @Override
    public void run() {
        List<Sourceacq> sources = sourceacqService.getSourceacq();

        SipTelecollecteurThreadManager sipttm = SipTelecollecteurThreadManager.getInstance();

        // Counted locally and published once after all launches, so readers never see a partial
        // count.
        int nbServeur = 0;
        for (Sourceacq source : sources) {
            List<Parsip> parsips = parsipService.getParsipParSourceacqId(source.getSourceacq());
            for (Parsip parsip : parsips) {
                // Counted before the protocol test, so an entry that is neither UDP nor FTP still
                // adds 1 without starting a thread: 2 UDP entries plus 1 other give NB_SERVEUR 3.
                nbServeur++;
                if (parsip.getProtocolesip().isProtocoleUDP()) {
                    sipttm.runNewThread(new UDPServer(parsip));
                } else if (parsip.getProtocolesip().isProtocoleFTP()) {
                    sipttm.runNewThread(new FTPSip(parsip));
                }
            }
        }

        SipTelecollecteur.NB_SERVEUR = nbServeur;
        
        // Surveillance les threads
        while (sipttm.resteThreadsActif()) {
            pause(500);
        }
    }

    /**
     * An interrupt is printed and swallowed, so it cuts one sleep short but does not end the
     * monitoring loop.
     */
    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
