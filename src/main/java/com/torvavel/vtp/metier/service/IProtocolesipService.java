/*
 * Saves the collection progress state of a protocol.
 */
package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Protocolesip;

/**
 * Protocoles de telecollecte.
 */
public interface IProtocolesipService {

    void mergeProtocolesip(Protocolesip protocolesip);
}
