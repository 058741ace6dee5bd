package com.torvavel.vtp.metier.util;

public class AlgoUtil {

    /**
     * Indique si le bit du jour est dans le masque de la semaine (lundi = 1 ... dimanche = 64) :
     * xor(5, 4) est vrai, xor(5, 2) est faux.
     */
    public static boolean xor(int semaine, int jourBit) {
        return (semaine & jourBit) != 0;
    }
}
