/*
 * Answers a message starting with "status" by writing one word and a carriage return back to the
 * sending client. The word reflects whether the application is alive and what its current status
 * is.
 */
package com.torvavel.sipservice.commande;

import com.torvavel.serveur.IMessageListener;
import com.torvavel.serveur.MessageEvent;
import com.torvavel.sipservice.AppSip;

import java.io.PrintWriter;

public class StatusListener implements IMessageListener
{

	public void receivingMessage(MessageEvent m)
	{
        if (m.getMessage() == null)
            return;

        if (m.getMessage().startsWith("status"))
		{
            // A dead application reports "kill" whatever its status. A live one reports "stop"
            // only for Status.STOP and "start" for every other status.
            if(AppSip.instance.isAlive())
            {
                if(AppSip.instance.getStatus() == AppSip.Status.STOP)
                {
                    PrintWriter p = new PrintWriter(m.getSource().getOut());
                    p.write("stop"+'\r');
                    p.flush();
                }
                else
                {
                    PrintWriter p = new PrintWriter(m.getSource().getOut());
                    p.write("start"+'\r');
                    p.flush();
                }
            }
            else
            {
                PrintWriter p = new PrintWriter(m.getSource().getOut());
                p.write("kill"+'\r');
                p.flush();                
            }
	}
 }
}
