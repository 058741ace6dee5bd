/*
 * Loads the ticket filters of one SIP parameter set from vtp.filtreticketsip, mapping columns to
 * properties by name.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Filtreticketsip;
import com.torvavel.vtp.metier.service.IFiltreticketsipService;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class FiltreticketsipServiceImpl extends JdbcDaoSupport implements IFiltreticketsipService {

    @Override
    public List<Filtreticketsip> getFiltreticketsipParParsip(int parsip) {
        // Results are ordered by compteur; an unknown parsip gives an empty list.
        return getJdbcTemplate().query("SELECT * FROM vtp.filtreticketsip WHERE idparsip = ? ORDER BY compteur",
                new BeanPropertyRowMapper<Filtreticketsip>(Filtreticketsip.class), parsip);
    }
}
