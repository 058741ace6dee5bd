/*
 * Checks that TrameSip turns a PUBLISH frame built by BaseDeTest.trame into a Ticketsip. It also
 * checks that frames without LocalMetrics or with unreadable dates are refused, that a missing
 * PUBLISH line or final CRLF is tolerated, and that filters drop matching tickets.
 */
package com.torvavel.sipservice.trame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.torvavel.BaseDeTest;
import com.torvavel.vtp.metier.Filtreticketsip;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.stats.Ticketsip;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TrameSipTest extends BaseDeTest {

    private static final String TRAME = trame("3124", "00123456789", 27404, "2012-06-21T13:59:53Z", "2012-06-21T14:03:08Z", "4.2");

    @Test
    void trameDevientTicket() throws Exception {
        Ticketsip t = new TrameSip(TRAME, "", false, null).getTicketSip();

        assertEquals("3124", t.getPostesip());
        assertEquals("00123456789", t.getNcomp());
        // 195 s from 13:59:53 to 14:03:08.
        assertEquals(195, t.getConversation());
        assertEquals(4.2, t.getMoslq());
        assertEquals(0, t.getRtd());
        assertEquals(55, t.getEsd());
        assertEquals(300, t.getJbx());
        assertEquals(-21.0, t.getSl());
        assertEquals("010.000.000.151", t.getLocaladdr());
        assertEquals("010.000.000.006", t.getRemoteaddr());
        assertEquals("G.711 aLaw", t.getPd());
        assertEquals(0, t.getFlux());
    }

    @Test
    void trameSansLocalMetricsOuAuxDatesIllisiblesRefusee() {
        assertThrows(TorvavelException.class, () -> new TrameSip(TRAME.replace("LocalMetrics:", "Metriques:"), "", false, null));
        // A bad date passes the constructor and fails only in getTicketSip.
        assertThrows(TorvavelException.class, () -> new TrameSip(TRAME.replace("2012-06-21T13:59:53Z", "hier"), "", false, null).getTicketSip());
    }

    @Test
    void trameSansLignePublishOuSansDernierSautDeLigneLue() throws Exception {
        // Removes everything up to and including the first CRLF, which is the PUBLISH line.
        String sansPublish = TRAME.substring(TRAME.indexOf("\r\n") + 2);
        assertEquals("3124", new TrameSip(sansPublish, "", false, null).getTicketSip().getPostesip());

        String sansDernierSaut = TRAME.substring(0, TRAME.length() - 2);
        // A preemptive timeout, so a read loop that never ends fails after 5 s rather than hanging
        // the suite.
        Ticketsip t = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new TrameSip(sansDernierSaut, "", false, null).getTicketSip());
        assertEquals(4.2, t.getMoscq());
    }

    @Test
    void ticketEcarteQuandToutesLesValeursDuFiltreSontEgales() throws Exception {
        Filtreticketsip posteEtMos = new Filtreticketsip();
        posteEtMos.setPoste("3124");
        // "4.20" must still equal the frame's 4.2, so MOS values compare as numbers, not text.
        posteEtMos.setMoslq("4.20");
        Filtreticketsip autrePoste = new Filtreticketsip();
        autrePoste.setPoste("3125");
        autrePoste.setMoslq("4.2");

        // Dropped because posteEtMos matches in full, although autrePoste does not; autrePoste
        // alone differs by poste and keeps the ticket.
        assertNull(new TrameSip(TRAME, "", false, Arrays.asList(autrePoste, posteEtMos)).getTicketSip());
        assertEquals("3124", new TrameSip(TRAME, "", false, Arrays.asList(autrePoste)).getTicketSip().getPostesip());
    }
}
