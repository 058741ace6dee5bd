package com.torvavel.vtp.metier.service;

/**
 * Etat de la base de donnees.
 */
public interface IMoulinetteService {

    /**
     * Vrai quand la version de la base est celle qu'attend le code.
     */
    boolean isBasesAjour();
}
