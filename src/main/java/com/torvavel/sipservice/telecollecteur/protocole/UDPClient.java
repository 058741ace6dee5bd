/*
 * Sends synthetic SIP PUBLISH voice-quality reports over UDP to a given host and port, one
 * datagram per CSeq value. The constructor opens the socket and resolves the address; the range
 * fields then set which CSeq values run() walks through. run() fills the template with random
 * station numbers and chained start and stop times, sends each frame and closes the socket, so an
 * instance is used once. main drives a single large burst to the local host on a separate thread.
 */
package com.torvavel.sipservice.telecollecteur.protocole;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

public class UDPClient extends Thread {

	public static void main(String args[]) throws Exception {
		 
		 final Thread t2 = new Thread(new Runnable() {

				@Override
				public void run() {
					System.out.println("CLIENT UDP 2");
					// run() is called directly rather than start(), so the 200000 frames (CSeq 0
					// to 199999) are sent on t2 itself.
					UDPClient udpc = new UDPClient("127.0.0.1", 999, 0, 200000 );
					udpc.run();
				}
	        	
	        });
	        t2.start();
	}
	
	/**
	 * Arguments are address, period in seconds, then one or more ports; for "h 5 777 778" nbPort
	 * is 2, giving two endless threads that each send one frame every 5 seconds with CSeq 1, 2, 3
	 * and so on.
	 */
	private static void testPortUdp(String args[]) {
		int nbArgs = args.length;
		if (nbArgs<3) {
			System.err.println("Minimum 3 arguments 1er=adresse de desitnation, 2eme frequence d'envoie des trames et 3eme et plus port des serveurs udp");
			System.exit(1);
		}
	
		int nbPort = nbArgs - 2;
		final String addr = args[0];
		final int freq = Integer.parseInt(args[1]);
		for (int s=0; s<nbPort; s++) {
			final int port = Integer.parseInt(args[s+2]);
			Thread t1 = new Thread(new Runnable()
			{
	
				@Override
				public void run() {
					int tic = 1;
					while (true){
						// A new client per frame opens a new socket, and run() closes it after its
						// single send.
						UDPClient udpc = new UDPClient(addr, port, tic++, 1);
				        udpc.run(); 
				    	pause(freq*1000);
					}
				}
	             
	         });
			 t1.start(); 
		}
		
	}
	
	
	private int port = 777;
	private InetAddress ipAdresse = null;;
	private DatagramSocket clientSocket = null;;
	// %1$s=poste, %2$s=CSeq, %3$s=debut, %4$s=fin, %5$s=destinataire
	private String sentence = 
"PUBLISH sip:203.0.113.10:777 SIP/2.0\r\n" +
		"Via: SIP/2.0/UDP 10.0.0.151;branch=z9hG4bK0009a802072138c02\r\n" +
		"Max-Forwards: 70\r\n" +
		"From: <sip:%1$s@10.0.0.4:5060>;tag=4b7a3340d5\r\n" +
		"To: <sip:203.0.113.10:777>\r\n" +
		"Call-ID: eec30b347e9dbf17\r\n" +
		"CSeq: %2$s PUBLISH\r\n" +
		"Event: vq-rtcpxr\r\n" +
		"Expires: 3600\r\n" +
		"User-Agent: Aastra 55i/3.2.2.2064\r\n" +
		"Content-Type: application/vq-rtcpxr\r\n" +
		"Content-Length: 607\r\n" +
		"\r\n" +
		"VQSessionReport: CallTerm\r\n" +
		"LocalMetrics:\r\n" +
		"Timestamps:START=%3$s STOP=%4$s\r\n" +
		"SessionDesc:PT=8 PD=\"G.711 aLaw\" SR=8000 PPS=50 PLC=0 SSUP=off\r\n" +
		"CallID:1893df35822907e3\r\n" +
		"FromID:<sip:%1$s@10.0.0.4:5060>\r\n" +
		"ToID:<sip:%5$s@10.0.0.4:5060;user=phone>\r\n" +
		"LocalAddr:IP=10.0.0.151 PORT=40000 SSRC=0x47e27eab\r\n" +
		"RemoteAddr:IP=10.0.0.6 PORT=40000 SSRC=0x0\r\n" +
		"JitterBuffer:JBA=3 JBR=0 JBN=0 JBM=1 JBX=300\r\n" +
		"PacketLoss:NLR=0.0 JDR=0.0\r\n" +
		"BurstGapLoss:BLD=0.0 BD=0 GLD=0.0 GD=0 GMIN=16\r\n" +
		"Delay:RTD=0 ESD=55 SOWD=0 IAJ=0 MAJ=0\r\n" +
		"Signal:SL=-21 NL=-64 RERL=75\r\n" +
		"QualityEst:EXTRI=127 MOSLQ=4.2 MOSCQ=4.2\r\n" ;
	
