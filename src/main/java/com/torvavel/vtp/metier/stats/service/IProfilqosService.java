package com.torvavel.vtp.metier.stats.service;

/**
 * Profils QoS.
 */
public interface IProfilqosService {
}
