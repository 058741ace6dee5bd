package com.torvavel.serveur;

/**
 * Prevenu par le serveur socket de l'arrivee et du depart de chaque client.
 */
public interface INewClientListener {

    void newClientConnection(Client client);

    void delClientConnection(Client client);
}
