package com.torvavel;

import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.Conf;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.stats.service.IGeneralService;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Acces direct a la base de test et trames PUBLISH au format des clients UDP du projet.
 */
public abstract class BaseDeTest {

    protected static final JdbcTemplate jdbc = new JdbcTemplate((DataSource) SpringContextManager.getBean("dataSource"));

    /**
     * Demarre le service comme AppSip.main apres ses verifications : parametres generaux, Conf du
     * repertoire de l'application (cree avec les proprietes donnees), processus sans serveur.
     */
    protected static AppSip demarrerService(Path repApp, String proprietes) throws IOException {
        Files.createDirectories(repApp.resolve("conf"));
        Files.writeString(repApp.resolve("conf/conf.properties"), proprietes);
        AppSip.general = ((IGeneralService) SpringContextManager.getBean("generalService")).getFisrtGeneral();
        Conf conf = new Conf(repApp.toString());
        com.torvavel.vtp.metier.util.Conf.conf = new com.torvavel.vtp.metier.util.Conf(repApp.resolve("conf/conf.properties").toString());
        AppSip.instance = AppSip.lancerProcessusSansServeur(conf, repApp.toString());
        return AppSip.instance;
    }

    /**
     * Arrete le service et attend la fin de son thread.
     */
    protected static void arreterService() throws InterruptedException {
        AppSip.instance.stopApp();
        AppSip.instance.join(30000);
    }

    protected static int portLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Attend que la condition soit vraie, au plus le nombre de secondes donne.
     */
    protected static boolean attendre(BooleanSupplier condition, int secondes) throws InterruptedException {
        long fin = System.currentTimeMillis() + secondes * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    protected static int compter(String sql, Object... valeurs) {
        return jdbc.queryForObject(sql, Integer.class, valeurs);
    }

    /**
     * Vide les tables de donnees ; version, general et pargen gardent les lignes livrees.
     */
    protected static void viderBase() {
        jdbc.execute("TRUNCATE vtp.alertesip, vtp.surveillancesip, vtp.analysesip, vtp.gestionalertesip, vtp.trancheipsip,"
                + " vtp.entitesip, vtp.filtreticketsip, vtp.parsip, vtp.protocolesip, vtp.sourceacq, vtp.journal, vtp.paremail,"
                + " vtp_stats.ticketsip, vtp_stats.abonnes, vtp_stats.profilqosseuil, vtp_stats.profilqos, vtp_stats.emailprofil"
                + " RESTART IDENTITY CASCADE");
    }

    /**
     * Insere une ligne et rend son compteur.
     */
    protected static int inserer(String sql, Object... valeurs) {
        return jdbc.queryForObject(sql + " RETURNING compteur", Integer.class, valeurs);
    }

    /**
     * Une source d'acquisition et un parametrage SIP du protocole donne ; rend le compteur du Parsip.
     */
    protected static int creerParsip(int sourceacq, String protocole, int port) {
        jdbc.update("INSERT INTO vtp.sourceacq (sourceacq, libelle) VALUES (?, ?) ON CONFLICT DO NOTHING", sourceacq, "Source " + sourceacq);
        int protocolesip = inserer("INSERT INTO vtp.protocolesip (protocole, localport, essai) VALUES (?, ?, 3)", protocole, port);
        return inserer("INSERT INTO vtp.parsip (libelle, idsourceacq, idprotocolesip) VALUES ('Parsip', ?, ?)", sourceacq, protocolesip);
    }

    /**
     * Trame PUBLISH d'un appel de poste vers appele (numero de telephone), au format de UDPClient.
     */
    protected static String trame(String poste, String appele, int cseq, String debut, String fin, String moslq) {
        return "PUBLISH sip:203.0.113.10:777 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.151;branch=z9hG4bK0009a802072138c02\r\n"
                + "From: <sip:" + poste + "@10.0.0.4:5060>;tag=4b7a3340d5\r\n"
                + "To: <sip:203.0.113.10:777>\r\n"
                + "CSeq: " + cseq + " PUBLISH\r\n"
                + "Event: vq-rtcpxr\r\n"
                + "Content-Type: application/vq-rtcpxr\r\n"
                + "\r\n"
                + "VQSessionReport: CallTerm\r\n"
                + "LocalMetrics:\r\n"
                + "Timestamps:START=" + debut + " STOP=" + fin + "\r\n"
                + "SessionDesc:PT=8 PD=\"G.711 aLaw\" SR=8000 PPS=50 PLC=0 SSUP=off\r\n"
                + "FromID:<sip:" + poste + "@10.0.0.4:5060>\r\n"
                + "ToID:<sip:" + appele + "@10.0.0.4:5060;user=phone>\r\n"
                + "LocalAddr:IP=10.0.0.151 PORT=40000 SSRC=0x47e27eab\r\n"
                + "RemoteAddr:IP=10.0.0.6 PORT=40000 SSRC=0x0\r\n"
                + "JitterBuffer:JBA=3 JBR=0 JBN=0 JBM=1 JBX=300\r\n"
                + "PacketLoss:NLR=0.0 JDR=0.0\r\n"
                + "BurstGapLoss:BLD=0.0 BD=0 GLD=0.0 GD=0 GMIN=16\r\n"
                + "Delay:RTD=0 ESD=55 SOWD=0 IAJ=0 MAJ=0\r\n"
                + "Signal:SL=-21 NL=-64 RERL=75\r\n"
                + "QualityEst:EXTRI=127 MOSLQ=" + moslq + " MOSCQ=4.2\r\n";
    }
}
