/*
 * Serializable bean with an id and one flag; PargenComplet extends it with a product name.
 */
package com.torvavel.vtp.metier;

import java.io.Serializable;

/**
 * Parametrage general (table vtp.pargen).
 */
public class Pargen implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer compteur;
    /**
     * A primitive boolean, so it reads false until set.
     */
    private boolean transparencePbx;

    public Integer getCompteur() {
        return compteur;
    }

    public void setCompteur(Integer compteur) {
        this.compteur = compteur;
    }

    public boolean isTransparencePbx() {
        return transparencePbx;
    }

    public void setTransparencePbx(boolean transparencePbx) {
        this.transparencePbx = transparencePbx;
    }
}
