/*
 * Runs a caller-supplied SQL statement as is through JdbcTemplate, with no parameters or results.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.service.IJdbcService;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class JdbcServiceImpl extends JdbcDaoSupport implements IJdbcService {

    @Override
    public void execute(String sql) {
        getJdbcTemplate().execute(sql);
    }
}
