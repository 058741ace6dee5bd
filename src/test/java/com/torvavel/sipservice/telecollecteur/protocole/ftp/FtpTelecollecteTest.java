/*
 * Checks FTP collection of Alcatel ticket files end to end against an embedded Apache FtpServer on
 * loopback. Each test stores an FTP setting aimed at that server and drops TLV ticket files, built
 * by ticket, avec and tlv, into the user's tickets directory with set modification times. It then
 * runs FTPSip on its own thread through lancer and reads the trames written to sip/collecte back
 * with TrameSip. A Ftplet on the server counts MLSD listings and logs each RETR with that count,
 * so a test can tell which pass fetched which file, and it can cut the next download short. The
 * class setup points the general row's application path at a temp directory holding the QoS ini,
 * and it restores the path afterwards.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvavel.BaseDeTest;
import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.Conf;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.sipservice.trame.TrameSip;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.stats.service.IGeneralService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Telecollecte FTP des tickets Alcatel 8770 : un serveur FTP local sert des fichiers de
 * tickets TLV que FTPSip convertit en trames RTP-XR pour le collecteur.
 */
class FtpTelecollecteTest extends BaseDeTest {

    /** Fin de communication des tickets : 2024-01-15 10:00:00 GMT, en secondes. */
    private static final long FIN = 1705312800L;
    /**
     * One minute after FIN, in milliseconds; the default modification time of deposited files.
     */
    private static final FileTime DATE_FICHIER = FileTime.fromMillis(FIN * 1000 + 60000);

    @TempDir
    static Path repConfig;
    /**
     * Value of cheminapplication before the class, put back by restaurerGeneral.
     */
    private static String cheminapplication;
    @TempDir
    Path rep;
    private FtpServer serveur;
    private int port;
    private Thread fil;
    /**
     * RETR log as "listing count, space, path"; a thread-safe list, since the Ftplet appends from
     * server threads while the test reads.
     */
    private final List<String> telecharges = new CopyOnWriteArrayList<>();
    /**
     * Number of MLSD listings served so far, used as the pass number of each download.
     */
    private final AtomicInteger listes = new AtomicInteger();
    /** Debut du prochain fichier telecharge, envoye seul avant une reponse 426. */
    private volatile byte[] interrompu;

    /**
     * ConfigAlcatel lit le facteur R du codec G711 PCMA dans conf/conf qos.ini du chemin de General.
     */
    @BeforeAll
    static void configurerQosAlcatel() throws Exception {
        // The ini goes in conf under repConfig, which the update below makes the application path
        // in vtp_stats.general.
        Files.writeString(Files.createDirectories(repConfig.resolve("conf")).resolve("conf qos.ini"),
                "[ALCATEL]\r\nrfactor.codecs.G711_PCMA=80\r\nrfactor.codecs.G729_A=70\r\n");
        cheminapplication = jdbc.queryForObject("SELECT cheminapplication FROM vtp_stats.general", String.class);
        jdbc.update("UPDATE vtp_stats.general SET cheminapplication = ?", repConfig.toString());
    }

    @AfterAll
    static void restaurerGeneral() {
        jdbc.update("UPDATE vtp_stats.general SET cheminapplication = ?", cheminapplication);
    }

