/*
 * Builds SIP parameter sets by hand from vtp.parsip rows. Each one gets its acquisition source,
 * through the injected source service, and its protocol row. Both lookups share getParsips, which
 * issues one source lookup and one protocol query per row.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Parsip;
import com.torvavel.vtp.metier.Protocolesip;
import com.torvavel.vtp.metier.service.IParsipService;
import com.torvavel.vtp.metier.service.ISourceacqService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Chaque Parsip est rendu avec sa source d'acquisition et son protocole.
 */
public class ParsipServiceImpl extends JdbcDaoSupport implements IParsipService {

    /**
     * Must be injected before any lookup, because getParsips calls it for every row.
     */
    private ISourceacqService sourceacqService;

    public void setSourceacqService(ISourceacqService sourceacqService) {
        this.sourceacqService = sourceacqService;
    }

    @Override
    public Parsip getParsipParId(int compteur) {
        return DataAccessUtils.singleResult(getParsips("SELECT * FROM vtp.parsip WHERE compteur = ?", compteur));
    }

    @Override
    public List<Parsip> getParsipParSourceacqId(int sourceacq) {
        return getParsips("SELECT * FROM vtp.parsip WHERE idsourceacq = ? ORDER BY compteur", sourceacq);
    }

    private List<Parsip> getParsips(String sql, int id) {
        List<Parsip> parsips = new ArrayList<Parsip>();
        // Raw column maps are read here, so the casts need the id columns to come back as Integer.
        // idsourceacq is also unboxed to int, so a null value there fails.
        for (Map<String, Object> ligne : getJdbcTemplate().queryForList(sql, id)) {
            Parsip parsip = new Parsip();
            parsip.setCompteur((Integer) ligne.get("compteur"));
            parsip.setLibelle((String) ligne.get("libelle"));
            parsip.setSourceacq(sourceacqService.getSourceacqParId((Integer) ligne.get("idsourceacq")));
            // queryForObject expects exactly one protocol row; a missing row raises an exception
            // instead of leaving the protocol null.
            parsip.setProtocolesip(getJdbcTemplate().queryForObject("SELECT * FROM vtp.protocolesip WHERE compteur = ?",
                    new BeanPropertyRowMapper<Protocolesip>(Protocolesip.class), ligne.get("idprotocolesip")));
            parsips.add(parsip);
        }
        return parsips;
    }
}
