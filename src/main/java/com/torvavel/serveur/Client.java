/*
 * Wraps one accepted socket connection. The constructor opens a writer and a reader on the socket,
 * registers with the Serveur to get a client number, then starts the client's own thread. That
 * thread reads one character at a time and builds text until a NUL, line feed or carriage return.
 * Each non-empty piece goes to every registered listener as a MessageEvent. When the stream ends
 * or reading fails, the client removes itself from the server and closes the socket. Messages read
 * before addListener is called reach no listener.
 */
package com.torvavel.serveur;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

public class Client implements Runnable {  
	private Thread t;
    private Socket s;
    private PrintWriter out;
    private BufferedReader in;
    private Serveur serveur;
    private ArrayList<IMessageListener> listeners=new ArrayList<IMessageListener>();
    private int numClient=0; 
    
    public Client(Socket s,Serveur serv) { 
      serveur=serv; 
      this.s=s; 
      try { 
        out = new PrintWriter(s.getOutputStream());
        in=new BufferedReader(new InputStreamReader(s.getInputStream()));
        // If opening either stream throws, addClient is skipped and numClient stays 0, but the
        // thread is still started.
        numClient=serveur.addClient(this); 
      } catch (IOException e) {
        e.printStackTrace();
      } 
      // The thread is started last so that run sees out, in and numClient already set.
      t=new Thread(this); 
      t.start(); 
    } 
    
    @Override
    public void run() {
      String message="";
      try{
         char[] charCur=new char[1];
         for(;;){
            // Reads a single character; -1 means end of stream, and leaving the loop runs the
            // finally block.
            int res=in.read(charCur, 0, 1);
            if(res==-1){
               break;
            }
            // Consecutive separators such as "\r\n" give no empty message because of the check
            // below; "AB\r\nC\0" fires "AB", then "C".
            if(charCur[0]==(char)0 || charCur[0]=='\n' || charCur[0]=='\r'){
               if(!message.equalsIgnoreCase("")){
                  
                  if(charCur[0]==(char)0||charCur[0]=='\r'){
                     fireMessageEvent(message);
                  }else{
                     fireMessageEvent(message);
                  }
                  message="";
               }
            }else{
               // Characters after the last separator are never delivered if the stream ends before
               // another separator.
               message+=charCur[0];
            }
         }
      } catch (Exception e) { 
         e.printStackTrace();
      }finally{
         try {
            // Runs on both normal end of stream and error, so the server's client list is updated
            // before the socket is closed.
            serveur.delClient(this);
            s.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
    }
    
    private String infoClient() {
      return "[n\ufffd="+numClient+
            " socket local port="+((s!=null)?s.getLocalPort():"null")+
            " socket port="+((s!=null)?s.getPort():"null")+"]";
    }
    
    public void addListener(IMessageListener l){
      listeners.add(l);
    }

    /**
     * Runs on the client's reader thread and calls listeners in the order they were added. An
     * exception from a listener reaches the catch in run and ends the connection.
     */
    public void fireMessageEvent(String message) {
      MessageEvent event=new MessageEvent(message, this);
      Iterator<IMessageListener> iterator= listeners.iterator();
      while (iterator.hasNext()) {
          IMessageListener listener=iterator.next();
          listener.receivingMessage(event);
      }
    }
    
    
    // Getters/Setters
    public PrintWriter getOut() {
      return out;
    }

    public void setOut(PrintWriter out) {
      this.out = out;
    }

    public Serveur getServeur() {
      return serveur;
    }

    public int getNumClient() {
      return numClient;
    }
    
    public void setNumClient(int numClient) {
      this.numClient = numClient;
    }

    public void setServeur(Serveur serveur) {
      this.serveur = serveur;
    }

    public Socket getS() {
      return s;
    }

    public void setS(Socket s) {
      this.s = s;
    }



}
