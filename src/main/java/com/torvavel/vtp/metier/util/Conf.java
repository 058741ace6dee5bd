package com.torvavel.vtp.metier.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Proprietes d'un fichier de configuration. conf garde celles de conf/conf.properties du repertoire
 * de l'application, chargees au demarrage.
 */
public class Conf extends Properties {
    private static final long serialVersionUID = 1L;

    public static Conf conf;

    /**
     * Un fichier absent ou illisible donne des proprietes vides.
     */
    public Conf(String chemin) {
        try (FileReader fr = new FileReader(chemin)) {
            load(fr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
