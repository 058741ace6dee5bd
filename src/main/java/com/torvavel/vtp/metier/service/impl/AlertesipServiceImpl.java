/*
 * Writes and reads SIP QoS alerts in vtp.alertesip through JdbcTemplate; reads map columns to
 * Alertesip properties by name.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Alertesip;
import com.torvavel.vtp.metier.service.IAlertesipService;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class AlertesipServiceImpl extends JdbcDaoSupport implements IAlertesipService {

    /**
     * Only these names are accepted for sorting. The column is concatenated into ORDER BY, where a
     * bind parameter cannot stand, so any other value is refused with IllegalArgumentException
     * before a query runs.
     */
    private static final List<String> COLONNES = Arrays.asList("compteur", "idticketsip", "poste", "date1", "mos", "transit", "perte", "gigue", "signal");

    @Override
    public void saveAlertesip(Alertesip a) {
        // idsurveillancesip comes from the alert's surveillance compteur, so that surveillance
        // must be set.
        getJdbcTemplate().update("INSERT INTO vtp.alertesip (idsurveillancesip, idticketsip, poste, date1, mos, transit, perte, gigue, signal)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", a.getSurveillancesip().getCompteur(), a.getIdticketsip(), a.getPoste(),
                a.getDate1(), a.getMos(), a.getTransit(), a.getPerte(), a.getGigue(), a.getSignal());
    }

    /**
     * La colonne de tri doit etre une colonne de vtp.alertesip.
     */
    @Override
    public List<Alertesip> getAlertesipParSurveillancesipIdEtDateEtTrie(int idsurveillancesip, Date deb, Date fin, String tri, boolean decroissant) {
        if (!COLONNES.contains(tri)) {
            throw new IllegalArgumentException("Colonne de tri inconnue : " + tri);
        }
        // Dates become Timestamps so the time of day is kept, and BETWEEN includes both bounds.
        return getJdbcTemplate().query("SELECT * FROM vtp.alertesip WHERE idsurveillancesip = ? AND date1 BETWEEN ? AND ? ORDER BY "
                + tri + (decroissant ? " DESC" : " ASC"), new BeanPropertyRowMapper<Alertesip>(Alertesip.class),
                idsurveillancesip, new Timestamp(deb.getTime()), new Timestamp(fin.getTime()));
    }
}
