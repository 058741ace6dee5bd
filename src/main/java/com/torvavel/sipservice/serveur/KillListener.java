/*
 * Calls AppSip.instance.killApp() for any message starting with "kill"; every other message,
 * including null, is ignored.
 */
package com.torvavel.sipservice.serveur;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;

public class KillListener implements IMessageListener {

    @Override
    public void receivingMessage(MessageEvent event) {
        if (event.getMessage() != null) {
            if (event.getMessage().startsWith("kill")) {
                AppSip.instance.killApp();
            }
        }
    }
}
