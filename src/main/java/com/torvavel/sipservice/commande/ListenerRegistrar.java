/*
 * Attaches one fresh instance of each of the five command listeners to every new client
 * connection. A disconnection needs no cleanup here.
 */
package com.torvavel.sipservice.commande;

import com.torvavel.serveur.Client;
import com.torvavel.serveur.INewClientListener;

public class ListenerRegistrar implements INewClientListener
{
	public void delClientConnection(Client client)
	{
	}

	public void newClientConnection(Client client)
	{
		client.addListener(new StopListener());
		client.addListener(new StatusListener());
		client.addListener(new StartListener());
		client.addListener(new InfoServiceListener());
		client.addListener(new KillListener());		
	}
}
