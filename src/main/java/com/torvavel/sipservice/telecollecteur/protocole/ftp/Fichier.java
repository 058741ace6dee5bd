/*
 * Describes one remote file by name, by a path that joins the working directory and the name with
 * a slash, and by its modification time, kept both as epoch milliseconds and as a Date. The
 * FTPFile constructor passes the listing's name and timestamp to the main constructor.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;

public class Fichier {

	private String name; // nom du fichier
	private String absolutePath; // chemin absolu du fichier
	
	private Date date;
	private long lastModified;

	private Fichier() {
	}

	public Fichier(FTPFile fichier, String repWork) {
		this(fichier.getName(), repWork, fichier.getTimestamp().getTimeInMillis());
	}
	
	public Fichier(String name, String repWork,long time) {
		
		this.name = name;
		this.absolutePath = repWork + "/" + this.name;
		this.lastModified = time;
		this.date = new Date(lastModified);
	}
	
	public String getDateFormater() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		return sdf.format(date);
	}

	public String getName() {
		return name;
	}

	public void setName(String nom) {
		this.name = nom;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String path) {
		this.absolutePath = path;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Changes only the millisecond value; date and getDateFormater keep the old time unless
	 * setDate is also called.
	 */
	public void setLastModified(long time) {
		this.lastModified = time;
	}	
}
