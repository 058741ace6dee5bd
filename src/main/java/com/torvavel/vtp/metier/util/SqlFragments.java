/*
 * Returns fixed SQL text pieces for queries on the vtp_stats schema: lookups for the nine tree
 * levels, their column list, and joins of abonnes to ticket or globaltic on idcle, each padded
 * with spaces so they can be concatenated.
 */
package com.torvavel.vtp.metier.util;

public class SqlFragments {

	 /**
     * Constuction de l'instruction sql qui va permettre de selectionner les différents niveau de l'arborescence
     */
    public static String selectNiveaux() {
        String result = "";
        for (int i = 1; i <= 9; i++) {
            // For i = 3 this adds " (select libelle from vtp_stats.niveau3 where idniv3 =
            // s2.niveau3 limit 1) as niveau3, ". The outer query needs alias s2, and the comma
            // after niveau9 means another select item must follow.
            result += " (select libelle from vtp_stats.niveau" + i + " where idniv" + i + " = s2.niveau" + i + " limit 1)" + " as niveau" + i + ", ";
        }
        return result;
    }

    public static String niveauColumns() {
        String result = "";
        for (int i = 1; i <= 9; i++) {
            // Only niveau9 gets no comma, giving " niveau1, niveau2, ... niveau9 ".
            if (i < 9) {
                result += " niveau" + i + ",";
            } else {
                result += " niveau" + i + " ";
            }
        }
        return result;
    }

    public static String ticketJoin() {
        return " vtp_stats.abonnes inner join vtp_stats.ticket on (abonnes.idcle=ticket.idcle) ";
    }

    public static String globalTicJoin() {
        return " vtp_stats.abonnes inner join vtp_stats.globaltic on (abonnes.idcle=globaltic.idcle) ";
    }


}
