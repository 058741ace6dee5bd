/*
 * Joins a multicast group and, on its own thread, loops forever receiving datagrams, reading each
 * as a length-prefixed UTF string and printing it; any receive or decode error is printed and the
 * loop goes on.
 */
package com.torvavel.sipservice.telecollecteur.protocole;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class MulticastListener extends Thread {
	InetAddress group;
	int portNumber;
	String name;
	MulticastSocket socket;
	
	MulticastListener(java.net.InetAddress groupeIP, int port, String nom) throws Exception {
		group = groupeIP;
		portNumber = port;
		name = nom;
		socket = new MulticastSocket(port);
		socket.joinGroup(groupeIP);
		// Starting last lets run() see the joined socket.
		start();
	}
	
	public void run() {
		while (true) {
			// Datagrams over 1024 bytes are truncated by receive.
			byte[] contenuMessage = new byte[1024];
			DatagramPacket message = new DatagramPacket(contenuMessage, contenuMessage.length);
			
			try {
				socket.receive(message);
			
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contenuMessage);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				// Lecture puis affichage du texte contenu dans le message reçu
				String texte = dataInputStream.readUTF();
				
				System.out.println(texte);
			} catch (Exception exc) {
				System.out.println(exc);
			}			
		}
	}
}
