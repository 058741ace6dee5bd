/*
 * Serializable pair of a numeric code and a label. Its code field shares the class name sourceacq
 * and is a nullable Integer, while Analysesip stores a field of the same name as an int.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Source d'acquisition (table vtp.sourceacq).
 */
public class Sourceacq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer sourceacq;
    private String libelle;

    public Integer getSourceacq() {
        return sourceacq;
    }

    public void setSourceacq(Integer sourceacq) {
        this.sourceacq = sourceacq;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }
}
