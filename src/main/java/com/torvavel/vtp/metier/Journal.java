/*
 * Serializable journal entry bean that holds the exception twice. The text field exception is
 * serialized, while exceptionObject is transient. Setting one does not update the other, so the
 * text must be set separately if it is to be kept.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Entree du journal (table vtp.journal). L'exception attachee est enregistree sous forme de texte.
 */
public class Journal implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    private String application;
    private Timestamp dateheure;
    /**
     * The fields erreur and errtype are ints, so unset values read as 0.
     */
    private int erreur;
    private int errtype;
    private String information;
    private String messageid;
    private String exception;

    /**
     * Transient, so it is null after the entry is deserialized; only the text in exception
     * survives.
     */
    private transient Throwable exceptionObject;

    public Throwable getExceptionObject() {
        return exceptionObject;
    }

    public void setExceptionObject(Throwable exceptionObject) {
        this.exceptionObject = exceptionObject;
    }

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public Timestamp getDateheure() {
        return dateheure;
    }

    public void setDateheure(Timestamp dateheure) {
        this.dateheure = dateheure;
    }

    public int getErreur() {
        return erreur;
    }

    public void setErreur(int erreur) {
        this.erreur = erreur;
    }

    public int getErrtype() {
        return errtype;
    }

    public void setErrtype(int errtype) {
        this.errtype = errtype;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getException() {
        return exception;
    }

    /**
     * Stores the text as given; it is not derived from exceptionObject.
     */
    public void setException(String exception) {
        this.exception = exception;
    }
}
