package com.torvavel.vtp.metier.util;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Messages et libelles de l'application, lus dans le fichier messages.properties du classpath.
 */
public class TorvavelResourceBunde {

    private static TorvavelResourceBunde instance;

    private final Map<String, String> messages = new HashMap<String, String>();

    private TorvavelResourceBunde() {
        ResourceBundle bundle = ResourceBundle.getBundle("messages");
        for (String cle : bundle.keySet()) {
            messages.put(cle, bundle.getString(cle));
        }
    }

    public static synchronized TorvavelResourceBunde getInstance() {
        if (instance == null) {
            instance = new TorvavelResourceBunde();
        }
        return instance;
    }

    /**
     * Le message de la cle, ou la cle elle-meme quand elle est inconnue.
     */
    public String getString(String cle) {
        String message = messages.get(cle);
        return message != null ? message : cle;
    }

    /**
     * Le message de la cle dont les marques {0}, {1}... sont remplacees par les arguments.
     */
    public String getString(String cle, Object... arguments) {
        return MessageFormatTorvavel.format(getString(cle), arguments);
    }

    public Map<String, String> getMap() {
        return messages;
    }
}
