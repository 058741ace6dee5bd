package com.torvavel.vtp.metier.stats.service;

import com.torvavel.vtp.metier.stats.Emailprofil;

/**
 * Profils e-mail.
 */
public interface IEmailprofilService {

    /**
     * null quand le profil n'existe pas.
     */
    Emailprofil getEmailprofilParId(Integer compteur);
}
