package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Parsip;

import java.util.List;

/**
 * Parametrages SIP, avec leur source d'acquisition et leur protocole.
 */
public interface IParsipService {

    /**
     * null quand le parametrage n'existe pas.
     */
    Parsip getParsipParId(int compteur);

    List<Parsip> getParsipParSourceacqId(int sourceacq);
}
