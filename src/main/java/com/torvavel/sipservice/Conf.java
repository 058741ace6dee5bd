/*
 * Properties subclass that loads <dir>/conf/conf.properties at construction and copies selected
 * keys into typed fields, clamping each to a range. Field defaults apply when a key is missing or
 * empty. The percentage key has its own try block. Any other parse error skips the keys read after
 * it, which keep their defaults. AppSip.general must be loaded first, since the ticket limit is
 * taken from it.
 */
package com.torvavel.sipservice;

import com.torvavel.sipservice.journal.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class Conf extends Properties {

   /**
    * Port de connexion du serveur socket
    */
   private int port=18301;

   /**
    * nombre de jours a sauver
    */
   private int nbJoursASauver=0;

   /**
    * nombre max de ticket dans la file circulaire du ticket sip
    */
   private long ticketsipMax=AppSip.general.getJustifs().intValue();

   /**
    * Coefficient nombre de paquets internes
    */
   private int coefficientBufferInterne=100;

   /**
    * Taille des buffer de donnée (telecollecte/collecte)
    */
   private int bufferData=2048;

   /**
    * Intervalle du thread collecteur
    */
   private long intervalTicket=5;


   /**
    * Construction de la conf a partire d'un fichier
    * @param pathFile
    */
   public Conf(String pathFile) {
      // Field initializers run right after super(), so AppSip.general is read before the try block
      // below.
      super();
      FileReader fr=null;
      try {
         // If the file cannot be opened or read, the error is logged and every field keeps its
         // default.
         fr=new FileReader(pathFile+File.separator+"conf"+File.separator+"conf.properties");
         load(fr);
         initProperties();
      } catch (Exception e) {
         Logger.createJournalErreur("LOG_1##"+pathFile,"ERREUR_INTERNE",e);
         e.printStackTrace();
      }finally{
         // The reader is closed whether or not loading succeeded.
         if(fr!=null){
            try {
               fr.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Initialise les champs de la conf a partir des propriétés
    */
   public void initProperties(){

      try{
         String portStr=getProperty("port.sipservice");
         // The port is replaced only by a non-empty value; a non-numeric value throws into the
         // outer catch.
         if((portStr!=null)&&(portStr.length()>0)){
            port=Integer.valueOf(portStr);
         }

         String nbjoursSauverStr=getProperty("nombre.sipService.joursASauvegarder");
         if((nbjoursSauverStr!=null)&&(nbjoursSauverStr.length()>0)){
            nbJoursASauver=Integer.valueOf(nbjoursSauverStr);
            // Clamped to 0..365; 400 becomes 365 and -3 becomes 0.
            if(nbJoursASauver<0){
               nbJoursASauver=0;
            }else if(nbJoursASauver>365){
               nbJoursASauver=365;
            }
         }

         // A separate try, so a bad percentage does not stop the keys read after it.
         try{
           String fifoTicketStr=getProperty("nombre.sipService.fifoTicket");
           if((fifoTicketStr!=null)&&(fifoTicketStr.length()>0)){
              long maxTicketSip=AppSip.general.getJustifs().intValue();
              double pourcentage=Double.valueOf(fifoTicketStr);
              // Bounds are exclusive, so 0, 100 or more keep the full count. With 1000 justifs,
              // "25" gives 250 and "12.5" gives 125.
              if((pourcentage>0)&&(pourcentage<100)){
                 ticketsipMax=(long)(maxTicketSip*(pourcentage/100));
              }
           }
         }catch (Exception e) {
            Logger.createJournalErreur("LOG_2055","MSG_ID_CONF_FIC",e);
         }

         String coefBufferStr=getProperty("nombre.sipService.coefficientBufferInterne");
         if((coefBufferStr!=null)&&(coefBufferStr.length()>0)){
            coefficientBufferInterne=Integer.valueOf(coefBufferStr);
            // Clamped to 100..10000; 50 becomes 100.
            if(coefficientBufferInterne>10000){
               coefficientBufferInterne=10000;
            }else if(coefficientBufferInterne<100){
               coefficientBufferInterne=100;
            }
         }

         String buferDataStr=getProperty("nombre.sipService.bufferData");
         if((buferDataStr!=null)&&(buferDataStr.length()>0)){
           bufferData=Integer.valueOf(buferDataStr);
           // Clamped to 2048..8192; 1024 becomes 2048 and 10000 becomes 8192.
           if(bufferData>8192){
              bufferData=8192;
           }else if(bufferData<2048){
              bufferData=2048;
           }
         }

         String intervalTicketStr=getProperty("thread.intervalle.sip.collecteur");
         if((intervalTicketStr!=null)&&(intervalTicketStr.length()>0)){
            intervalTicket=Integer.valueOf(intervalTicketStr);
            // Only negative values fall back to 5; zero is kept.
            if(intervalTicket<0){
              intervalTicket=5;
            }
         }

      }catch(Exception e){
         // For example, "abc" for the port ends the whole read here, so the keys after it keep
         // their defaults.
         Logger.createJournalErreur("LOG_2055","MSG_ID_CONF_FIC",e);
      }
   }


   public int getPort() {
      return port;
   }


   public int getNbJoursASauver() {
      return nbJoursASauver;
   }
   public long getTicketsipMax() {
      return ticketsipMax;
   }
   public int getCoefficientBufferInterne() {
      return coefficientBufferInterne;
   }
   public int getBufferData() {
      return bufferData;
   }
   public long getIntervalTicket() {
    return intervalTicket;
   }
}
