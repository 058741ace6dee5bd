/*
 * Drives the SIP service's control port over real loopback TCP sockets: infoservice and status
 * replies, replies kept apart per client, stop then start, and kill in a child JVM.
 * demarrerService starts the service once for the class. The tests run in @Order sequence on
 * shared static state: portControle, portUdp, repApp and the AppSip.instance that a restart
 * replaces. Controle is the line client every test uses, and it connects to whatever portControle
 * holds when it is built. The kill test repoints it at its child process, and the last test resets
 * it through demarrer with an FTP-only setting.
 */
package com.torvavel.sipservice.serveur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvavel.BaseDeTest;
import com.torvavel.serveur.Client;
import com.torvavel.serveur.INewClientListener;
import com.torvavel.serveur.Serveur;
import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.telecollecteur.SipTelecollecteur;
import com.torvavel.sipservice.thread.SipTelecollecteurThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Le port de controle du service, par un vrai socket sur 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlPortTest extends BaseDeTest {

    /**
     * Port each new Controle connects to; written by demarrer and by the kill test.
     */
    private static int portControle;
    /**
     * UDP port of the source-1 setting; the restart test checks it is released and then sends
     * frames to it.
     */
    private static int portUdp;
    private static Path repApp;

    /**
     * Un client du port de controle : une commande par ligne, une reponse terminee par CR.
     */
    static class Controle implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        private final BufferedReader in;

        Controle() throws IOException {
            socket = new Socket("127.0.0.1", portControle);
            // A read with no data for 10 s throws SocketTimeoutException, which lire wraps in
            // IllegalStateException, so a missing reply cannot block a test forever.
            socket.setSoTimeout(10000);
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        void envoyer(String commande) {
            out.print(commande + "\n");
            // PrintWriter auto-flush only acts on println, printf and format, so without this
            // flush the command made by print could stay in the buffer.
            out.flush();
        }

        /**
         * Sends, then reads exactly one reply, so a reply already pending on this connection would
         * be the one returned.
         */
        String commande(String commande) {
            envoyer(commande);
            return lire();
        }

        String lire() {
            try {
                StringBuilder reponse = new StringBuilder();
                // Reads char by char up to the CR ending a reply; the CR is consumed and left out,
                // so "start\r" yields "start".
                for (int c = in.read(); c != '\r'; c = in.read()) {
                    reponse.append((char) c);
                }
                return reponse.toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Demarre le service et son port de controle dans ce processus, comme AppSip.main apres ses
     * verifications.
     */
    static void demarrer(Path repertoire, int port) throws Exception {
        repApp = repertoire;
        portControle = port;
        // demarrerService builds the service from this config text: the control port, a ticket
        // FIFO of 50 and a zero collector interval.
        AppSip app = demarrerService(repApp, "port.sipservice=" + port + "\nnombre.sipService.fifoTicket=50\nthread.intervalle.sip.collecteur=0\n");
        Thread serveur = new Thread(() -> app.lancerServeur(repApp.toString()));
        // lancerServeur blocks while serving, so it runs on its own daemon thread, which does not
        // keep the JVM alive.
        serveur.setDaemon(true);
        serveur.start();
        // Ready once a connection is accepted; each attempt opens and closes a Controle, up to the
        // limit of 20.
        assertTrue(attendre(() -> {
            try (Controle c = new Controle()) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 20));
    }

    /**
     * Processus fils du test de kill.
     */
    public static void main(String[] args) throws Exception {
        // Arguments are the application directory and the control port, as passed by
        // killTermineLeProcessus.
        demarrer(Path.of(args[0]), Integer.parseInt(args[1]));
        // The server thread is a daemon, so this sleep keeps the child JVM alive until a kill
        // command ends it.
        Thread.sleep(Long.MAX_VALUE);
    }

    @BeforeAll
    static void demarrerService() throws Exception {
        viderBase();
        portUdp = portLibre();
        creerParsip(1, "UDP", portUdp);
        // Three tickets for poste 100 before start, reported later by infoservice as the 3 in
        // 3/5000.
        for (int i = 0; i < 3; i++) {
            inserer("INSERT INTO vtp_stats.ticketsip (postesip) VALUES ('100')");
        }
        demarrer(Files.createTempDirectory("sip"), portLibre());
    }

    @AfterAll
    static void arreter() throws Exception {
        arreterService();
    }

    @Test
    @Order(1)
    void infoserviceDonneEtatCseqTicketsEtDate() throws Exception {
        // Until NB_SERVEUR leaves -1, infoservice could not report 1 server of 1.
        assertTrue(attendre(() -> SipTelecollecteur.NB_SERVEUR != -1, 20));
        try (Controle c = new Controle()) {
            String reponse = c.commande("infoservice");
            assertTrue(reponse.matches("infoservice\\|1 serveur\\(s\\) en cours sur 1\\|[^|]*\\|3/5000\\|.*"), reponse);
        }
    }

    @Test
    @Order(2)
    void chaqueClientRecoitSesReponses() throws Exception {
        try (Controle a = new Controle(); Controle b = new Controle()) {
            // The reply to a is left unread while b sends and reads, so each connection must get
            // its own "start"; after a closes, b still gets answers.
            a.envoyer("status");
            assertEquals("start", b.commande("status"));
            assertEquals("start", a.lire());
            a.close();
            assertEquals("start", b.commande("status"));
        }
    }

    @Test
    @Order(3)
    void clientDeconnecteRetireDuServeur() throws Exception {
        List<String> evenements = Collections.synchronizedList(new ArrayList<String>());
        int port = portLibre();
        // A standalone Serveur on its own port, apart from the service, to watch connect and
        // disconnect events.
        Serveur serveur = new Serveur(port);
        serveur.addListener(new INewClientListener() {
            public void newClientConnection(Client client) {
                evenements.add("new");
            }

            public void delClientConnection(Client client) {
                evenements.add("del");
            }
        });
        Thread t = new Thread(() -> {
            try {
                serveur.lancerServeur("test", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        // attendre stops at the first accepted connection, and failed attempts reach no listener,
        // so exactly one client connects and, closed by try-with-resources, is removed: the events
        // end as new then del.
        assertTrue(attendre(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10));
        assertTrue(attendre(() -> evenements.equals(List.of("new", "del")), 10), evenements.toString());
    }

    @Test
    @Order(4)
    void stopPuisStartRelanceLesTraitements() throws Exception {
        try (Controle c = new Controle()) {
            // Kept to check below that start builds a new AppSip rather than reusing this one.
            AppSip premier = AppSip.instance;
            c.envoyer("stop");
            // Right after stop the status reads "stop", then turns to "kill" once the processing
            // has wound down.
            assertEquals("stop", c.commande("status"));
            assertTrue(attendre(() -> "kill".equals(c.commande("status")), 30));
            // Le serveur UDP arrete rend son port.
            assertTrue(attendre(() -> !SipTelecollecteurThreadManager.getInstance().resteThreadsActif(), 30));
            // Binding the UDP port throws if the stopped server still holds it, which fails the
            // test in that case.
            new DatagramSocket(portUdp).close();
            c.envoyer("start");
            assertEquals("start", c.commande("status"));
            assertNotSame(premier, AppSip.instance);
        }
        // Le nouveau serveur UDP recoit : ses trames deviennent des tickets.
        int[] cseq = {1000};
        try (DatagramSocket udp = new DatagramSocket()) {
            // Each attempt sends 10 frames for poste 200, 200 ms apart, then checks whether any
            // became a ticket; it retries up to the limit of 60.
            assertTrue(attendre(() -> {
                for (int i = 0; i < 10; i++) {
                    byte[] t = trame("200", "0102030405", cseq[0]++, "2024-03-04T10:00:00Z", "2024-03-04T10:01:00Z", "4.1").getBytes();
                    try {
                        udp.send(new DatagramPacket(t, t.length, InetAddress.getLoopbackAddress(), portUdp));
                        Thread.sleep(2000 / 10);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return compter("SELECT count(*) FROM vtp_stats.ticketsip WHERE postesip = '200'") > 0;
            }, 60));
        }
    }

    @Test
    @Order(5)
    void killTermineLeProcessus() throws Exception {
        int port = portLibre();
        // Child JVM with the same java binary and classpath running main, given the DB URL (the
        // system property or a local PostgreSQL default), a new temp directory and a free port;
        // its output goes to this console.
        Process fils = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Ddb.url=" + System.getProperty("db.url", "jdbc:postgresql://localhost:5432/vtp"),
                ControlPortTest.class.getName(), Files.createTempDirectory("sip").toString(), String.valueOf(port)).inheritIO().start();
        try {
            // Points Controle at the child; the next test resets it through demarrer.
            portControle = port;
            // Retries until the child's port accepts, then sends kill without waiting for a reply.
            assertTrue(attendre(() -> {
                try (Controle c = new Controle()) {
                    c.envoyer("kill");
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }, 60));
            assertTrue(fils.waitFor(60, TimeUnit.SECONDS));
            // Exit code 0 shows that kill ended the process normally.
            assertEquals(0, fils.exitValue());
        } finally {
            // Kills the child if it is still alive, for instance after a failed assertion.
            fils.destroyForcibly();
        }
    }

    @Test
    @Order(6)
    void stopNAttendPasLaPauseDuParametrageFtp() throws Exception {
        // Stops the class's service and waits for its threads before the database is emptied and
        // an FTP-only setting replaces it.
        arreterService();
        assertTrue(attendre(() -> !SipTelecollecteurThreadManager.getInstance().resteThreadsActif(), 30));
        viderBase();
        int parsip = creerParsip(1, "FTP", 0);
        // The URL names a free port with nothing listening, so every FTP connection fails;
        // frequence 10 sets the pause between passes.
        jdbc.update("UPDATE vtp.protocolesip SET url = ?, frequence = 10 WHERE compteur = (SELECT idprotocolesip FROM vtp.parsip WHERE compteur = ?)",
                "ftp://127.0.0.1:" + portLibre() + "/pbx", parsip);
        demarrer(Files.createTempDirectory("sip"), portLibre());
        try (Controle c = new Controle()) {
            // Le thread FTP, serveur ferme, est dans sa pause de 10 minutes.
            assertTrue(attendre(() -> compter("SELECT count(*) FROM vtp.journal WHERE information LIKE 'ERREUR_CNX_PARSIP_TEL##%'") > 0, 20));
            c.envoyer("stop");
            // stop must reach "kill" within 5, far under the pause, so stopping cannot wait for
            // the pause to end.
            assertTrue(attendre(() -> "kill".equals(c.commande("status")), 5));
        } finally {
            // Interrupts any thread still running so it does not outlive the test.
            SipTelecollecteurThreadManager.getInstance().getThreadsEnCours().forEach(Thread::interrupt);
        }
    }
}
