package com.torvavel.serveur;

/**
 * Recoit chaque message d'un client du serveur socket.
 */
public interface IMessageListener {

    void receivingMessage(MessageEvent m);
}
