/*
 * Loads active SIP monitorings and assembles the object graph under each one with separate
 * queries. getSurveillances maps the monitoring rows and keeps their foreign keys aside. For each
 * monitoring it then loads the analysis with its entities, trunk and parameter set, the QoS
 * profile with its thresholds, and the alert management when a key exists.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Analysesip;
import com.torvavel.vtp.metier.Entitesip;
import com.torvavel.vtp.metier.Gestionalertesip;
import com.torvavel.vtp.metier.ProfilqosSeuil;
import com.torvavel.vtp.metier.Surveillancesip;
import com.torvavel.vtp.metier.Trancheipsip;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.service.ISurveillancesipService;
import com.torvavel.vtp.metier.stats.Profilqos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Les surveillances sont rendues avec tout ce que la collecte et les alertes parcourent : l'analyse
 * (entites SIP et leurs tranches IP, trunk, parametrage SIP), le profil QoS et ses seuils, la
 * gestion des alertes.
 */
public class SurveillancesipServiceImpl extends JdbcDaoSupport implements ISurveillancesipService {

    /**
     * Must be injected before use; it is called for every analysis that has an idparsip.
     */
    private IParsipService parsipService;

    public void setParsipService(IParsipService parsipService) {
        this.parsipService = parsipService;
    }

    @Override
    public List<Surveillancesip> getSurveillancesipActiveAvecJointures() {
        return getSurveillances("SELECT * FROM vtp.surveillancesip WHERE actif ORDER BY compteur");
    }

    @Override
    public List<Surveillancesip> getSurveillancesipActiveAvecGestionalerte() {
        // Same loading as the full list, restricted to rows with an alert management, so
        // gestionalertesip is set on every result.
        return getSurveillances("SELECT * FROM vtp.surveillancesip WHERE actif AND idgestionalertesip IS NOT NULL ORDER BY compteur");
    }

    private List<Surveillancesip> getSurveillances(String sql) {
        BeanPropertyRowMapper<Surveillancesip> mapper = new BeanPropertyRowMapper<Surveillancesip>(Surveillancesip.class);
        // Foreign keys of each row are kept in a parallel list because the bean mapper has no
        // property for them. Index i matches surveillance i because the row callback runs once per
        // row, in order, and adds to both lists.
        List<Object[]> cles = new ArrayList<Object[]>();
        List<Surveillancesip> surveillances = getJdbcTemplate().query(sql, (rs, i) -> {
            cles.add(new Object[] {rs.getObject("idanalysesip"), rs.getObject("idgestionalertesip")});
            return mapper.mapRow(rs, i);
        });
        for (int i = 0; i < surveillances.size(); i++) {
            Surveillancesip surveillance = surveillances.get(i);
            surveillance.setAnalysesip(getAnalysesip(cles.get(i)[0]));
            // A missing profile leaves profilqos null rather than failing.
            surveillance.setProfilqos(getProfilqos(surveillance.getIdprofilqos()));
            if (cles.get(i)[1] != null) {
                // queryForObject needs the alert management row to exist; a dangling key raises an
                // exception and aborts the whole list.
                surveillance.setGestionalertesip(getJdbcTemplate().queryForObject("SELECT * FROM vtp.gestionalertesip WHERE compteur = ?",
                        new BeanPropertyRowMapper<Gestionalertesip>(Gestionalertesip.class), cles.get(i)[1]));
            }
        }
        return surveillances;
    }

    private Analysesip getAnalysesip(Object compteur) {
        BeanPropertyRowMapper<Analysesip> mapper = new BeanPropertyRowMapper<Analysesip>(Analysesip.class);
        // A lambda may only capture effectively final locals, so the four keys are written into
        // this array during mapping and read after the query.
        Object[] cles = new Object[4];
        // The analysis must exist; queryForObject raises an exception when no row matches.
        Analysesip analysesip = getJdbcTemplate().queryForObject("SELECT * FROM vtp.analysesip WHERE compteur = ?", (rs, i) -> {
            cles[0] = rs.getObject("identitesip1");
            cles[1] = rs.getObject("identitesip2");
            cles[2] = rs.getObject("idtrunk");
            cles[3] = rs.getObject("idparsip");
            return mapper.mapRow(rs, i);
        }, compteur);
        analysesip.setEntitesip1(getEntitesip(cles[0]));
        analysesip.setEntitesip2(getEntitesip(cles[1]));
        analysesip.setTrunk(getEntitesip(cles[2]));
        if (cles[3] != null) {
            analysesip.setParsip(parsipService.getParsipParId((Integer) cles[3]));
        }
        return analysesip;
    }

    private Entitesip getEntitesip(Object compteur) {
        // A null key gives null without any query.
        if (compteur == null) {
            return null;
        }
        Entitesip entitesip = getJdbcTemplate().queryForObject("SELECT * FROM vtp.entitesip WHERE compteur = ?",
                new BeanPropertyRowMapper<Entitesip>(Entitesip.class), compteur);
        // Each entity costs two queries, one for itself and one for its IP ranges. For example, a
        // monitoring with two entities, a trunk, a parameter set, a profile and an alert
        // management runs 13 queries: 1 for the analysis, 6 for the entities, 3 for the parameter
        // set with its source and protocol, 2 for the profile and 1 for the alert management.
        entitesip.setTrancheipsip(new HashSet<Trancheipsip>(getJdbcTemplate().query("SELECT * FROM vtp.trancheipsip WHERE identitesip = ?",
                new BeanPropertyRowMapper<Trancheipsip>(Trancheipsip.class), compteur)));
        return entitesip;
    }

    private Profilqos getProfilqos(int compteur) {
        Profilqos profilqos = DataAccessUtils.singleResult(getJdbcTemplate().query("SELECT * FROM vtp_stats.profilqos WHERE compteur = ?",
                new BeanPropertyRowMapper<Profilqos>(Profilqos.class), compteur));
        if (profilqos != null) {
            // Thresholds are loaded only for a found profile and are sorted by seuil.
            profilqos.setSeuils(getJdbcTemplate().query("SELECT * FROM vtp_stats.profilqosseuil WHERE idprofilqos = ? ORDER BY seuil",
                    new BeanPropertyRowMapper<ProfilqosSeuil>(ProfilqosSeuil.class), compteur));
        }
        return profilqos;
    }
}
