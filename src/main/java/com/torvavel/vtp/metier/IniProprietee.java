/*
 * Holds one key, value and comment triple. Unlike the beans beside it, it is not Serializable and
 * has no no-argument constructor, so it is built only through its three-argument constructor and
 * changed through its setters.
 */
package com.torvavel.vtp.metier;


/**
 * Propriete d'un fichier ini : clef, valeur et commentaire qui la precede.
 */
public class IniProprietee {

    private String clef;
    private String valeur;
    private String commentaire;

    public IniProprietee(String clef, String valeur, String commentaire) {
        this.clef = clef;
        this.valeur = valeur;
        this.commentaire = commentaire;
    }

    public String getClef() {
        return clef;
    }

    public void setClef(String clef) {
        this.clef = clef;
    }

    public String getValeur() {
        return valeur;
    }

    public void setValeur(String valeur) {
        this.valeur = valeur;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }
}
