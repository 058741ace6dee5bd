/*
 * Ends the application through AppSip.instance.killApp when a client message starts with "kill";
 * null messages are ignored.
 */
package com.torvavel.sipservice.commande;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;

public class KillListener implements IMessageListener {

	public void receivingMessage(MessageEvent m) {
		if (m.getMessage() == null)
			return;
		if (m.getMessage().startsWith("kill"))
		{
                    AppSip.instance.killApp();
		}
	}
}
