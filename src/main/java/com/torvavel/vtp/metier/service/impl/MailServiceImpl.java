/*
 * Reads the mail parameters from vtp.paremail.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Paremail;
import com.torvavel.vtp.metier.service.IMailService;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MailServiceImpl extends JdbcDaoSupport implements IMailService {

    @Override
    public Paremail getParemail() {
        // Takes the row with the lowest compteur; singleResult turns an empty table into null.
        return DataAccessUtils.singleResult(getJdbcTemplate().query("SELECT * FROM vtp.paremail ORDER BY compteur LIMIT 1",
                new BeanPropertyRowMapper<Paremail>(Paremail.class)));
    }
}
