/*
 * Reads emailprofil rows through the JdbcTemplate that JdbcDaoSupport holds, mapping columns onto
 * Emailprofil properties by name.
 */
package com.torvavel.vtp.metier.stats.service.impl;

import com.torvavel.vtp.metier.stats.Emailprofil;
import com.torvavel.vtp.metier.stats.service.IEmailprofilService;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class EmailprofilServiceImpl extends JdbcDaoSupport implements IEmailprofilService {

    @Override
    public Emailprofil getEmailprofilParId(Integer compteur) {
        // singleResult returns null when no row matches and throws
        // IncorrectResultSizeDataAccessException when more than one does.
        return DataAccessUtils.singleResult(getJdbcTemplate().query("SELECT * FROM vtp_stats.emailprofil WHERE compteur = ?",
                new BeanPropertyRowMapper<Emailprofil>(Emailprofil.class), compteur));
    }
}
