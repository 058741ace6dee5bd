package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.rtpxr.exception;

import com.torvavel.vtp.metier.exception.TorvavelException;

/**
 * Carries only the caller's message; it adds no fields or behaviour to TorvavelException.
 */
public class NoneReceivedPacket extends TorvavelException {

	public NoneReceivedPacket(String message) {
		super(message);
	}

}
