package com.torvavel.vtp.metier.util;

import com.torvavel.vtp.metier.exception.TorvavelException;

public class JournalUtil {

    /**
     * Texte de journal d'une cle de message et de ses parametres, sous la forme que le code
     * sipservice ecrit aussi a la main : getInfo("LOG_2034", a, b) donne "LOG_2034##a@@b".
     */
    public static String getInfo(String cle, Object... parametres) {
        StringBuilder sb = new StringBuilder(cle).append("##");
        for (int i = 0; i < parametres.length; i++) {
            if (i > 0) {
                sb.append("@@");
            }
            sb.append(parametres[i]);
        }
        return sb.toString();
    }

    /**
     * Texte de journal d'une TorvavelException : son message, deja sous la forme d'une cle et de ses
     * parametres ou en clair.
     */
    public static String construitIDTorvavelException(TorvavelException e) {
        return e.getMessage();
    }
}
