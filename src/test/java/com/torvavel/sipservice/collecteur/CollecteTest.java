/*
 * Starts the service once for all tests with a temporary application directory. It creates two
 * Parsips on source 1: a UDP one listening on a free port and a file-based one, with a poste
 * filter and a MOS surveillance on the latter. Tests feed frames either by the UDPClient2 sender
 * or by atomically dropping files into sip/collecte. Because the service processes these in
 * background threads, the tests poll the database or the static SipCollecteur fields until the
 * expected state appears. The Parsip, analysis and surveillance rows persist across tests, and
 * only tickets, alerts and the journal are cleared before each test.
 */
package com.torvavel.sipservice.collecteur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvavel.BaseDeTest;
import com.torvavel.sipservice.trame.TrameSip;
import com.torvavel.sipservice.telecollecteur.protocole.UDPClient2;
import com.torvavel.vtp.metier.stats.Ticketsip;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Telecollecte UDP et collecte des fichiers SIP par le service demarre comme AppSip.main le fait
 * apres ses verifications.
 */
class CollecteTest extends BaseDeTest {

    /**
     * Static, because the service and its configuration rows are created once in demarrer and
     * shared by every test.
     */
    private static Path repApp;
    private static Path repCol;
    private static int portUdp;
    private static int parsipUdp;
    private static int parsipFichiers;
    private static int profil;

