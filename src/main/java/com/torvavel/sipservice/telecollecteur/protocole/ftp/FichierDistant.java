package com.torvavel.sipservice.telecollecteur.protocole.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Repr&eacute;sente un fichier distant (nom, chemin et date) et permet d'en obtenir la date format&eacute;e (yyyy/MM/dd HH:mm:ss).
 */
public class FichierDistant
{
    private String name;
    private String path;
    /** Date du fichier */
    private Date date;
    /**
     * Comparisons and sorting use time; date is kept only for display.
     */
    private long time;

    @SuppressWarnings("unused")
    private FichierDistant() {}

    /**
     * Initialise le fichier &agrave; partir d'un {@link FTPFile}.
     * 
     * @param fichier Fichier FTP
     * @param repWork R&eacute;pertoire du fichier
     */
    public FichierDistant(FTPFile fichier, String repWork)
    {
        // The time comes from the server's listing timestamp in milliseconds.
        this(fichier.getName(), repWork, fichier.getTimestamp().getTimeInMillis());
    }

    public FichierDistant(String name, String repWork, long time)
    {
        this.name = name;
        // For example, "cdr/in" and "IP1.DAT" give "cdr/in/IP1.DAT".
        path = repWork + "/" + this.name;
        this.time = time;
        date = new Date(this.time);
    }

    /**
     * Formate la date en string
     * 
     * @return la date sous le format "yyyy/MM/dd HH:mm:ss"
     */
    public String formatDate()
    {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String nom)
    {
        this.name = nom;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }
}
