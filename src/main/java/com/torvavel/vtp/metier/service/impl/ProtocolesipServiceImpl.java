/*
 * Saves the collection progress of a protocol back into vtp.protocolesip.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Protocolesip;
import com.torvavel.vtp.metier.service.IProtocolesipService;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ProtocolesipServiceImpl extends JdbcDaoSupport implements IProtocolesipService {

    /**
     * Enregistre l'etat de la telecollecte : dernier CSeq et dernier(s) fichier(s) traite(s).
     */
    @Override
    public void mergeProtocolesip(Protocolesip p) {
        // Only the four progress columns are written, on the row matching compteur. Other columns
        // keep their values, and a missing row is skipped silently.
        getJdbcTemplate().update("UPDATE vtp.protocolesip SET lastcseq = ?, dernierfichiers = ?, dernierfichiertraite = ?,"
                + " dernierfichiertraitedate = ? WHERE compteur = ?", p.getLastcseq(), p.getDernierfichiers(),
                p.getDernierfichiertraite(), p.getDernierfichiertraitedate(), p.getCompteur());
    }
}
