package com.torvavel.vtp.metier.stats.service.impl;

import com.torvavel.vtp.metier.stats.service.IProfilqosService;

/**
 * Les profils QoS sont lus avec les surveillances par SurveillancesipServiceImpl ; ce service n'a
 * pas d'autre usage ici.
 */
public class ProfilqosServiceImpl implements IProfilqosService {
}
