package com.torvavel.vtp.metier.hardware.infos;

import java.io.File;
import java.util.Arrays;

public class Hardware {

    /**
     * Identifiant du premier disque de la machine, lu dans /dev/disk/by-id (modele et numero de
     * serie) ; vide quand le systeme ne le donne pas.
     */
    public static String getNumDisque() {
        String[] disques = new File("/dev/disk/by-id").list();
        if (disques == null) {
            return "";
        }
        Arrays.sort(disques);
        for (String disque : disques) {
            if (!disque.contains("-part")) {
                return disque;
            }
        }
        return "";
    }
}
