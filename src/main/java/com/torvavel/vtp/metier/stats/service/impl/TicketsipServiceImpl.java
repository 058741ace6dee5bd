/*
 * Stores SIP tickets and keeps vtp_stats.abonnes in step with them. Each save finds or creates the
 * abonne for the ticket's poste and source, optionally removes the oldest ticket, then inserts the
 * new one, all in one transaction. setTransactionManager must run before saveTicketsip, since that
 * is where the TransactionTemplate is built.
 */
package com.torvavel.vtp.metier.stats.service.impl;

import com.torvavel.vtp.metier.stats.Abonnes;
import com.torvavel.vtp.metier.stats.Ticketsip;
import com.torvavel.vtp.metier.stats.service.ITicketsipService;
import com.torvavel.vtp.metier.util.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class TicketsipServiceImpl extends JdbcDaoSupport implements ITicketsipService {

    /**
     * compteur is absent from the column list and comes back through RETURNING, which
     * queryForObject reads as an Integer. The argument list in saveTicketsip follows this column
     * order exactly.
     */
    private static final String INSERT = "INSERT INTO vtp_stats.ticketsip (idcle, cseq, postesip, ncomp, ncomplib, date1, heure,"
            + " conversation, flux, es, sourceacqtic, idparsip, moslq, moscq, rtd, esd, sowd, iaj, maj, jba, jbr, jbn, jbm, jbx,"
            + " nlr, jdr, bld, bd, gld, gd, gmin, sl, nl, rerl, localaddr, remoteaddr, pd, rlq, rcq)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            + " RETURNING compteur";

    private TransactionTemplate transactionTemplate;

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @Override
    public long getNombreTicketEnBase() {
        return getJdbcTemplate().queryForObject("SELECT count(*) FROM vtp_stats.ticketsip", Long.class);
    }

    /**
     * Dans une transaction : l'abonne du poste et de la source (cree s'il n'existe pas), le plus
     * ancien ticket supprime quand fifo est vrai, puis le ticket insere avec l'idcle de l'abonne.
     */
    @Override
    public Abonnes saveTicketsip(Ticketsip t, int sourceacq, boolean fifo) {
        try {
            // DataAccessException is unchecked, so the template rolls back the abonne insert, the
            // fifo delete and the ticket insert together. The catch below then turns the failure
            // into null.
            return transactionTemplate.execute(status -> {
                Abonnes abonne = getAbonne(t.getPostesip(), sourceacq);
                // Set on t before the insert, so t keeps the new idcle even when the transaction
                // is rolled back afterwards.
                t.setIdcle(abonne.getIdcle());
                if (fifo) {
                    // Removes the row with the smallest compteur, so a non-empty table keeps its
                    // count after a save. On an empty table nothing is deleted. Running this
                    // before the insert ensures the new ticket is never the one removed.
                    getJdbcTemplate().update("DELETE FROM vtp_stats.ticketsip WHERE compteur = (SELECT min(compteur) FROM vtp_stats.ticketsip)");
                }
                t.setCompteur(getJdbcTemplate().queryForObject(INSERT, Integer.class, t.getIdcle(), t.getCseq(), t.getPostesip(),
                        t.getNcomp(), t.getNcomplib(), t.getDate1(), t.getHeure(), t.getConversation(), t.getFlux(), t.getEs(),
                        t.getSourceacqtic(), t.getIdparsip(), t.getMoslq(), t.getMoscq(), t.getRtd(), t.getEsd(), t.getSowd(),
                        t.getIaj(), t.getMaj(), t.getJba(), t.getJbr(), t.getJbn(), t.getJbm(), t.getJbx(), t.getNlr(), t.getJdr(),
                        t.getBld(), t.getBd(), t.getGld(), t.getGd(), t.getGmin(), t.getSl(), t.getNl(), t.getRerl(),
                        t.getLocaladdr(), t.getRemoteaddr(), t.getPd(), t.getRlq(), t.getRcq()));
                return abonne;
            });
        } catch (DataAccessException e) {
            e.printStackTrace();
            Logger.createJournalErreur(e.getMessage(), "MSG_ID_COLLECTE", e);
            return null;
        }
    }

    private Abonnes getAbonne(String postesip, int sourceacq) {
        // IS NOT DISTINCT FROM lets a null postesip match a stored null, which = never does. ORDER
        // BY idcle LIMIT 1 keeps duplicates from making singleResult throw and picks the lowest
        // idcle.
        Abonnes abonne = DataAccessUtils.singleResult(getJdbcTemplate().query(
                "SELECT * FROM vtp_stats.abonnes WHERE postesip IS NOT DISTINCT FROM ? AND sourceacq = ? ORDER BY idcle LIMIT 1",
                new BeanPropertyRowMapper<Abonnes>(Abonnes.class), postesip, sourceacq));
        if (abonne == null) {
            // The new abonne has no idniv, so its getIdnivParNbNiv returns null.
            abonne = new Abonnes();
            abonne.setPostesip(postesip);
            abonne.setSourceacq(sourceacq);
            abonne.setIdcle(getJdbcTemplate().queryForObject(
                    "INSERT INTO vtp_stats.abonnes (postesip, sourceacq) VALUES (?, ?) RETURNING idcle", Integer.class, postesip, sourceacq));
        }
        return abonne;
    }
}
