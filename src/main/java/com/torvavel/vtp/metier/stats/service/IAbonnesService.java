package com.torvavel.vtp.metier.stats.service;

/**
 * Abonnes.
 */
public interface IAbonnesService {
}
