package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Alertesip;

import java.util.Date;
import java.util.List;

/**
 * Alertes QoS SIP.
 */
public interface IAlertesipService {

    void saveAlertesip(Alertesip alertesip);

    /**
     * Les alertes de la surveillance dont la date est entre deb et fin inclus, triees sur la colonne tri.
     */
    List<Alertesip> getAlertesipParSurveillancesipIdEtDateEtTrie(int idsurveillancesip, Date deb, Date fin, String tri, boolean decroissant);
}
