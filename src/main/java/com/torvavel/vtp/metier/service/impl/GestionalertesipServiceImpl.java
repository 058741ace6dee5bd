/*
 * Updates an existing vtp.gestionalertesip row from a Gestionalertesip.
 */
package com.torvavel.vtp.metier.service.impl;

import com.torvavel.vtp.metier.Gestionalertesip;
import com.torvavel.vtp.metier.service.IGestionalertesipService;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class GestionalertesipServiceImpl extends JdbcDaoSupport implements IGestionalertesipService {

    @Override
    public void mergeGestionalertesip(Gestionalertesip g) {
        // Only the row whose compteur matches changes. With no match, nothing is written and no
        // error is raised, since the update count is ignored.
        getJdbcTemplate().update("UPDATE vtp.gestionalertesip SET pas = ?, nbalerte = ?, p1 = ?, date1 = ?, idemailprofil = ? WHERE compteur = ?",
                g.getPas(), g.getNbalerte(), g.getP1(), g.getDate1(), g.getIdemailprofil(), g.getCompteur());
    }
}
