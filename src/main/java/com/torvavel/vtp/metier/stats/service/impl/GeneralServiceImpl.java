/*
 * Reads the general parameters row and checks its licence and jeton against what LicenceUtil
 * derives from that same row. Each check rereads the table.
 */
package com.torvavel.vtp.metier.stats.service.impl;

import com.torvavel.vtp.metier.util.LicenceUtil;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.stats.General;
import com.torvavel.vtp.metier.stats.service.IGeneralService;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class GeneralServiceImpl extends JdbcDaoSupport implements IGeneralService {

    @Override
    public General getFisrtGeneral() {
        // ORDER BY compteur LIMIT 1 takes the lowest compteur when there are several rows, so
        // singleResult never sees two. An empty table gives null.
        return DataAccessUtils.singleResult(getJdbcTemplate().query(
                "SELECT * FROM vtp_stats.general ORDER BY compteur LIMIT 1", new BeanPropertyRowMapper<General>(General.class)));
    }

    /**
     * La licence enregistree doit etre le code que LicenceUtil calcule pour cette machine.
     */
    @Override
    public boolean verifieLicence() {
        General general = getFisrtGeneral();
        // Checked before LicenceUtil is called, so a missing row or licence gives false instead of
        // a comparison with a computed code.
        if (general == null || general.getLicence() == null) {
            return false;
        }
        try {
            return general.getLicence().equals(LicenceUtil.getCode(general));
        } catch (TorvavelException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Le jeton enregistre doit etre celui que LicenceUtil construit pour cette machine.
     */
    @Override
    public boolean verifieJeton() {
        General general = getFisrtGeneral();
        return general != null && general.getJeton() != null && general.getJeton().equals(LicenceUtil.construireJeton(general));
    }
}
