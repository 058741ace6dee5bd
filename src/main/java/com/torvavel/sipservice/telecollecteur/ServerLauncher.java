/*
 * Reads every acquisition source through the Spring service beans and fetches each source's SIP
 * parameter sets. For each set it starts a UDPServer or an FTPSip thread through the shared
 * SipThreadRegistry, according to the protocol flags. The static nbServeurs holds -1 until a run()
 * finishes this loop.
 */
package com.torvavel.sipservice.telecollecteur;

import com.torvavel.sipservice.thread.SipThreadRegistry;
import com.torvavel.sipservice.telecollecteur.protocole.UDPServer;
import com.torvavel.sipservice.telecollecteur.protocole.ftp.FTPSip;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Sourceacq;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.service.ISourceacqService;

import java.io.File;
import java.util.List;

/**
 * Creates one server for each SIP parameter set of each acquisition source, then stays in run()
 * while threadRegistry.hasAlive() returns true.
 */
public class ServerLauncher implements Runnable {

    /**
     * These field initializers run when the launcher is constructed, so both beans are looked up
     * at that moment.
     */
    private ISourceacqService sourceacqService = (ISourceacqService) SpringContextManager.getBean("sourceacqService");
    private IParsipService parsipService = (IParsipService) SpringContextManager.getBean("parsipService");

    private File repTel;
    private File repTelSave;

    public static int nbServeurs = -1;

    public ServerLauncher(File repTel, File repTelSave) {
        super();
        this.repTel = repTel;
        this.repTelSave = repTelSave;
    }

    @Override
    public void run() {
        List<Sourceacq> sources = sourceacqService.getSourceacq();
        SipThreadRegistry threadRegistry = SipThreadRegistry.getInstance();
        // creation d'un serveur par parametrage SIP de chaque source d'acquisition
        int nbServeur = 0;
        for (Sourceacq source : sources) {
            List<Parsip> parsips = parsipService.getParsipParSourceacqId(source.getSourceacq());
            for (Parsip parsip : parsips) {
                // Every parameter set is counted, even one that is neither UDP nor FTP. So two
                // sources with 3 and 1 sets give 4, even if fewer threads start.
                nbServeur++;
                if (parsip.getProtocolesip().isProtocoleUDP()) {
                    threadRegistry.start(new UDPServer(parsip));
                }
                else
                if (parsip.getProtocolesip().isProtocoleFTP()) {
                    threadRegistry.start(new FTPSip(parsip));
                }
            }
        }

        // This is assigned only after every server has been started.
        nbServeurs = nbServeur;

        // Polls every 500 ms; run() returns as soon as hasAlive() is false.
        while(threadRegistry.hasAlive()) {
            pause(500);
        }
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
