package com.torvavel.vtp.metier.stats;

import java.io.Serializable;

/**
 * Abonne (table vtp_stats.abonnes) : un poste d'une source d'acquisition et son code de niveaux
 * (3 caracteres par niveau).
 */
public class Abonnes implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer idcle;
    private String postesip;
    private Integer sourceacq;
    private String idniv;

    /**
     * Les nbNiv premiers niveaux du code de niveaux, par exemple "001002003" et 2 donnent "001002".
     */
    public String getIdnivParNbNiv(int nbNiv) {
        if (idniv == null) {
            return null;
        }
        return idniv.substring(0, Math.min(idniv.length(), nbNiv * 3));
    }

    public Integer getIdcle() {
        return idcle;
    }

    public void setIdcle(Integer idcle) {
        this.idcle = idcle;
    }

    public String getPostesip() {
        return postesip;
    }

    public void setPostesip(String postesip) {
        this.postesip = postesip;
    }

    public Integer getSourceacq() {
        return sourceacq;
    }

    public void setSourceacq(Integer sourceacq) {
        this.sourceacq = sourceacq;
    }

    public String getIdniv() {
        return idniv;
    }

    public void setIdniv(String idniv) {
        this.idniv = idniv;
    }
}
