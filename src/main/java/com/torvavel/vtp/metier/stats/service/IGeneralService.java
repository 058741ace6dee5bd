package com.torvavel.vtp.metier.stats.service;

import com.torvavel.vtp.metier.stats.General;

/**
 * Parametres generaux et controle de la licence.
 */
public interface IGeneralService {

    General getFisrtGeneral();

    /**
     * Vrai quand la licence enregistree est celle que LicenceUtil calcule pour cette machine.
     */
    boolean verifieLicence();

    /**
     * Vrai quand le jeton enregistre est celui que LicenceUtil construit pour cette machine.
     */
    boolean verifieJeton();
}