	/**
	 * The socket binds to a system-chosen local port; on either failure the stack trace is printed
	 * and the matching field stays null.
	 */
	public UDPClient(String ip, int port) {
    	this.port = port;
	    try {
	    	clientSocket = new DatagramSocket();
            ipAdresse = InetAddress.getByName(ip);
        } catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public UDPClient(String ip, int port, int debSeq, int nbTic) {
		// Field initializers run inside the chained constructor, before these assignments, so the
		// values given here replace the defaults of 0 and 500.
		this(ip, port);
		TIC_CSEQ_DEBUT = debSeq;
		TIC_CSEQ_NB = nbTic;
	}
	
	private int TIC_DUPLIQUER = 1;
	private int TIC_CSEQ_DEBUT = 0;
	private int TIC_CSEQ_NB = 500;
	
	public void run() {
       	
		 Random rnd = new Random();
		 
		int poste;
		String posteSip1 = "XXXX";

		int cseq;
		String cseq2 = "8888";
		
		Date dateDeb;
		String dateStart3 = "deb";
		String dateStop4 = "fin";
		
		int conversation;
		
		int toid;
		String toId5 = "00102030405";

		Calendar calDeb;
		
		Date lastDate = new Date() ;
		
       // Sends TIC_CSEQ_NB frames with CSeq from TIC_CSEQ_DEBUT upward; a count of zero or less
       // sends nothing but still closes the socket.
       for (cseq=TIC_CSEQ_DEBUT; cseq<TIC_CSEQ_DEBUT+TIC_CSEQ_NB; cseq++) {
    	   
    	   	System.out.println(cseq + "(adresse= "+ipAdresse+", port="+port+")");
    	   
			// nextInt(9999) gives 0 to 9998, so station numbers fall in 1 to 9999.
			poste = rnd.nextInt(9999) + 1;
			toid = rnd.nextInt(9999) + 1;
			
			dateDeb = lastDate ;
			// Call length is 1000 to 10998 milliseconds.
			conversation = rnd.nextInt(9999) + 1000;
			calDeb = new GregorianCalendar();
			
			posteSip1 = String.valueOf(poste);
			// Formatting in GMT gives xsd:dateTime text with a zero offset whatever the host time
			// zone.
			calDeb.setTimeZone(TimeZone.getTimeZone("GMT"));
			calDeb.setTime(dateDeb);
	        dateStart3 = DatatypeConverter.printDateTime(calDeb);
	        calDeb.add(Calendar.MILLISECOND, conversation);
	        dateStop4 = DatatypeConverter.printDateTime(calDeb);
			
			toId5 = String.valueOf(toid);

			cseq2 = String.valueOf(cseq);
			
			Object[] paras = {posteSip1, cseq2, dateStart3, dateStop4, toId5};
			
			String data = String.format(sentence, paras);
			
			for (int duplica=0; duplica<TIC_DUPLIQUER; duplica++){
				byte[] sendData = new byte[2048];
		        sendData = data.getBytes();
		
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAdresse, port);
				try {
					clientSocket.send(sendPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The next frame starts where this one stopped, so reports form a gapless timeline
			// beginning at the moment run() began.
			lastDate =calDeb.getTime() ;
       }
        clientSocket.close(); 
    }
 
    /**
     * An interrupt is printed and swallowed, so the sleep may end early and the caller keeps
     * looping.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
