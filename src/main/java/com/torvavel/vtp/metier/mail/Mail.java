/*
 * Builds a JavaMail session from the mail parameters and sends HTML messages to a recipient list.
 * The constructor checks the parameters, sets the SMTP host, port and timeouts, and adds password
 * authentication only when a login is given. It then loads the default recipients. Callers may
 * clear that list and add a profile's addresses before calling envoyerHTML, which uses whatever
 * list is current.
 */
package com.torvavel.vtp.metier.mail;

import com.torvavel.vtp.metier.Paremail;
import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.stats.Emailprofil;
import com.torvavel.vtp.metier.util.JournalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envoi d'un e-mail HTML par SMTP avec les parametres de Paremail : serveur, expediteur, compte
 * facultatif et destinataires par defaut.
 */
public class Mail {

    public static final String ENCODAGE_UTF_8 = "UTF-8";

    private Paremail paremail;
    private Session session;
    /**
     * Starts with the parameters' addresses and is reused by every envoyerHTML call until it is
     * cleared.
     */
    private List<InternetAddress> destinataires = new ArrayList<InternetAddress>();

    /**
     * Refuse l'absence de parametres et, avec verifParaEmailAdmin, des parametres sans serveur ou sans
     * destinataire.
     */
    public Mail(Paremail paremail, boolean verifParaEmailAdmin) throws TorvavelException {
        // With verifParaEmailAdmin false, only a null paremail is refused, so a missing host still
        // reaches the properties, where String.valueOf turns null into the text "null".
        if (paremail == null || (verifParaEmailAdmin && (estVide(paremail.getHote()) || estVide(paremail.getDestinataires())))) {
            throw new TorvavelException(JournalUtil.getInfo("LOG_2057"));
        }
        this.paremail = paremail;
        Properties props = new Properties();
        props.put("mail.smtp.host", String.valueOf(paremail.getHote()));
        props.put("mail.smtp.port", String.valueOf(paremail.getPort()));
        // Both limits are 60000 milliseconds: one for opening the connection, one for socket
        // reads.
        props.put("mail.smtp.connectiontimeout", "60000");
        props.put("mail.smtp.timeout", "60000");
        Authenticator authenticator = null;
        // Authentication is switched on only for a non-blank login; the authenticator reads the
        // login and password from paremail when they are requested, not at construction.
        if (!estVide(paremail.getLogin())) {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(Mail.this.paremail.getLogin(), Mail.this.paremail.getMdp());
                }
            };
        }
        // getInstance builds a session of its own rather than the shared default one, so each Mail
        // keeps its own settings.
        session = Session.getInstance(props, authenticator);
        ajouterAdresses(paremail.getDestinataires());
    }

    private static boolean estVide(String valeur) {
        return valeur == null || valeur.trim().isEmpty();
    }

    /**
     * Ajoute les adresses d'une liste separee par des points-virgules ou des virgules ; une adresse
     * invalide est ignoree.
     */
    private void ajouterAdresses(String adresses) {
        if (estVide(adresses)) {
            return;
        }
        for (String adresse : adresses.split("[;,]")) {
            if (!estVide(adresse)) {
                try {
                    destinataires.add(new InternetAddress(adresse.trim(), true));
                } catch (AddressException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetDestinataire() {
        destinataires.clear();
    }

    public void ajouterDestinatairesParEmailprofil(Emailprofil emailprofil) {
        ajouterAdresses(emailprofil.getEmails());
    }

    /**
     * Envoie le corps HTML avec le HTML joint sous le nom de fichier donne.
     */
    public void envoyerHTML(String sujet, String corps, String htmlJoint, String nomFichierJoint) throws MessagingException {
        // All current recipients go in To. The body comes first and the attached HTML second, both
        // as UTF-8 HTML parts.
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(paremail.getExpediteur()));
        message.setRecipients(Message.RecipientType.TO, destinataires.toArray(new InternetAddress[0]));
        message.setSubject(sujet, ENCODAGE_UTF_8);
        MimeBodyPart partieCorps = new MimeBodyPart();
        partieCorps.setText(corps, ENCODAGE_UTF_8, "html");
        MimeBodyPart partieJointe = new MimeBodyPart();
        partieJointe.setText(htmlJoint, ENCODAGE_UTF_8, "html");
        partieJointe.setFileName(nomFichierJoint);
        partieJointe.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(partieCorps);
        multipart.addBodyPart(partieJointe);
        message.setContent(multipart);
        Transport.send(message);
    }
}
