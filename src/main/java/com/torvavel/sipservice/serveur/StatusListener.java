/*
 * Replies to a "status" message with one word ended by '\r', using the same words as the commands:
 * "kill", "stop" or "start".
 */
package com.torvavel.sipservice.serveur;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;

import java.io.PrintWriter;

public class StatusListener implements IMessageListener {

    @Override
    public void receivingMessage(MessageEvent event) {

        if (event.getMessage() != null && event.getMessage().startsWith("status")) {

            // Liveness is checked first: a dead app reports "kill" whatever its status, a live one
            // "stop" only for Status.STOP and "start" for any other status.
            if (AppSip.instance.isAlive()) {
                if (AppSip.instance.getStatus() == AppSip.Status.STOP) {
                    PrintWriter writer = new PrintWriter(event.getSource().getOut());
                    writer.write("stop\r");
                    writer.flush();
                } else {
                    PrintWriter writer = new PrintWriter(event.getSource().getOut());
                    writer.write("start\r");
                    writer.flush();
                }
            } else {
                PrintWriter writer = new PrintWriter(event.getSource().getOut());
                writer.write("kill\r");
                writer.flush();
            }
        }

    }

}
