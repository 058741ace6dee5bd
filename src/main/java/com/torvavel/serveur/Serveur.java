package com.torvavel.serveur;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serveur socket du port de controle : chaque connexion acceptee devient un Client, qui lit ses
 * messages sur son propre thread.
 */
public class Serveur {

    private int port;
    private List<INewClientListener> listeners = new ArrayList<INewClientListener>();
    private int nbClients = 0;

    public Serveur(int port) {
        this.port = port;
    }

    public void addListener(INewClientListener listener) {
        listeners.add(listener);
    }

    /**
     * Boucle d'acceptation sur le thread appelant ; une erreur du socket serveur la termine.
     */
    public void lancerServeur(String nom, String rep) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port);
        System.out.println("Serveur " + nom + " (" + rep + ") a l'ecoute sur le port " + port);
        for (;;) {
            new Client(serverSocket.accept(), this);
        }
    }

    /**
     * Numerote le client et previent chaque listener.
     */
    public synchronized int addClient(Client client) {
        nbClients++;
        for (INewClientListener listener : listeners) {
            listener.newClientConnection(client);
        }
        return nbClients;
    }

    public synchronized void delClient(Client client) {
        for (INewClientListener listener : listeners) {
            listener.delClientConnection(client);
        }
    }
}
