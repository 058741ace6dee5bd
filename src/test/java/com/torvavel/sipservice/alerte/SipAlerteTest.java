/*
 * Exercises the SIP alert mailing against a GreenMail SMTP server on a free local port. Each test
 * clears the database, builds one surveillance with its alert management (step, minimum alert
 * count, percentage rise, optional email profile), inserts alerts at times relative to T, and runs
 * SipAlerteRunnable synchronously with a chosen current time. It then checks the received
 * messages, the HTML report attachment, the date1 stored on the alert management row and the error
 * journal. The windows these tests expect are half-open steps: with a step of 5, an alert at
 * t(-300) counts for the step ending at T and one at t(0) does not.
 */
package com.torvavel.sipservice.alerte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torvavel.BaseDeTest;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.PargenComplet;
import com.torvavel.vtp.metier.service.IPargenService;
import com.torvavel.vtp.metier.service.ISurveillancesipService;
import com.torvavel.vtp.metier.stats.service.IGeneralService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SipAlerteTest extends BaseDeTest {

    /** Fin du pas courant des lancements a date fixe. */
    private static final Timestamp T = Timestamp.valueOf("2024-03-04 10:00:00");

    /**
     * The services come from the Spring context when each test instance is created, and they read
     * the rows the tests insert.
     */
    private final ISurveillancesipService surveillancesipService = (ISurveillancesipService) SpringContextManager.getBean("surveillancesipService");
    private final IGeneralService generalService = (IGeneralService) SpringContextManager.getBean("generalService");
    private final IPargenService pargenService = (IPargenService) SpringContextManager.getBean("pargenService");

    /**
     * Kept as a field so the failure test can restart GreenMail on the same port that the paremail
     * row stores.
     */
    private ServerSetup smtp;
    private GreenMail greenMail;

    @BeforeEach
    void preparer() throws Exception {
        viderBase();
        // Binding to port 0 finds a free port. The socket is closed before GreenMail binds that
        // port, so it is only likely to still be free.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            smtp = new ServerSetup(s.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        }
        greenMail = new GreenMail(smtp);
        greenMail.start();
    }

    @AfterEach
    void arreter() {
        greenMail.stop();
    }

    /**
     * Surveillance du MOS et du transit au niveau 1 (MOS 3.5, transit 150 ms) avec sa gestion d'alertes ;
     * rend son compteur.
     */
    private static int surveillance(int pas, int nbalerte, int p1, Integer emailprofil) {
        // Plain insert with no conflict clause, so this helper can run only once per test, after
        // viderBase.
        jdbc.update("INSERT INTO vtp.sourceacq (sourceacq, libelle) VALUES (1, 'Site')");
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq, idniv1) VALUES (1, '001')");
        int profil = inserer("INSERT INTO vtp_stats.profilqos (libelle) VALUES ('Voix')");
        // Only the MOS and transit thresholds apply, because the surveillance below enables only
        // those two indicators.
        inserer("INSERT INTO vtp_stats.profilqosseuil (idprofilqos, seuil, mosseuil, transitseuil, perteseuil, gigueseuil, signalseuil)"
                + " VALUES (?, 1, 3.5, 150, 2, 30, -10)", profil);
        // A null email profile makes the report go to the paremail recipients, as the
        // percentage-rise test checks.
        int gestion = inserer("INSERT INTO vtp.gestionalertesip (pas, nbalerte, p1, idemailprofil) VALUES (?, ?, ?, ?)", pas, nbalerte, p1, emailprofil);
        return inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos, indicateurmos, indicateurtransit, idgestionalertesip)"
                + " VALUES ('Siege', ?, ?, true, true, ?)", analyse, profil, gestion);
    }

    /**
     * Recipients may be null; the failure test uses that to make the first send fail.
     */
    private void paremail(String destinataires) {
        jdbc.update("INSERT INTO vtp.paremail (hote, port, expediteur, destinataires) VALUES ('127.0.0.1', ?, 'vtp@torvavel.test', ?)",
                smtp.getPort(), destinataires);
    }

    /** Alerte a la date donnee ; perte (indicateur non suivi) au-dessus de son seuil, gigue inconnue. */
    private static void alerte(int surveillance, Timestamp date, String poste, double mos, double transit) {
        // Loss 4 exceeds its threshold of 2, but the loss indicator is off, so the report must not
        // flag it, nor the signal value.
        jdbc.update("INSERT INTO vtp.alertesip (idsurveillancesip, poste, date1, mos, transit, perte, signal) VALUES (?, ?, ?, ?, ?, 4, -20)",
                surveillance, poste, date, mos, transit);
    }

    /**
     * Offset from T in seconds; for example, t(-301) is one second before the step that ends at T
     * begins.
     */
    private static Timestamp t(int secondes) {
        return new Timestamp(T.getTime() + secondes * 1000L);
    }

    /**
     * Takes the first active surveillance with alert management, which is the only one each test
     * creates. The runnable runs on the calling thread, so the checks that follow see its effects.
     */
    private void lancer(Date now, PargenComplet pargen) {
        new SipAlerteRunnable(surveillancesipService.getSurveillancesipActiveAvecGestionalerte().get(0),
                generalService.getFisrtGeneral(), pargen, now, 0).run();
    }

    /**
     * Works because each test has exactly one alert management row; date1 holds the end of the
     * last step that was evaluated.
     */
    private static Timestamp date1() {
        return jdbc.queryForObject("SELECT date1 FROM vtp.gestionalertesip", Timestamp.class);
    }

    /**
     * The split limit of -1 keeps trailing empty pieces, so a match at the end still counts: for
     * example, "a<b<" split on "<" gives three pieces, which counts as two matches.
     */
    private static int occurrences(String texte, String motif) {
        return texte.split(Pattern.quote(motif), -1).length - 1;
    }

    @Test
    void sipAlerteEnvoieLeRapportAuxAdressesDuProfil() throws Exception {
        // Two addresses separated by "; " are expected to arrive together on one message, which
        // replaces the paremail recipient.
        int profil = inserer("INSERT INTO vtp_stats.emailprofil (libelle, emails) VALUES ('NOC', 'noc@torvavel.test; tel@torvavel.test')");
        int s = surveillance(5, 3, 0, profil);
        paremail("admin@torvavel.test");
        // Runs at real time, so the alerts are placed one, two and three minutes before the
        // current minute to fall in the step that SipAlerte evaluates.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        alerte(s, new Timestamp(minute - 60000), "2001", 3.2, 80);
        alerte(s, new Timestamp(minute - 120000), "2002", 4.1, 210);
        alerte(s, new Timestamp(minute - 180000), "2003", 3.4, 90);

        // Premier tour du Timer tout de suite.
        SipAlerte sipAlerte = new SipAlerte();
        sipAlerte.run();
        // Waits up to 10 seconds for at least one message, since the send may finish after run
        // returns.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        // Stops the timer so that it does not send again while the assertions run.
        sipAlerte.arreter();
        MimeMessage[] recus = greenMail.getReceivedMessages();
        assertEquals(2, recus.length); // GreenMail garde un exemplaire par destinataire
        assertEquals("noc@torvavel.test, tel@torvavel.test", InternetAddress.toString(recus[0].getAllRecipients()));
        assertEquals("VTP : alertes QoS SIP", recus[0].getSubject());
        MimeMultipart parties = (MimeMultipart) recus[0].getContent();
        assertTrue(((String) parties.getBodyPart(0).getContent()).contains("QoS SIP de VTP est joint"));
        BodyPart rapport = parties.getBodyPart(1);
        assertEquals(BodyPart.ATTACHMENT, rapport.getDisposition());
        // The attachment name is built from the step end stored in date1, formatted as yyyyMMdd
        // HHmmss.
        assertEquals("Alertes QoS SIP " + new SimpleDateFormat("yyyyMMdd HHmmss").format(date1()) + ".html", rapport.getFileName());
        String html = (String) rapport.getContent();
        assertTrue(html.contains("Nombre d'alertes : 3"));
        assertEquals(3, occurrences(html, "<tr class=\"tdStyleBg"));
        DecimalFormat df = new DecimalFormat("0.00");
        // DecimalFormat follows the default locale, so the decimal separator matches the one the
        // report writes. The entity is expected exactly as "&lt", with no semicolon.
        assertTrue(html.contains("<span class=\"alerte\">" + df.format(3.2) + "&lt3.5</span>"));
        assertTrue(html.contains("<span class=\"alerte\">" + df.format(3.4) + "&lt3.5</span>"));
        // Transit 210 is above 150, but 80 and 90 are not, and MOS 4.1 is above 3.5. Together with
        // the two low MOS values, that gives the three flagged spans counted below.
        assertTrue(html.contains("<span class=\"alerte\">" + df.format(210) + "&gt150.0</span>"));
        assertEquals(3, occurrences(html, "class=\"alerte\""));
        // Fails if the report still holds a bracketed message key or a #{msg. expression, and
        // prints the HTML as the failure message.
        assertFalse(Pattern.compile("\\[[A-Z_]+\\]|#\\{msg\\.").matcher(html).find(), html);
    }

    @Test
    void sousLeNombreDAlertesAucunMailEtDate1Avance() {
        // A minimum of 3 alerts with no percentage rule.
        int s = surveillance(5, 3, 0, null);
        paremail("admin@torvavel.test");
        // Of the four alerts, only t(-300) lies in [T-300, T). At t(0) and t(1) an alert is at or
        // past the end, and t(-301) is before the start, so the count of 1 stays below 3.
        alerte(s, t(-300), "2001", 3.2, 80);
        alerte(s, t(0), "2002", 3.2, 80);
        alerte(s, t(-301), "2003", 3.2, 80);
        alerte(s, t(1), "2004", 3.2, 80);

        // Running 42 seconds after T is still expected to evaluate the step ending at T and store
        // T in date1.
        lancer(t(42), pargenService.getFirstPargenComplet());

        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals(T, date1());
    }

    @Test
    void hausseEnPourcentageSurLePasPrecedent() throws Exception {
        // A minimum of 0 alerts and a 50% rise required over the previous step.
        int s = surveillance(5, 0, 50, null);
        paremail("admin@torvavel.test");
        // At the first run, [T-300, T) holds two alerts (t(-240), t(-120)) and [T-600, T-300)
        // holds two (t(-600), t(-301)). That is a 0% rise, so no mail is sent.
        alerte(s, t(-600), "2001", 3.2, 80);
        alerte(s, t(-301), "2002", 3.2, 80);
        alerte(s, t(-240), "2003", 3.2, 80);
        alerte(s, t(-120), "2004", 3.2, 80);
        PargenComplet pargen = pargenService.getFirstPargenComplet();
        pargen.setEmailproductname("Superviseur");

        lancer(T, pargen);
        assertEquals(0, greenMail.getReceivedMessages().length);

        // Now the step holds three alerts against two: a rise of exactly 50%, which is expected to
        // trigger the mail.
        alerte(s, t(-60), "2005", 3.2, 80);
        // Running again at the same T evaluates the same step again.
        lancer(T, pargen);
        MimeMessage[] recus = greenMail.getReceivedMessages();
        assertEquals(1, recus.length);
        assertEquals("admin@torvavel.test", InternetAddress.toString(recus[0].getAllRecipients()));
        // The subject begins with the product name set on the Pargen instead of the default.
        assertEquals("Superviseur : alertes QoS SIP", recus[0].getSubject());
        BodyPart rapport = ((MimeMultipart) recus[0].getContent()).getBodyPart(1);
        assertEquals("Alertes QoS SIP 20240304 100000.html", rapport.getFileName());
        assertEquals(3, occurrences((String) rapport.getContent(), "<tr class=\"tdStyleBg"));
    }

    @Test
    void echecsDEnvoiJournalisesSansBloquerLeLancementSuivant() throws Exception {
        // A minimum of 1 alert, with the paremail recipients left null so that the first send
        // fails.
        int s = surveillance(5, 1, 0, null);
        paremail(null);
        alerte(s, t(-60), "2001", 3.2, 80);
        alerte(s, t(240), "2002", 3.2, 80);
        alerte(s, t(540), "2003", 3.2, 80);
        // Error entries of the alert job in insertion order.
        String journal = "SELECT information FROM vtp.journal WHERE erreur = 1 AND messageid = 'MSG_ID_SIP_ALERTE_SIP' ORDER BY compteur";

        lancer(T, pargenService.getFirstPargenComplet());
        // The key with an empty parameter list, as JournalUtil.getInfo writes it.
        assertEquals(List.of("LOG_2057##"), jdbc.queryForList(journal, String.class));

        jdbc.update("UPDATE vtp.paremail SET destinataires = 'admin@torvavel.test'");
        // Recipients are now set but no server is listening, so the send for the step [T, T+300)
        // holding t(240) fails a second way.
        greenMail.stop();
        lancer(t(300), pargenService.getFirstPargenComplet());
        assertEquals(2, jdbc.queryForList(journal, String.class).size());
        // The failed send does not keep date1 on the old step; it moves on to t(300).
        assertEquals(t(300), date1());

        // A stopped GreenMail is replaced by a new one on the saved setup, so the stored port
        // reaches it again.
        greenMail = new GreenMail(smtp);
        greenMail.start();
        // The step [t(300), t(600)) holds t(540), and this time one message arrives.
        lancer(t(600), pargenService.getFirstPargenComplet());
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals(t(600), date1());
    }
}
