/*
 * Reads acquisition sources from vtp.sourceacq, whose key column is also named sourceacq.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Sourceacq;
import com.torvavel.vtp.metier.service.ISourceacqService;

import java.util.List;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class SourceacqServiceImpl extends JdbcDaoSupport implements ISourceacqService {

    /**
     * Built once and shared by both queries.
     */
    private final BeanPropertyRowMapper<Sourceacq> mapper = new BeanPropertyRowMapper<Sourceacq>(Sourceacq.class);

    @Override
    public List<Sourceacq> getSourceacq() {
        // Returns all sources ordered by their key; an empty table gives an empty list.
        return getJdbcTemplate().query("SELECT * FROM vtp.sourceacq ORDER BY sourceacq", mapper);
    }

    @Override
    public Sourceacq getSourceacqParId(int sourceacq) {
        // singleResult gives null when the id is unknown.
        return DataAccessUtils.singleResult(getJdbcTemplate().query("SELECT * FROM vtp.sourceacq WHERE sourceacq = ?", mapper, sourceacq));
    }
}
