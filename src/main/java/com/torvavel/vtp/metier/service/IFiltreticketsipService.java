/*
 * Reads the ticket filters that belong to one SIP parameter set.
 */
package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Filtreticketsip;

import java.util.List;

/**
 * Filtres des tickets SIP.
 */
public interface IFiltreticketsipService {

    List<Filtreticketsip> getFiltreticketsipParParsip(int parsip);
}
