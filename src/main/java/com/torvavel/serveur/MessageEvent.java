package com.torvavel.serveur;

/**
 * Un message recu d'un client, sans son caractere de fin.
 */
public class MessageEvent {

    private String message;
    private Client source;

    public MessageEvent(String message, Client source) {
        this.message = message;
        this.source = source;
    }

    public String getMessage() {
        return message;
    }

    public Client getSource() {
        return source;
    }
}