    @BeforeEach
    void demarrerServeurFtp() throws Exception {
        // Empties the database before every test, so settings, tickets and journal rows from
        // earlier tests do not count.
        viderBase();
        Files.createDirectories(rep.resolve("pbx/tickets"));
        BaseUser pbx = new BaseUser();
        pbx.setName("pbx");
        pbx.setPassword("secret");
        // Home is pbx, so a RETR argument such as tickets/IPDR_1.DAT names
        // rep/pbx/tickets/IPDR_1.DAT.
        pbx.setHomeDirectory(rep.resolve("pbx").toString());
        UserManager utilisateurs = new PropertiesUserManagerFactory().createUserManager();
        utilisateurs.save(pbx);
        ListenerFactory ecoute = new ListenerFactory();
        ecoute.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, read back after start.
        ecoute.setPort(0);
        FtpServerFactory fabrique = new FtpServerFactory();
        fabrique.addListener("default", ecoute.createListener());
        fabrique.setUserManager(utilisateurs);
        fabrique.getFtplets().put("compteur", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest requete) throws FtpException, IOException {
                // Logs the argument with the current listing count, e.g. "1 tickets/IPDR_1.DAT"
                // for a file fetched in the first pass.
                if ("RETR".equals(requete.getCommand())) {
                    telecharges.add(listes.get() + " " + requete.getArgument()); // passage et fichier
                    // When interrompu is set, the Ftplet answers RETR itself: 150, only those
                    // bytes on the data connection, then 426. Clearing interrompu limits this to
                    // one download, and SKIP keeps the server from running its own RETR
                    // afterwards.
                    if (interrompu != null) {
                        session.write(new DefaultFtpReply(150, "debut"));
                        try {
                            session.getDataConnection().openConnection().transferToClient(session, new ByteArrayInputStream(interrompu));
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                        session.getDataConnection().closeDataConnection();
                        interrompu = null;
                        session.write(new DefaultFtpReply(426, "transfert interrompu"));
                        return FtpletResult.SKIP;
                    }
                } else if ("MLSD".equals(requete.getCommand())) {
                    listes.incrementAndGet();
                }
                return FtpletResult.DEFAULT;
            }
        });
        serveur = fabrique.createServer();
        serveur.start();
        // Must follow start, since only then is the listener bound and its real port known.
        port = fabrique.getListener("default").getPort();
        // Loaded after the class setup changed cheminapplication, so AppSip.general carries the
        // temp config path.
        AppSip.general = ((IGeneralService) SpringContextManager.getBean("generalService")).getFisrtGeneral();
    }

    @AfterEach
    void arreter() throws Exception {
        // fil is set only once a test has launched collection; stopApp ends the run and join waits
        // up to 20 s.
        if (fil != null) {
            AppSip.instance.stopApp();
            fil.join(20000);
        }
        serveur.stop();
    }

    @Test
    void deuxTicketsDUnFichierGzipDeviennentDeuxTramesPuisDeuxTicketsip() throws Exception {
        // Compression 1 and no file limit; the file below is a gzip of two tickets.
        int parsip = creerParsipFtp("secret", "IPDR", false, 0, 1);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(ticket("3001", "0612345678", 11, 120, 1000, 30));
            out.write(ticket("3003", "3004", 21, 45, 500, 0));
        }
        deposer("IPDR_1.DAT.gz", gz.toByteArray(), DATE_FICHIER);

        // Loss is lost over received times 100: 30 of 1000 gives 3.0 and 0 of 500 gives 0.0; ip 11
        // and 21 end both addresses in 011 and 021.
        assertEquals(List.of(List.of("3001", "0612345678", "010.001.001.011", "010.001.002.011", 120, 3.0, 71.5),
                List.of("3003", "3004", "010.001.001.021", "010.001.002.021", 45, 0.0, 79.0)), telecollecter(parsip));

        // A full service without the control server now turns the collecte file into ticketsip
        // rows; fil is set so that arreter stops it.
        AppSip.instance = AppSip.lancerProcessusSansServeur(new Conf(rep.toString()), rep.toString());
        fil = AppSip.instance;
        attendre(() -> jdbc.queryForObject("SELECT count(*) FROM vtp_stats.ticketsip", Integer.class) == 2);
        assertEquals(List.of("3001", "3003"), jdbc.queryForList("SELECT postesip FROM vtp_stats.ticketsip ORDER BY cseq", String.class));
        assertEquals(2L, jdbc.queryForObject("SELECT lastcseq FROM vtp.protocolesip", Long.class));
        // Les passages du service relance ne retelechargent pas le fichier deja traite
        int passages = listes.get();
        attendre(() -> listes.get() >= passages + 2);
        // Two more listings without a new RETR show the file already processed is not fetched
        // again.
        assertEquals(List.of("1 tickets/IPDR_1.DAT.gz"), telecharges);
    }

    @Test
    void passagesSuivantsNeTelechargentQueLesFichiersNonTraitesDansLaLimite() throws Exception {
        // Regex mode with at most one file per pass.
        int parsip = creerParsipFtp("secret", "IPDR_[0-9]\\.DAT", true, 1, 0);
        deposer("IPDR_2.DAT", ticket("3002", "3005", 12, 60, 100, 1), DATE_FICHIER);
        deposer("IPDR_1.DAT", ticket("3001", "3005", 11, 60, 100, 1), DATE_FICHIER);
        // A newer file whose name does not fit the pattern; it is never downloaded.
        deposer("IPDR_3.DAT.old", ticket("3003", "3005", 13, 60, 100, 1), FileTime.fromMillis(DATE_FICHIER.toMillis() + 60000));

        lancer(parsip);
        attendre(() -> telecharges.size() >= 2);
        int passages = listes.get();
        attendre(() -> listes.get() >= passages + 2);
        // One file per pass: IPDR_1 in the first listing and IPDR_2 in the second, although IPDR_2
        // was deposited first with the same date.
        assertEquals(List.of("1 tickets/IPDR_1.DAT", "2 tickets/IPDR_2.DAT"), telecharges);
    }

    @Test
    void ticketAvecPlusDePaquetsPerdusQueRecusEcarte() throws Exception {
        int parsip = creerParsipFtp("secret", "IPDR", false, 0, 0);
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        // 11 lost of 10 received is dropped; 10 of 10 is kept with loss 100.0 and R factor 0.0.
        fichier.write(ticket("3001", "3002", 11, 60, 10, 11));
        fichier.write(ticket("3003", "3004", 21, 60, 10, 10));
        deposer("IPDR_1.DAT", fichier.toByteArray(), DATE_FICHIER);

        assertEquals(List.of(List.of("3003", "3004", "010.001.001.021", "010.001.002.021", 60, 100.0, 0.0)), telecollecter(parsip));
    }

    @Test
    void transfertInterrompuRetelechargeEnEntierAuPassageSuivant() throws Exception {
        int parsip = creerParsipFtp("secret", "IPDR", false, 0, 0);
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        // These bytes are both the start of the file and the only piece the Ftplet sends before
        // 426.
        interrompu = ticket("3001", "3002", 11, 60, 100, 1);
        fichier.write(interrompu);
        fichier.write(ticket("3003", "3004", 21, 60, 100, 1));
        deposer("IPDR_1.DAT", fichier.toByteArray(), DATE_FICHIER);

        // Exactly two entries: the whole file is fetched again at the next pass, and the partial
        // piece yields no ticket of its own.
        assertEquals(List.of(List.of("3001", "3002", "010.001.001.011", "010.001.002.011", 60, 1.0, 76.5),
                List.of("3003", "3004", "010.001.001.021", "010.001.002.021", 60, 1.0, 76.5)), telecollecter(parsip));
    }

    /**
     * Codec G729 et adresses IPv6, champ de gigue absent, poste vide : chaque ticket donne une trame.
     */
    @Test
    void ticketsAuxChampsParticuliersDonnentChacunUneTrame() throws Exception {
        int parsip = creerParsipFtp("secret", "IPDR", false, 0, 0);
        // 16 bytes, zero after the fourth, with the last set to 0x0B, giving the address string
        // expected below.
        byte[] ipv6 = Arrays.copyOf(new byte[] {0x20, 0x01, 0x0D, (byte) 0xB8}, 16);
        ipv6[15] = 0x0B;
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        // First ticket: type 15 set to 3, types 8 and 9 to IPv6. Second: type 32 removed. Third:
        // poste made of two 0x20 bytes.
        fichier.write(avec(avec(avec(ticket("3001", "3002", 11, 60, 100, 0), 15, new byte[] {3}), 8, ipv6), 9, ipv6));
        fichier.write(avec(ticket("3003", "3004", 21, 60, 100, 0), 32, null));
        fichier.write(avec(ticket("3005", "3006", 31, 60, 100, 0), 10, new byte[] {0x20, 0x20}));
        deposer("IPDR_1.DAT", fichier.toByteArray(), DATE_FICHIER);

        String adresse = "2001:0DB8:0000:0000:0000:0000:0000:000B";
        // The third ticket comes back first, its two-byte poste read as empty; the G729 ticket
        // gets R 69.0 against 79.0 for G711, and the one without type 32 gets 127.0.
        assertEquals(List.of(List.of("", "3006", "010.001.001.031", "010.001.002.031", 60, 0.0, 79.0),
                List.of("3001", "3002", adresse, adresse, 60, 0.0, 69.0),
                List.of("3003", "3004", "010.001.001.021", "010.001.002.021", 60, 0.0, 127.0)), telecollecter(parsip));
    }

    @Test
    void fichierTronqueJournaliseEtFichierSuivantCollecte() throws Exception {
        int parsip = creerParsipFtp("secret", "IPDR", false, 1, 0);
        // Offset 7 below removes exactly the leading type 1 record (3 header bytes plus 4 value
        // bytes); dropping the last 2 bytes cuts the type 24 value short.
        byte[] tronque = ticket("3001", "3002", 11, 60, 100, 1);
        // Un fichier sans enregistrement de type 1 n'a aucun ticket, sans erreur de lecture
        deposer("IPDR_0.DAT", Arrays.copyOfRange(tronque, 7, tronque.length), DATE_FICHIER);
        deposer("IPDR_1.DAT", Arrays.copyOf(tronque, tronque.length - 2), DATE_FICHIER);
        // One minute newer than the two broken files.
        deposer("IPDR_2.DAT", ticket("3003", "3004", 21, 60, 100, 1), FileTime.fromMillis(DATE_FICHIER.toMillis() + 60000));

        assertEquals(List.of(List.of("3003", "3004", "010.001.001.021", "010.001.002.021", 60, 1.0, 76.5)), telecollecter(parsip));
        // Only the cut file writes LOG_159; the file without type 1 yields no ticket and no error.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM vtp.journal WHERE information = 'LOG_159##'", Integer.class));
    }

    @Test
    void mauvaisMotDePasseTermineLePassageSurLeJournalSansFichier() throws Exception {
        // Password "faux" does not match the server user's, so login fails.
        int parsip = creerParsipFtp("faux", "IPDR", false, 0, 0);
        deposer("IPDR_1.DAT", ticket("3001", "3002", 11, 60, 100, 1), DATE_FICHIER);

        Path collecte = lancer(parsip);
        attendre(() -> jdbc.queryForObject("SELECT count(*) FROM vtp.journal WHERE messageid = 'MSG_ID_TELECOLLECTE'"
                + " AND information LIKE 'ERREUR_CNX_PARSIP_TEL##%'", Integer.class) > 0);
        AppSip.instance.stopApp();
        fil.join(20000);
        assertEquals(List.of(), telecharges);
        // No file in sip/collecte, since no trame was made.
        assertFalse(Files.exists(collecte));
    }

    /**
     * Parametrage SIP FTP de la source 1 vers le serveur local, sans pause entre les passages.
     */
    private int creerParsipFtp(String mdp, String debutfichier, boolean expreg, int limitefichier, int compression) {
        // Source 1 with port 0; the FTP fields sit in the protocolesip row linked to this parsip.
        int parsip = creerParsip(1, "FTP", 0);
        jdbc.update("UPDATE vtp.protocolesip SET url = ?, login = 'pbx', mdp = ?, frequence = 0, debutfichier = ?, expreg = ?,"
                + " limitefichier = ?, compressiontype = ? WHERE compteur = (SELECT idprotocolesip FROM vtp.parsip WHERE compteur = ?)",
                "ftp://127.0.0.1:" + port + "/tickets", mdp, debutfichier, expreg, limitefichier, compression, parsip);
        return parsip;
    }

    private void deposer(String nom, byte[] contenu, FileTime date) throws Exception {
        Path fichier = Files.write(rep.resolve("pbx/tickets").resolve(nom), contenu);
        // Set after the write, since writing stamps the current time.
        Files.setLastModifiedTime(fichier, date);
    }

    /**
     * Lance FTPSip comme SipTelecollecteur, avec les repertoires d'AppSip.run ; rend le fichier
     * attendu dans sip/collecte.
     */
    private Path lancer(int parsip) throws Exception {
        // The static AppSip.instance is the one stopApp is called on, with its Conf and
        // directories all under rep.
        AppSip.instance = new AppSip(new Conf(rep.toString()), rep.toString());
        AppSip.instance.setRepTel(Files.createDirectories(rep.resolve("sip/telecollecte")).toString());
        Path col = Files.createDirectories(rep.resolve("sip/collecte"));
        AppSip.instance.setRepCol(col.toString());
        fil = new Thread(new FTPSip(((IParsipService) SpringContextManager.getBean("parsipService")).getParsipParId(parsip)));
        fil.start();
        // Name expected for source 1 and this parsip; the file may not exist yet.
        return col.resolve("sip-1-" + parsip + ".txt");
    }

    /**
     * Un passage de telecollecte ; chaque trame deposee dans sip/collecte, lue par TrameSip, donne
     * poste, appele, adresses, duree, perte et facteur R.
     */
    private List<List<Object>> telecollecter(int parsip) throws Exception {
        Path collecte = lancer(parsip);
        // The file appearing ends the wait; stopping and joining lets FTPSip finish before the
        // file is read.
        attendre(() -> Files.exists(collecte));
        AppSip.instance.stopApp();
        fil.join(20000);
        List<List<Object>> tickets = new ArrayList<>();
        // Zero-width lookahead split, so each piece keeps its own "PUBLISH sip:" start.
        for (String trame : Files.readString(collecte).split("(?=PUBLISH sip:)")) {
            // No filter list, so every trame gives a ticket.
            Ticketsip t = new TrameSip(trame, "", false, null).getTicketSip();
            tickets.add(List.of(t.getPostesip(), t.getNcomp(), t.getLocaladdr(), t.getRemoteaddr(), t.getConversation(), t.getNlr(), t.getRlq()));
        }
        return tickets;
    }

    /**
     * Local variant that fails the test with "delai depasse" after 20 s, polling every 50 ms,
     * instead of returning false.
     */
    private static void attendre(BooleanSupplier condition) throws InterruptedException {
        long limite = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < limite, "delai depasse");
            Thread.sleep(50);
        }
    }

    /**
     * Ticket Alcatel en enregistrements TLV (type, longueur sur 2 octets, valeur), le type 1 en tete.
     */
    private static byte[] ticket(String poste, String appele, int ip, int duree, int recus, int perdus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 1 with FIN comes first, as the truncated-file test relies on: its record takes 7
        // bytes.
        tlv(out, 1, FIN, 4);
        // Adding ip puts it in the last byte, e.g. ip 11 gives 0x0A01010B.
        tlv(out, 8, 0x0A010100L + ip, 4);
        tlv(out, 9, 0x0A010200L + ip, 4);
        tlv(out, 10, chiffres(poste));
        tlv(out, 11, chiffres(appele));
        tlv(out, 12, duree, 4);
        tlv(out, 13, 0x1000 + ip, 4);
        tlv(out, 14, 0x2000 + ip, 4);
        tlv(out, 15, 0, 1);
        tlv(out, 19, 20, 1);
        tlv(out, 27, 1L << 48, 8); // un delai de 0 a 40 ms
        tlv(out, 32, Arrays.copyOf(new byte[] {0, 0, 0, 1}, 40)); // un tampon de taille 0
        // Received and lost counts come last, so cutting the tail of a ticket hits the lost count.
        tlv(out, 22, recus, 4);
        tlv(out, 24, perdus, 4);
        return out.toByteArray();
    }

    /** Le ticket dont l'enregistrement du type donne prend la valeur donnee, ou disparait (null). */
    private static byte[] avec(byte[] ticket, int type, byte[] valeur) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each record is 3 header bytes plus lg value bytes, so i jumps to the next type byte; lg
        // is read big-endian from the two length bytes.
        for (int i = 0, lg; i < ticket.length; i += 3 + lg) {
            lg = ((ticket[i + 1] & 0xFF) << 8) | (ticket[i + 2] & 0xFF);
            // Records of the given type take the new value, the others keep theirs; the types here
            // are under 128, so the signed byte compares equal.
            byte[] v = ticket[i] == type ? valeur : Arrays.copyOfRange(ticket, i + 3, i + 3 + lg);
            if (v != null) {
                tlv(out, ticket[i], v);
            }
        }
        return out.toByteArray();
    }

    /** Un chiffre par octet, 0x0N. */
    private static byte[] chiffres(String numero) {
        byte[] octets = new byte[numero.length()];
        for (int i = 0; i < octets.length; i++) {
            // "3" becomes 3; a character outside 0-9 gives a byte outside 0-9.
            octets[i] = (byte) (numero.charAt(i) - '0');
        }
        return octets;
    }

    /**
     * Writes valeur big-endian in taille bytes and drops higher bits: duree 120 on 4 bytes gives
     * 00 00 00 78, and 1L << 48 on 8 bytes gives 00 01 followed by six zeros.
     */
    private static void tlv(ByteArrayOutputStream out, int type, long valeur, int taille) {
        byte[] octets = new byte[taille];
        for (int i = 0; i < taille; i++) {
            octets[i] = (byte) (valeur >> (8 * (taille - 1 - i)));
        }
        tlv(out, type, octets);
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] valeur) {
        out.write(type);
        // Length big-endian on 2 bytes; write keeps only the low 8 bits of each argument.
        out.write(valeur.length >> 8);
        out.write(valeur.length);
        out.write(valeur, 0, valeur.length);
    }
}
