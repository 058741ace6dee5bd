package com.torvavel.vtp.metier;


/**
 * Parametrage general avec le nom de produit des e-mails (table vtp.pargen).
 */
public class PargenComplet extends Pargen {

    private String emailproductname;

    public boolean hasEmailProductName() {
        return emailproductname != null && !emailproductname.trim().isEmpty();
    }

    public String getEmailproductname() {
        return emailproductname;
    }

    public void setEmailproductname(String emailproductname) {
        this.emailproductname = emailproductname;
    }
}
