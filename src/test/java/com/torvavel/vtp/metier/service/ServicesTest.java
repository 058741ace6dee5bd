/*
 * Exercises the ticket, surveillance and alert services and the application entry point against a
 * database reached through the Spring context. Each test first empties the base, then seeds rows
 * either through the services or with raw SQL helpers inherited from the base class. Results are
 * checked both through service calls and through direct JDBC queries. The services are fetched by
 * bean name into fields, so they are resolved as each test instance is built, before the base is
 * emptied.
 */
package com.torvavel.vtp.metier.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvavel.BaseDeTest;
import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.SpringContextManager;
import com.torvavel.vtp.metier.Alertesip;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.Trancheipsip;
import com.torvavel.vtp.metier.stats.Abonnes;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.stats.service.IGeneralService;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServicesTest extends BaseDeTest {

    private final ITicketsipService ticketsipService = (ITicketsipService) SpringContextManager.getBean("ticketsipService");
    private final ISurveillancesipService surveillancesipService = (ISurveillancesipService) SpringContextManager.getBean("surveillancesipService");
    private final IAlertesipService alertesipService = (IAlertesipService) SpringContextManager.getBean("alertesipService");

    @BeforeEach
    void preparer() {
        viderBase();
    }

    /**
     * Builds an unsaved ticket where only the station and sequence number vary. The source is
     * fixed at 1 and the date is taken at call time, so tests rely on cseq, not dates, to tell
     * tickets apart.
     */
    private static Ticketsip ticket(String poste, long cseq) {
        Ticketsip t = new Ticketsip();
        t.setPostesip(poste);
        t.setCseq(cseq);
        t.setSourceacqtic(1);
        t.setDate1(new Timestamp(System.currentTimeMillis()));
        return t;
    }

    @Test
    void fifoSupprimeLePlusAncienEtRendLAbonne() {
        // The test expects tickets with the same station and second argument to resolve to the
        // same subscriber. Passing true on the third save must drop the oldest ticket (cseq 1) and
        // keep the count at two.
        Abonnes abonne = ticketsipService.saveTicketsip(ticket("100", 1), 1, false);
        ticketsipService.saveTicketsip(ticket("200", 2), 1, false);
        Ticketsip troisieme = ticket("100", 3);
        Abonnes memeAbonne = ticketsipService.saveTicketsip(troisieme, 1, true);

        assertEquals(abonne.getIdcle(), memeAbonne.getIdcle());
        // saveTicketsip is expected to write the subscriber key back onto the ticket object it was
        // given.
        assertEquals(abonne.getIdcle(), troisieme.getIdcle());
        assertEquals(2L, ticketsipService.getNombreTicketEnBase());
        assertEquals(List.of(2L, 3L), jdbc.queryForList("SELECT cseq FROM vtp_stats.ticketsip ORDER BY cseq", Long.class));
        // The same station saved with second argument 2 must map to a different subscriber, so
        // that argument takes part in subscriber identity.
        assertNotEquals(abonne.getIdcle(), ticketsipService.saveTicketsip(ticket("100", 4), 2, false).getIdcle());
    }

    @Test
    void surveillancesActivesAvecLeursJointures() {
        int parsip = creerParsip(1, "UDP", 5060);
        int entite = inserer("INSERT INTO vtp.entitesip (libelle) VALUES ('Siege')");
        // IP bounds are stored as zero-padded dotted strings, three digits per octet, and are read
        // back unchanged.
        inserer("INSERT INTO vtp.trancheipsip (identitesip, debut, fin) VALUES (?, '010.000.000.001', '010.000.000.099')", entite);
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq, selentite1, identitesip1, idtrunk, idparsip) VALUES (1, 1, ?, ?, ?)", entite, entite, parsip);
        int profil = inserer("INSERT INTO vtp_stats.profilqos (libelle, defmos) VALUES ('Voix', 'moslq')");
        inserer("INSERT INTO vtp_stats.profilqosseuil (idprofilqos, seuil, mosseuil) VALUES (?, 2, 3.5)", profil);
        int gestion = inserer("INSERT INTO vtp.gestionalertesip (pas, nbalerte) VALUES (15, 3)");
        inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos, seuil, idgestionalertesip) VALUES ('Avec', ?, ?, 2, ?)", analyse, profil, gestion);
        // Three surveillances: one with an alert-management row, one without, and one marked
        // inactive that also has alert management, so each query's filters can be told apart.
        inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, idprofilqos) VALUES ('Sans', ?, ?)", analyse, profil);
        inserer("INSERT INTO vtp.surveillancesip (libelle, idanalysesip, actif, idgestionalertesip) VALUES ('Inactive', ?, false, ?)", analyse, gestion);

        List<Surveillancesip> actives = surveillancesipService.getSurveillancesipActiveAvecJointures();
        // Only active rows come back, in insertion order. The trunk, parameter, protocol, QoS
        // threshold and alert-management joins must all be loaded.
        assertEquals(List.of("Avec", "Sans"), actives.stream().map(Surveillancesip::getLibelle).collect(Collectors.toList()));
        Surveillancesip s = actives.get(0);
        Trancheipsip tranche = s.getAnalysesip().getEntitesip1().getTrancheipsip().iterator().next();
        assertEquals("010.000.000.099", tranche.getFin());
        assertEquals("Siege", s.getAnalysesip().getTrunk().getLibelle());
        assertNull(s.getAnalysesip().getEntitesip2());
        assertEquals(5060, s.getAnalysesip().getParsip().getProtocolesip().getLocalport());
        assertEquals(3.5, s.getProfilqos().getSeuilsParSurveillancessipSeuil(2).getMosSeuil());
        assertEquals(15, s.getGestionalertesip().getPas());

        List<Surveillancesip> avecGestion = surveillancesipService.getSurveillancesipActiveAvecGestionalerte();
        // The second query also drops active surveillances that have no alert-management row.
        assertEquals(List.of("Avec"), avecGestion.stream().map(Surveillancesip::getLibelle).collect(Collectors.toList()));
    }

    @Test
    void alertesDeLaFenetreTrieesSurLaColonneDemandee() {
        int analyse = inserer("INSERT INTO vtp.analysesip (sourceacq) VALUES (1)");
        Surveillancesip surveillance = new Surveillancesip();
        surveillance.setCompteur(inserer("INSERT INTO vtp.surveillancesip (idanalysesip) VALUES (?)", analyse));
        Surveillancesip autre = new Surveillancesip();
        autre.setCompteur(inserer("INSERT INTO vtp.surveillancesip (idanalysesip) VALUES (?)", analyse));
        // Only offsets from t0 matter here, so the local time zone used by valueOf does not affect
        // the result.
        long t0 = Timestamp.valueOf("2024-03-04 10:00:00").getTime();
        // Station name and offset in seconds from t0. With a 300-second window, offsets 0 and 300
        // sit on its two bounds and 301 falls just outside.
        String[][] alertes = {{"a", "0"}, {"b", "300"}, {"c", "120"}, {"hors", "301"}};
        for (String[] a : alertes) {
            Alertesip alerte = new Alertesip();
            alerte.setPoste(a[0]);
            alerte.setDate1(new Timestamp(t0 + Long.parseLong(a[1]) * 1000));
            alerte.setSurveillancesip(surveillance);
            alertesipService.saveAlertesip(alerte);
        }
        Alertesip autreSurveillance = new Alertesip();
        autreSurveillance.setPoste("autre");
        autreSurveillance.setDate1(new Timestamp(t0 + 60000));
        autreSurveillance.setSurveillancesip(autre);
        alertesipService.saveAlertesip(autreSurveillance);

        Timestamp deb = new Timestamp(t0);
        Timestamp fin = new Timestamp(t0 + 300000);
        // Both bounds must be inclusive: a(0), c(120) and b(300) come back in ascending order,
        // while "hors" at 301 seconds and the alert on the other surveillance are left out.
        assertEquals(List.of("a", "c", "b"), postes(alertesipService.getAlertesipParSurveillancesipIdEtDateEtTrie(surveillance.getCompteur(), deb, fin, "date1", false)));
        assertEquals(List.of("b", "c", "a"), postes(alertesipService.getAlertesipParSurveillancesipIdEtDateEtTrie(surveillance.getCompteur(), deb, fin, "date1", true)));
        // A sort value that is not a plain column name must be refused with
        // IllegalArgumentException rather than used in the query.
        assertThrows(IllegalArgumentException.class,
                () -> alertesipService.getAlertesipParSurveillancesipIdEtDateEtTrie(surveillance.getCompteur(), deb, fin, "date1; DROP TABLE vtp.alertesip", false));
    }

    private static List<String> postes(List<Alertesip> alertes) {
        return alertes.stream().map(Alertesip::getPoste).collect(Collectors.toList());
    }

    @Test
    void mainSArreteALaPremiereVerificationSurLesLignesLivrees() throws Exception {
        // Clears any instance left by an earlier run so the null check below reflects only this
        // call.
        AppSip.instance = null;
        // Runs the entry point on a fresh empty temporary directory.
        AppSip.main(new String[] {Files.createTempDirectory("sip").toString()});

        // Exactly one journal row with this code and error type 3 must be written before main
        // gives up.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM vtp.journal WHERE information = 'LOG_2048' AND errtype = 3", Integer.class));
        assertNull(AppSip.instance);
        // A refused connection on loopback port 18301 shows that nothing was left listening there.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18301).close());
        IGeneralService generalService = (IGeneralService) SpringContextManager.getBean("generalService");
        // The licence and token checks must both still report false after the aborted start.
        assertFalse(generalService.verifieLicence());
        assertFalse(generalService.verifieJeton());
    }
}
