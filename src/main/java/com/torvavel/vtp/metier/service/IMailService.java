package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Paremail;

/**
 * Parametres d'envoi des e-mails.
 */
public interface IMailService {

    /**
     * null quand ils ne sont pas renseignes.
     */
    Paremail getParemail();
}