    @BeforeAll
    static void demarrer() throws Exception {
        // Runs before the inserts so that RESTART IDENTITY resets the counters the Parsips
        // receive.
        viderBase();
        // The port is only probed and then released, so the service must bind it before anything
        // else does.
        portUdp = portLibre();
        parsipUdp = creerParsip(1, "UDP", portUdp);
        // Port 0 with the "AUTRE" protocol gives the Parsip that reads dropped files rather than a
        // network socket.
        parsipFichiers = creerParsip(1, "AUTRE", 0);
        // Frames from poste 4999 on the file Parsip are expected to be dropped, as the
        // repeated-frames test checks.
        inserer("INSERT INTO vtp.filtreticketsip (idparsip, libelle, poste) VALUES (?, 'Poste de test', '4999')", parsipFichiers);
        // Surveillance du MOS (seuil 3.5) des tickets du parametrage des fichiers, de 08:00 a 18:00 du lundi au vendredi.
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq, selentite1, idparsip) VALUES (1, 2, ?)", parsipFichiers);
        // Pas de formule pour le signal.
        profil = inserer("INSERT INTO vtp_stats.profilqos (libelle, defmos, deftransit, defperte, defgigue)"
                + " VALUES ('Voix', 'moslq', 'rtd+esd', 'nlr', 'jbn')");
        // Only the level-1 MOS threshold is set, so only MOS can raise alerts.
        inserer("INSERT INTO vtp_stats.profilqosseuil (idprofilqos, seuil, mosseuil) VALUES (?, 1, 3.5)", profil);
        inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos, heuredeb, heurefin, semaine, indicateurmos)"
                + " VALUES ('Bureaux', ?, ?, '08:00', '18:00', 31, true)", analyse, profil);
        repApp = Files.createTempDirectory("sip");
        repCol = repApp.resolve("sip/collecte");
        // Keeps three days of UDP backups, which the UDP test checks by pruning, and sets the
        // collector interval to 0.
        demarrerService(repApp, "nombre.sipService.joursASauvegarder=3\nthread.intervalle.sip.collecteur=0\n");
    }

    @AfterAll
    static void arreter() throws Exception {
        // Waits up to 30 seconds for the service thread to end.
        arreterService();
    }

    @BeforeEach
    void viderTickets() {
        // Does not restart identities, so ticket counters keep growing across tests. The tests
        // that compare counters read them back from the database instead of assuming them.
        jdbc.execute("TRUNCATE vtp.alertesip, vtp_stats.ticketsip, vtp_stats.abonnes, vtp.journal");
    }

    /**
     * Depose un fichier dans le repertoire de collecte d'un coup, comme la telecollecte l'y deplace.
     */
    private static void deposer(String nom, byte[] contenu) throws Exception {
        // Written first outside the collect directory and then moved atomically, so the collector
        // never sees a half-written file. Both paths lie in the same temporary tree, which the
        // atomic move requires.
        Path tmp = Files.write(repApp.resolve(nom), contenu);
        Files.move(tmp, repCol.resolve(nom), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String fichier(int parsip) {
        // Source 1 followed by the Parsip counter. The error test expects a file named with
        // another source or an unknown counter to be renamed .err.
        return "sip-1-" + parsip;
    }

    private static boolean tickets(int nombre) throws InterruptedException {
        // Polls for up to 30 seconds until the count is exactly the expected one, so extra tickets
        // make it time out as false.
        return attendre(() -> compter("SELECT count(*) FROM vtp_stats.ticketsip") == nombre, 30);
    }

    private static List<Long> cseqs() {
        return jdbc.queryForList("SELECT cseq FROM vtp_stats.ticketsip ORDER BY cseq", Long.class);
    }

    /**
     * Date ISO 8601 avec le decalage du fuseau de la machine, pour que l'heure locale du ticket soit
     * celle donnee.
     */
    private static String iso(LocalDateTime date) {
        // The offset makes the stored local time equal the given one: 09:00 on a UTC+1 machine
        // becomes "…T09:00:00+01:00".
        return date.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    private static String trame(String poste, int cseq, LocalDateTime debut, String moslq) {
        // Each call lasts two minutes, to a fixed called number.
        return trame(poste, "0102030405", cseq, iso(debut), iso(debut.plusMinutes(2)), moslq);
    }

    @Test
    void tramesUdpDevenuesTickets() throws Exception {
        Path repSauvegarde = repApp.resolve("sip/telecollecte/sauvegarde/" + fichier(parsipUdp));
        Files.createDirectories(repSauvegarde);
        // Three empty files for past days, so that adding today's backup must prune the oldest
        // one.
        for (String jour : new String[] {"2020-01-01", "2020-01-02", "2020-01-03"}) {
            Files.createFile(repSauvegarde.resolve(jour + "_" + fichier(parsipUdp) + ".gz"));
        }

        // Le serveur UDP, lance par la telecollecte du service, tient le port avant l'envoi.
        assertTrue(attendre(() -> {
            // If the bind succeeds, the socket closes immediately, freeing the port again.
            try (DatagramSocket libre = new DatagramSocket(portUdp)) {
                return false;
            } catch (SocketException e) {
                return true;
            }
        }, 20));
        // The test expects this send to produce ten tickets and leave "509 PUBLISH" as the last
        // CSeq.
        new UDPClient2("127.0.0.1", portUdp, 500, 10, "3000:100", 1).run();

        assertTrue(tickets(10));
        assertEquals("509 PUBLISH", SipCollecteur.LAST_CSEQ);
        // Trois jours de sauvegarde gardes, dont celui des trames recues : chaque ticket porte les valeurs de la sienne.
        Path sauvegarde = repSauvegarde.resolve(LocalDate.now() + "_" + fichier(parsipUdp) + ".gz");
        try (Stream<Path> jours = Files.list(repSauvegarde)) {
            // With three days kept, the oldest past file is removed and the two others remain
            // beside today's.
            assertEquals(List.of("2020-01-02", "2020-01-03", LocalDate.now().toString()),
                    jours.map(f -> f.getFileName().toString().substring(0, 10)).sorted().collect(Collectors.toList()));
        }
        String trames = new String(new GZIPInputStream(Files.newInputStream(sauvegarde)).readAllBytes(), StandardCharsets.UTF_8);
        // The lookahead split keeps "PUBLISH sip:" at the start of each frame instead of consuming
        // it.
        String[] recues = trames.split("(?=PUBLISH sip:)");
        assertEquals(10, recues.length);
        for (String recue : recues) {
            // Parsing the backed-up frame again gives the values its ticket must hold, so the
            // check does not depend on the sending order.
            Ticketsip attendu = new TrameSip(recue, "", false, null).getTicketSip();
            // The DOTALL regex pulls the CSeq number out of the multi-line frame to find the
            // matching ticket.
            Map<String, Object> ticket = jdbc.queryForMap("SELECT * FROM vtp_stats.ticketsip WHERE cseq = ?", Long.parseLong(
                    recue.replaceAll("(?s).*CSeq: (\\d+).*", "$1")));
            assertEquals(attendu.getPostesip(), ticket.get("postesip"));
            assertEquals(attendu.getNcomp(), ticket.get("ncomp"));
            assertEquals(attendu.getConversation(), ticket.get("conversation"));
            assertEquals(attendu.getMoslq(), ticket.get("moslq"));
            assertEquals(attendu.getEsd(), ticket.get("esd"));
            assertEquals(attendu.getNlr(), ticket.get("nlr"));
            assertEquals(parsipUdp, ticket.get("idparsip"));
        }
    }

    @Test
    void tramesRepeteesFiltreesOuIncompletesNonEnregistrees() throws Exception {
        LocalDateTime d = LocalDateTime.of(2024, 3, 4, 9, 0);
        String premiere = trame("3001", 1, d, "4.2");
        // A frame sent twice, another poste reusing CSeq 1, the filtered poste 4999, a frame
        // without its CallTerm line, and one valid frame an hour later. Only CSeq 1 from 3001 and
        // CSeq 4 are expected as tickets.
        String fichier = premiere + premiere
                + trame("3002", 1, d, "4.2")
                + trame("4999", 2, d, "4.2")
                + trame("3003", 3, d, "4.2").replace("VQSessionReport: CallTerm\r\n", "")
                + trame("3004", 4, d.plusHours(1), "4.2");
        deposer(fichier(parsipFichiers) + ".txt", fichier.getBytes());

        assertTrue(tickets(2));
        assertEquals(List.of(1L, 4L), cseqs());
        assertEquals(List.of("3001", "3004"), jdbc.queryForList("SELECT postesip FROM vtp_stats.ticketsip ORDER BY cseq", String.class));
        // The static CSeq may be updated after the tickets are committed, so it is polled for up
        // to 10 seconds.
        assertTrue(attendre(() -> "4 PUBLISH".equals(SipCollecteur.LAST_CSEQ), 10));
        // The last ticket date is the start of the latest frame, one hour after d.
        assertEquals(Timestamp.valueOf(d.plusHours(1)), SipCollecteur.LAST_TICKET_SIP_DATE);
        // The .tmp working copy of the dropped file disappears once the collector has finished
        // reading it.
        assertTrue(attendre(() -> !Files.exists(repCol.resolve(fichier(parsipFichiers) + ".tmp")), 10));
    }

    @Test
    void fichierGzDecompressePuisLuUneFoisComplet() throws Exception {
        LocalDateTime d = LocalDateTime.of(2024, 3, 4, 9, 0);
        Path gz = repApp.resolve("trames.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            // Twenty frames, CSeq 100 to 119.
            for (int cseq = 100; cseq < 120; cseq++) {
                out.write(trame("3001", cseq, d, "4.2").getBytes());
            }
        }
        byte[] complet = Files.readAllBytes(gz);
        String nom = "2024-03-04_" + fichier(parsipFichiers) + ".gz";
        // Only the first half of the gzip bytes is dropped, so decompression cannot reach the end
        // of the data.
        deposer(nom, Arrays.copyOf(complet, complet.length / 2));

        // The collector is expected to journal LOG_2031 for the truncated archive.
        assertTrue(attendre(() -> compter("SELECT count(*) FROM vtp.journal WHERE information LIKE 'LOG_2031##%'") > 0, 30));
        // The extra wait gives the service time to insert tickets from the partial file, so the
        // zero count that follows actually shows it inserted none.
        Thread.sleep(2500);
        assertEquals(0, compter("SELECT count(*) FROM vtp_stats.ticketsip"));

        deposer(nom, complet);
        assertTrue(tickets(20));
        // The full file under the same name is read from its start, so the lowest CSeq is 100.
        assertEquals(100L, cseqs().get(0));
    }

    @Test
    void fichierTmpReprisALaPositionDeSonSer() throws Exception {
        LocalDateTime d = LocalDateTime.of(2024, 3, 4, 9, 0);
        String dejaLue = trame("3001", 20, d, "4.2");
        String nom = fichier(parsipFichiers);
        // A SipConf pointing at the .ser path in the collect directory, with a position equal to
        // the length of the first frame. The frames are ASCII, so characters and bytes count the
        // same.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(repApp.resolve(nom + ".ser").toFile()))) {
            out.writeObject(new SipConf(repCol.resolve(nom + ".ser").toString(), dejaLue.length(), new LinkedList<String>()));
        }
        // The .ser file is placed before the .tmp, so the collector finds the saved position when
        // it picks up the .tmp file.
        deposer(nom + ".ser", Files.readAllBytes(repApp.resolve(nom + ".ser")));
        deposer(nom + ".tmp", (dejaLue + trame("3002", 21, d, "4.2") + trame("3003", 22, d, "4.2")).getBytes());

        assertTrue(tickets(2));
        // Only the frames after the saved position become tickets; CSeq 20 is skipped.
        assertEquals(List.of(21L, 22L), cseqs());
    }

    @Test
    void fichiersEnErreurRenommesErr() throws Exception {
        // A Parsip counter that does not exist.
        deposer("sip-1-99999999999.txt", trame("3001", 31, LocalDateTime.of(2024, 3, 4, 9, 0), "4.2").getBytes());
        // An existing Parsip under a source other than its own.
        deposer("sip-7-" + parsipFichiers + ".txt", trame("3001", 30, LocalDateTime.of(2024, 3, 4, 9, 0), "4.2").getBytes());

        assertTrue(attendre(() -> Files.exists(repCol.resolve("sip-7-" + parsipFichiers + ".err"))
                && Files.exists(repCol.resolve("sip-1-99999999999.err")), 30));
        assertEquals(0, compter("SELECT count(*) FROM vtp_stats.ticketsip"));
    }

    @Test
    void collecteRepriseApresAbsenceDuRepertoire() throws Exception {
        Path ailleurs = repApp.resolve("collecte-absente");
        // The collect directory is missing for 2.5 seconds. After it is restored, the collector
        // must pick up new files again.
        Files.move(repCol, ailleurs);
        Thread.sleep(2500);
        Files.move(ailleurs, repCol);

        deposer(fichier(parsipFichiers) + ".txt", trame("3001", 50, LocalDateTime.of(2024, 3, 4, 9, 0), "4.2").getBytes());
        assertTrue(tickets(1));
    }

    @Test
    void alerteQuandLeMosPasseSousLeSeuilDansLaPlageDeLaSurveillance() throws Exception {
        LocalDateTime lundi = LocalDateTime.of(2024, 3, 4, 10, 0);
        // One frame from 3001 has MOS 2.0 within hours. The frame from 3002 has MOS 4.2, above the
        // threshold. The one from 3003 is at 20:00, past 18:00. The one from 3004 falls five days
        // after lundi, outside the surveillance's days. Only the first frame should raise an
        // alert.
        String fichier = trame("3001", 40, lundi, "2.0")
                + trame("3002", 41, lundi.plusMinutes(5), "4.2")
                + trame("3003", 42, lundi.withHour(20), "2.0")
                + trame("3004", 43, lundi.plusDays(5), "2.0");
        deposer(fichier(parsipFichiers) + ".txt", fichier.getBytes());

        assertTrue(tickets(4));
        // Waits until the file is fully processed, so the alerts are checked after the last frame
        // rather than partway through.
        assertTrue(attendre(() -> !Files.exists(repCol.resolve(fichier(parsipFichiers) + ".tmp")), 10));
        List<Map<String, Object>> alertes = jdbc.queryForList("SELECT * FROM vtp.alertesip");
        assertEquals(1, alertes.size());
        assertEquals("3001", alertes.get(0).get("poste"));
        assertEquals(2.0, alertes.get(0).get("mos"));
        // The alert refers to its ticket by the ticket's counter.
        assertEquals(jdbc.queryForObject("SELECT compteur FROM vtp_stats.ticketsip WHERE cseq = 40", Integer.class), alertes.get(0).get("idticketsip"));
    }

    @Test
    void alerteQuandLAdresseEstDansUneTrancheDeLEntite() throws Exception {
        int entite = inserer("INSERT INTO vtp.entitesip (libelle) VALUES ('Agence')");
        // The address range for the entity; the frame below is edited so that its local address
        // falls inside it.
        inserer("INSERT INTO vtp.trancheipsip (identitesip, debut, fin) VALUES (?, '10.0.0.2', '10.0.0.10')", entite);
        // An analysis that selects by entity instead of by Parsip.
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq, selentite1, identitesip1) VALUES (1, 1, ?)", entite);
        int surveillance = inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos, heuredeb, heurefin, semaine, indicateurmos)"
                + " VALUES ('Agence', ?, ?, '08:00', '18:00', 31, true)", analyse, profil);
        deposer(fichier(parsipFichiers) + ".txt", trame("3005", 60, LocalDateTime.of(2024, 3, 4, 10, 0), "2.0")
                .replace("LocalAddr:IP=10.0.0.151", "LocalAddr:IP=10.0.0.5").getBytes());

        assertTrue(tickets(1));
        // Counts only this surveillance's alerts, since the surveillance created in demarrer may
        // also match the same ticket.
        assertTrue(attendre(() -> compter("SELECT count(*) FROM vtp.alertesip WHERE idsurveillancesip = ?", surveillance) == 1, 10));
    }
}
