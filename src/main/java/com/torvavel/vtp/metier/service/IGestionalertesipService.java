/*
 * Writes back the settings of an existing SIP alert management.
 */
package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Gestionalertesip;

/**
 * Gestions des alertes SIP.
 */
public interface IGestionalertesipService {

    void mergeGestionalertesip(Gestionalertesip gestionalertesip);
}
