/*
 * Generates a configurable load of SIP PUBLISH voice-quality reports over UDP, with randomised
 * stations, timestamps and quality metrics. main reads up to six positional arguments, overriding
 * defaults, and hands them to the public constructor, which parses the station range and prints
 * the settings. run() sends NB_TIC tickets, each of TIC_DUPLIQUER frames, replacing the bracketed
 * markers of the template for each frame and pacing the sends with short sleeps. The socket is
 * closed at the end of run(), so each instance sends one batch.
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

public class UDPClient2 extends Thread {

	public static void main(String args[]) throws Exception {
		 // Argument order is ip, port, first CSeq, ticket count, station range as "start:count",
		 // and pause between tickets in milliseconds.
		 String ip="localhost", intervalPostes="3000:9000";
		 int port = 781, debutSeq=3000, nbTic=10000;
		 int debPoste=1, nbPoste=10000;
		 long intervalTicket=5;
		if (args.length>0) 
			ip = args[0];
		if (args.length>1) 
			port = Integer.parseInt(args[1]);
		if (args.length>2) 
			debutSeq = Integer.parseInt(args[2]);
		if (args.length>3) 
			nbTic = Integer.parseInt(args[3]);
		if (args.length>4) 
			intervalPostes = args[4];
		if (args.length>5) 
			intervalTicket = Long.parseLong(args[5]);
		
		// Final copies are needed because the anonymous Runnable below can only capture final
		// locals.
		final String fip     =  ip ;
    	final int    fport   =  port ;
    	final int    fdebutSeq   =  debutSeq ;
    	final int    fnbTic   =  nbTic ;
    	final String fIntervalPostes   =  intervalPostes ;
    	final long   fIntervalTicket   =  intervalTicket ;
    	
		Thread t2 = new Thread(new Runnable() {

				@Override
				public void run() {
					System.out.println("CLIENT UDP 2");
					UDPClient2 udpc = new UDPClient2(fip, fport, fdebutSeq, fnbTic, fIntervalPostes, fIntervalTicket);
					// run() is invoked directly, so the whole batch is sent on t2.
					udpc.run();
				}
	        	
	        });
	        t2.start();
	}
	
	
	private int TIC_DUPLIQUER = 1;
	
	private String IP = "127.0.0.1";
	private int port = 781;
	private InetAddress ipAdresse = null;;
	private DatagramSocket clientSocket = null;;
	
	// Les marqueurs entre crochets sont remplaces a chaque trame
	private String sentence = 
"PUBLISH sip:203.0.113.10:777 SIP/2.0\r\n" +
	"Via: SIP/2.0/UDP 10.0.0.151;branch=z9hG4bK0009a802072138c02\r\n" +
	"Max-Forwards: 70\r\n" +
	"From: <sip:[POSTE]@10.0.0.4:5060>;tag=4b7a3340d5\r\n" +
	"To: <sip:203.0.113.10:777>\r\n" +
	"Call-ID: eec30b347e9dbf17\r\n" +
	"CSeq: [SEQUENCE] PUBLISH\r\n" +
	"Event: vq-rtcpxr\r\n" +
	"Expires: 3600\r\n" +
	"User-Agent: Aastra 55i/3.2.2.2064\r\n" +
	"Content-Type: application/vq-rtcpxr\r\n" +
	"Content-Length: 607\r\n" +
	"\r\n" +
	"VQSessionReport: CallTerm\r\n" +
	"LocalMetrics:\r\n" +
	"Timestamps:START=[DATE_START] STOP=[DATE_STOP]\r\n" +
	"SessionDesc:PT=8 PD=\"G.711 aLaw\" SR=8000 PPS=50 PLC=0 SSUP=off\r\n" +
	"CallID:1893df35822907e3\r\n" +
	"FromID:<sip:[POSTE]@10.0.0.4:5060>\r\n" +
	"ToID:<sip:[POSTE2]@10.0.0.4:5060;user=phone>\r\n" +
	"LocalAddr:IP=10.0.0.151 PORT=40000 SSRC=0x47e27eab\r\n" +
	"RemoteAddr:IP=10.0.0.6 PORT=40000 SSRC=0x0\r\n" +
	"JitterBuffer:JBA=3 JBR=[GIGUE_JBR] JBN=[GIGUE_JBN] JBM=1 JBX=300\r\n" +
	"PacketLoss:NLR=[PERTE_NLR] JDR=0.0\r\n" +
	"BurstGapLoss:BLD=0.0 BD=0 GLD=0.0 GD=0 GMIN=16\r\n" +
	"Delay:RTD=0 ESD=[TRANSIT_ESD] SOWD=0 IAJ=0 MAJ=0\r\n" +
	"Signal:SL=[SIGNAL_SL] NL=-64 RERL=75\r\n" +
	"QualityEst:EXTRI=127 MOSLQ=[MOS_MOSLQ] MOSCQ=0\r\n" ;
	
	/**
	 * Broadcast is enabled so a broadcast address may be given as the target; if socket creation
	 * or name lookup fails, the trace is printed and the field stays null.
	 */
	private UDPClient2(String ip, int port) {
    	this.port = port;
    	IP = ip;
	    try {
	    	clientSocket = new DatagramSocket();
            ipAdresse = InetAddress.getByName(ip);
            clientSocket.setBroadcast(true);
        } catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	
	public UDPClient2(String ip, int port, int debSeq, int nbTic, String intervalPoste, long intervalTicket) {
		// The chained constructor runs the field initializers first, so the values set here are
		// not overwritten by the defaults below.
		this(ip, port);
		DEB_SEQ = debSeq;
		NB_TIC = nbTic;
		INTERVAL_TICKET = intervalTicket;
		// A range without a colon fails on d[1] with ArrayIndexOutOfBoundsException, and
		// non-numeric parts throw NumberFormatException; "3000:9000" gives stations 3000 to 11999.
		String[] d = intervalPoste.split(":");
		DEB_POSTE = Integer.parseInt(d[0]);
		NB_POSTE = Integer.parseInt(d[1]);
		afficherConf();
	}
	
	private void afficherConf() {
		System.out.println("==================================");
		System.out.println("IP="+this.IP);
		System.out.println("PORT="+this.port);
		System.out.println("DEB_SEQ="+this.DEB_SEQ);
		System.out.println("NB_TIC="+this.NB_TIC);
		System.out.println("DEB_POSTE="+this.DEB_POSTE);
		System.out.println("NB_POSTE="+this.NB_POSTE);
		System.out.println("INTERVAL_TICKET="+this.INTERVAL_TICKET);
		System.out.println("==================================\n");
	}
	
	private int DEB_SEQ = 1;
	private int NB_TIC = 100;
	private long INTERVAL_TICKET = 5;
	private int DEB_POSTE = 1;
	private int NB_POSTE = 10000;
	
	public void run() {
       	
		 Random rnd = new Random();
		 
		 
		Date dateDeb;
		String dateStart3 = "deb";
		String dateStop4 = "fin";
		String poste, poste2;
		int conversation;
		Calendar calDeb;
		
		Date lastDate = new Date();
		String trame;
		// sequence grows by one per frame, not per ticket, and becomes the CSeq of each frame.
		int sequence = DEB_SEQ;
		int inc=1;
		// inc counts 1 to NB_TIC: NB_TIC of 10000 sends 10000 tickets, each of TIC_DUPLIQUER frames.
		while (inc<=NB_TIC) {
			// Calling station is drawn from DEB_POSTE to DEB_POSTE+NB_POSTE-1, and stays the same
			// for every duplicate of the ticket.
			poste = String.valueOf(rnd.nextInt(NB_POSTE)+DEB_POSTE);
			for (int duplica=0; duplica<TIC_DUPLIQUER; duplica++){
				trame = sentence.replaceAll("\\[POSTE\\]", poste);
				poste2 = null;
				// Redraws until the called station differs from the caller, so NB_POSTE must be at
				// least 2 or this loop never ends.
				do {
					poste2 = String.valueOf(rnd.nextInt(NB_POSTE)+DEB_POSTE);
				} while(poste.equals(poste2));
				dateDeb = lastDate;
				conversation = rnd.nextInt(9999) + 1000;
				calDeb = new GregorianCalendar();
				
				calDeb.setTimeZone(TimeZone.getTimeZone("GMT"));
				calDeb.setTime(dateDeb);
		        dateStart3 = DatatypeConverter.printDateTime(calDeb);
		        calDeb.add(Calendar.MILLISECOND, conversation);
		        dateStop4 = DatatypeConverter.printDateTime(calDeb);
		        // replaceAll treats its pattern as a regex, hence the escaped brackets; the
		        // replacement values hold only digits, signs, colons and dots, never '$' or '\',
		        // so they are inserted literally.
		        trame = trame.replaceAll("\\[POSTE2\\]", poste2);
		        trame = trame.replaceAll("\\[DATE_START\\]", dateStart3);
		        trame = trame.replaceAll("\\[DATE_STOP\\]", dateStop4);
		        trame = trame.replaceAll("\\[SEQUENCE\\]", String.valueOf(sequence));
		        // Random ranges: ESD 1 to 500, NLR 0 to 9, JBR and JBN 1 to 100, MOSLQ 1 to 10, SL
		        // -30 to 44.
		        trame = trame.replaceAll("\\[TRANSIT_ESD\\]", String.valueOf(rnd.nextInt(500)+1));
		        trame = trame.replaceAll("\\[PERTE_NLR\\]", String.valueOf(rnd.nextInt(10)+0));
		        trame = trame.replaceAll("\\[GIGUE_JBR\\]", String.valueOf(rnd.nextInt(100)+1));
		        trame = trame.replaceAll("\\[GIGUE_JBN\\]", String.valueOf(rnd.nextInt(100)+1));
		        trame = trame.replaceAll("\\[MOS_MOSLQ\\]", String.valueOf(rnd.nextInt(10)+1));
		        trame = trame.replaceAll("\\[SIGNAL_SL\\]", String.valueOf(rnd.nextInt(75)-30));
		        
				byte[] sendData = new byte[2048];
		        sendData = trame.getBytes();
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAdresse, port);
				try {
					clientSocket.send(sendPacket);
					// With the 1 ms pause here and INTERVAL_TICKET after each ticket, the defaults
					// need at least 6 ms per ticket, so 10000 tickets take a minute or more.
					pause(1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Each frame's start time is the previous frame's stop time, duplicates included,
				// so the timeline has no gaps.
				lastDate = calDeb.getTime();
				sequence++;
			}
			pause(INTERVAL_TICKET);
			// Every 1000 tickets the settings and both counters are printed as progress.
			if (inc%1000==0) {
				afficherConf();
				System.out.println("Ticket n\ufffd"+inc);
				System.out.println("Sequence n\ufffd"+sequence);
			}
				
			inc++;
		}
		// sequence is already one past the last CSeq sent: with defaults 3000 and 10000 tickets
		// this prints 13000 while the last CSeq was 12999.
		System.out.println("NB SEQUENCES EMISES = "+ sequence);
		
        clientSocket.close(); 
    }
	
	public void afficher () {
		
	}
 
    /**
     * Interruption is printed and ignored, so pacing may be shorter than asked and sending
     * continues.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
