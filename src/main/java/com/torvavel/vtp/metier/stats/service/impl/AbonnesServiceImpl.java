package com.torvavel.vtp.metier.stats.service.impl;

import com.torvavel.vtp.metier.stats.service.IAbonnesService;

/**
 * Les abonnes sont crees et lus par TicketsipServiceImpl ; ce service n'a pas d'autre usage ici.
 */
public class AbonnesServiceImpl implements IAbonnesService {
}
