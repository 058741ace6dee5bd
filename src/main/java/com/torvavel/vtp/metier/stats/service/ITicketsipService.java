package com.torvavel.vtp.metier.stats.service;

import com.torvavel.vtp.metier.stats.Abonnes;
import com.torvavel.vtp.metier.stats.Ticketsip;

/**
 * Tickets SIP.
 */
public interface ITicketsipService {

    long getNombreTicketEnBase();

    /**
     * Enregistre le ticket pour l'abonne de son poste (cree au besoin), apres suppression du plus ancien ticket quand fifo est vrai ; null quand le ticket n'a pas pu etre enregistre.
     */
    Abonnes saveTicketsip(Ticketsip ticketsip, int sourceacq, boolean fifo);
}
