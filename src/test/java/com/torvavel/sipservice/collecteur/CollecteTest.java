package com.torvavel.sipservice.collecteur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvavel.BaseDeTest;
import com.torvavel.sipservice.trame.TrameSip;
import com.torvavel.sipservice.telecollecteur.protocole.UDPClient2;
import com.torvavel.vtp.metier.stats.Ticketsip;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

    private static Path repApp;
    private static Path repCol;
    private static int portUdp;
    private static int parsipUdp;
    private static int parsipFichiers;

    @BeforeAll
    static void demarrer() throws Exception {
        viderBase();
        portUdp = portLibre();
        parsipUdp = creerParsip(1, "UDP", portUdp);
        parsipFichiers = creerParsip(1, "AUTRE", 0);
        inserer("INSERT INTO vtp.filtreticketsip (idparsip, libelle, poste) VALUES (?, 'Poste de test', '4999')", parsipFichiers);
        // Surveillance du MOS (seuil 3.5) des tickets du parametrage des fichiers, de 08:00 a 18:00 du lundi au vendredi.
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq, selentite1, idparsip) VALUES (1, 2, ?)", parsipFichiers);
        int profil = inserer("INSERT INTO vtp_stats.profilqos (libelle, defmos, deftransit, defperte, defgigue, defsignal)"
                + " VALUES ('Voix', 'moslq', 'rtd+esd', 'nlr', 'jbn', 'sl')");
        inserer("INSERT INTO vtp_stats.profilqosseuil (idprofilqos, seuil, mosseuil) VALUES (?, 1, 3.5)", profil);
        inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos, heuredeb, heurefin, semaine, indicateurmos)"
                + " VALUES ('Bureaux', ?, ?, '08:00', '18:00', 31, true)", analyse, profil);
        repApp = Files.createTempDirectory("sip");
        repCol = repApp.resolve("sip/collecte");
        demarrerService(repApp, "nombre.sipService.joursASauvegarder=3\nthread.intervalle.sip.collecteur=0\n");
    }

    @AfterAll
    static void arreter() throws Exception {
        arreterService();
    }

    @BeforeEach
    void viderTickets() {
        jdbc.execute("TRUNCATE vtp.alertesip, vtp_stats.ticketsip, vtp_stats.abonnes, vtp.journal");
    }

    /**
     * Depose un fichier dans le repertoire de collecte d'un coup, comme la telecollecte l'y deplace.
     */
    private static void deposer(String nom, byte[] contenu) throws Exception {
        Path tmp = Files.write(repApp.resolve(nom), contenu);
        Files.move(tmp, repCol.resolve(nom), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String fichier(int parsip) {
        return "sip-1-" + parsip;
    }

    private static boolean tickets(int nombre) throws InterruptedException {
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
        return date.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    private static String trame(String poste, int cseq, LocalDateTime debut, String moslq) {
        return trame(poste, "0102030405", cseq, iso(debut), iso(debut.plusMinutes(2)), moslq);
    }

    @Test
    void tramesUdpDevenuesTickets() throws Exception {
        Path repSauvegarde = repApp.resolve("sip/telecollecte/sauvegarde/" + fichier(parsipUdp));
        Files.createDirectories(repSauvegarde);
        for (String jour : new String[] {"2020-01-01", "2020-01-02", "2020-01-03"}) {
            Files.createFile(repSauvegarde.resolve(jour + "_" + fichier(parsipUdp) + ".gz"));
        }

        new UDPClient2("127.0.0.1", portUdp, 500, 10, "3000:100", 1).run();

        assertTrue(tickets(10));
        assertEquals("509 PUBLISH", SipCollecteur.LAST_CSEQ);
        // Trois jours de sauvegarde gardes, dont celui des trames recues : chaque ticket porte les valeurs de la sienne.
        Path sauvegarde = repSauvegarde.resolve(LocalDate.now() + "_" + fichier(parsipUdp) + ".gz");
        try (Stream<Path> jours = Files.list(repSauvegarde)) {
            assertEquals(List.of("2020-01-02", "2020-01-03", LocalDate.now().toString()),
                    jours.map(f -> f.getFileName().toString().substring(0, 10)).sorted().collect(Collectors.toList()));
        }
        String trames = new String(new GZIPInputStream(Files.newInputStream(sauvegarde)).readAllBytes(), StandardCharsets.UTF_8);
        String[] recues = trames.split("(?=PUBLISH sip:)");
        assertEquals(10, recues.length);
        for (String recue : recues) {
            Ticketsip attendu = new TrameSip(recue, "", false, null).getTicketSip();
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
        String fichier = premiere + premiere
                + trame("3002", 1, d, "4.2")
                + trame("4999", 2, d, "4.2")
                + trame("3003", 3, d, "4.2").replace("VQSessionReport: CallTerm\r\n", "")
                + trame("3004", 4, d.plusHours(1), "4.2");
        deposer(fichier(parsipFichiers) + ".txt", fichier.getBytes());

        assertTrue(tickets(2));
        assertEquals(List.of(1L, 4L), cseqs());
        assertEquals(List.of("3001", "3004"), jdbc.queryForList("SELECT postesip FROM vtp_stats.ticketsip ORDER BY cseq", String.class));
        assertTrue(attendre(() -> "4 PUBLISH".equals(SipCollecteur.LAST_CSEQ), 10));
        assertEquals(Timestamp.valueOf(d.plusHours(1)), SipCollecteur.LAST_TICKET_SIP_DATE);
        assertTrue(attendre(() -> !Files.exists(repCol.resolve(fichier(parsipFichiers) + ".tmp")), 10));
    }

    @Test
    void fichierGzDecompressePuisLu() throws Exception {
        LocalDateTime d = LocalDateTime.of(2024, 3, 4, 9, 0);
        Path gz = repApp.resolve("trames.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write((trame("3001", 10, d, "4.2") + trame("3002", 11, d, "4.2")).getBytes());
        }
        deposer("2024-03-04_" + fichier(parsipFichiers) + ".gz", Files.readAllBytes(gz));

        assertTrue(tickets(2));
        assertEquals(List.of(10L, 11L), cseqs());
    }

    @Test
    void fichierTmpReprisALaPositionDeSonSer() throws Exception {
        LocalDateTime d = LocalDateTime.of(2024, 3, 4, 9, 0);
        String dejaLue = trame("3001", 20, d, "4.2");
        String nom = fichier(parsipFichiers);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(repApp.resolve(nom + ".ser").toFile()))) {
            out.writeObject(new SipConf(repCol.resolve(nom + ".ser").toString(), dejaLue.length(), new LinkedList<String>()));
        }
        deposer(nom + ".ser", Files.readAllBytes(repApp.resolve(nom + ".ser")));
        deposer(nom + ".tmp", (dejaLue + trame("3002", 21, d, "4.2") + trame("3003", 22, d, "4.2")).getBytes());

        assertTrue(tickets(2));
        assertEquals(List.of(21L, 22L), cseqs());
    }

    @Test
    void fichierEnErreurRenommeErr() throws Exception {
        deposer("sip-7-" + parsipFichiers + ".txt", trame("3001", 30, LocalDateTime.of(2024, 3, 4, 9, 0), "4.2").getBytes());

        assertTrue(attendre(() -> Files.exists(repCol.resolve("sip-7-" + parsipFichiers + ".err")), 30));
        assertEquals(0, compter("SELECT count(*) FROM vtp_stats.ticketsip"));
    }

    @Test
    void alerteQuandLeMosPasseSousLeSeuilDansLaPlageDeLaSurveillance() throws Exception {
        LocalDateTime lundi = LocalDateTime.of(2024, 3, 4, 10, 0);
        String fichier = trame("3001", 40, lundi, "2.0")
                + trame("3002", 41, lundi.plusMinutes(5), "4.2")
                + trame("3003", 42, lundi.withHour(20), "2.0")
                + trame("3004", 43, lundi.plusDays(5), "2.0");
        deposer(fichier(parsipFichiers) + ".txt", fichier.getBytes());

        assertTrue(tickets(4));
        assertTrue(attendre(() -> !Files.exists(repCol.resolve(fichier(parsipFichiers) + ".tmp")), 10));
        List<Map<String, Object>> alertes = jdbc.queryForList("SELECT * FROM vtp.alertesip");
        assertEquals(1, alertes.size());
        assertEquals("3001", alertes.get(0).get("poste"));
        assertEquals(2.0, alertes.get(0).get("mos"));
        assertEquals(jdbc.queryForObject("SELECT compteur FROM vtp_stats.ticketsip WHERE cseq = 40", Integer.class), alertes.get(0).get("idticketsip"));
    }
}
