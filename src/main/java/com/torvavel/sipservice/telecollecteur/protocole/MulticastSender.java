package com.torvavel.sipservice.telecollecteur.protocole;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends each line typed on standard input to the multicast group, on its own thread started by the
 * constructor.
 */
class MulticastSender extends Thread {
    InetAddress address; // adresse de groupe
    int port; // port
    MulticastSocket socket; // MulticastSocket
    String nom; // nom de l'utilisateur

    MulticastSender(InetAddress groupeIP,int port,String nom) throws Exception {
        this.address = groupeIP;
        this.port = port;
        this.nom = nom;
        // Créer le socket multicast utilisé pour l'émission
        socket = new MulticastSocket();
        // A time-to-live of 15 lets each datagram cross at most 15 router hops.
        socket.setTimeToLive(15);
        // Every field is assigned before start(), so run() sees them all set.
        start(); // activer l'émetteur de messages
    }

    public void run() {
        try {
            // Contruire un flux de lecture associé à l'entrée standard
            BufferedReader entreeClavier = new BufferedReader(
                new InputStreamReader(System.in));
            // The loop ends at the end of standard input, or through an exception, which is printed.
            while (true) {
                String texte = entreeClavier.readLine();
                if (texte == null) break;
                sendMessage(texte);
            }
        }
        catch (Exception exc) {
            System.out.println(exc);
        }
    }

    void sendMessage(String texte) throws Exception {
        // Flux de mémoire virtuelle destiné à accueillir le message
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        // Préfixer le texte avec nom, suivi de " : "
        texte = nom + " : " + texte ;

        // Copier le texte dans le flux de sortie
        new DataOutputStream(sortie).writeUTF(texte);
        // Générer le paquet contenant les octets correspondant au message
        // préfixé par nom
        byte[] contenuMessage = sortie.toByteArray();
        DatagramPacket message = new DatagramPacket(contenuMessage,
            contenuMessage.length,address,port);
        socket.send(message); // Envoyer le message
    }
}
