/*
 * Reads the general parameters from vtp.pargen, always as the full PargenComplet type.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Pargen;
import com.torvavel.vtp.metier.PargenComplet;
import com.torvavel.vtp.metier.service.IPargenService;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PargenServiceImpl extends JdbcDaoSupport implements IPargenService {

    @Override
    public Pargen getFirstPargen() {
        // Returns the PargenComplet itself, so both methods run the same query and both return
        // null when the table is empty.
        return getFirstPargenComplet();
    }

    @Override
    public PargenComplet getFirstPargenComplet() {
        // When several rows exist, the lowest compteur is used.
        return DataAccessUtils.singleResult(getJdbcTemplate().query("SELECT * FROM vtp.pargen ORDER BY compteur LIMIT 1",
                new BeanPropertyRowMapper<PargenComplet>(PargenComplet.class)));
    }
}
