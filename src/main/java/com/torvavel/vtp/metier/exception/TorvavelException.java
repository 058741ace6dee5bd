package com.torvavel.vtp.metier.exception;

/**
 * Erreur metier : son message est un texte de journal (une cle et ses parametres) ou un texte en
 * clair.
 */
public class TorvavelException extends Exception {
    private static final long serialVersionUID = 1L;

    public TorvavelException(String message) {
        super(message);
    }
}
