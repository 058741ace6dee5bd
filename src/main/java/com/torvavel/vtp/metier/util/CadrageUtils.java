package com.torvavel.vtp.metier.util;

public class CadrageUtils {

    /**
     * Cadre chaque nombre d'une adresse IPv4 sur 3 chiffres, pour que les adresses se comparent
     * comme des chaines : "10.0.0.151" donne "010.000.000.151". Une autre adresse est rendue telle
     * quelle.
     */
    public static String formaterIpPourBase(String ip) {
        String adresse = ip.trim();
        if (!adresse.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return adresse;
        }
        StringBuilder sb = new StringBuilder();
        for (String nombre : adresse.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(String.format("%03d", Integer.parseInt(nombre)));
        }
        return sb.toString();
    }
}
