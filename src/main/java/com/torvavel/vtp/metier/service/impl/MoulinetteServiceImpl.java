/*
 * Checks the database version against the one this code expects.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.service.IMoulinetteService;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MoulinetteServiceImpl extends JdbcDaoSupport implements IMoulinetteService {

    /**
     * Version de la base qu'attend ce code.
     */
    public static final String VERSION_BASE = "4.80E01";

    @Override
    public boolean isBasesAjour() {
        // True when any row of vtp.version equals VERSION_BASE exactly; an empty table gives
        // false.
        return getJdbcTemplate().queryForList("SELECT version FROM vtp.version", String.class).contains(VERSION_BASE);
    }
}
