package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Surveillancesip;

import java.util.List;

/**
 * Surveillances SIP actives, avec les objets que la collecte et les alertes parcourent.
 */
public interface ISurveillancesipService {

    /**
     * Toutes les surveillances actives : analyse (entites, tranches IP, parametrage), profil QoS et seuils, gestion des alertes.
     */
    List<Surveillancesip> getSurveillancesipActiveAvecJointures();

    /**
     * Les surveillances actives qui ont une gestion des alertes.
     */
    List<Surveillancesip> getSurveillancesipActiveAvecGestionalerte();
}
