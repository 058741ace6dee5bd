/*
 * When a client connects, it attaches one new instance of each command listener to that client.
 * Each shown listener filters messages by its own prefix.
 */
package com.torvavel.sipservice.serveur;

import com.torvavel.serveur.Client;
import com.torvavel.serveur.INewClientListener;

public class NewClientListener implements INewClientListener {

    @Override
    public void delClientConnection(Client client) {
    }

    @Override
    public void newClientConnection(Client client) {
        // Each connection gets its own listener objects, so clients share no listener state beyond
        // statics.
        client.addListener(new StopListener());
        client.addListener(new StatusListener());
        client.addListener(new StartListener());
        client.addListener(new InfoThreadListener());
        client.addListener(new KillListener());
    }
}
