/*
 * Turns the field's bytes into a digit string. A value starting with 0x20 bytes loses those
 * leading bytes, and any other value loses its trailing zero bytes. Each remaining byte below 10
 * then becomes that digit, and any larger byte becomes 0. Champ11DistantId and Champ39MCDU reuse
 * this decoding.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770;

public class Champ10LocalId extends ChampAlcatel {

    public static void main(String args[]) {
        String champ = "2020202003405020100000";
        System.out.println(champ.replaceAll("(00)+$", ""));
    }

    public Champ10LocalId() {
        super();
    }

    @Override
    public String getValeur() {

        String hex = super.getValeurHex();
        if (hex == null) return null;

        String poste = null;

        if (hex.startsWith("20")) {
            hex = hex.replaceAll("^(20)+", "");
            poste = getNumero(hex);
        } else {
            // Example: hex 0102030000 becomes 010203, which getNumero turns into 123.
            hex = hex.replaceAll("(00)+$", "");
            poste = getNumero(hex);
        }

        return poste;
    }

    private String getNumero(String hex) {
        String poste = "";
        try {
            String octet = "";
            for (int i = 0; i < hex.length(); i++) {
                octet += hex.charAt(i);
                if (octet.length() == 2) {
                    long num = Long.parseLong(octet, 16);
                    if (num < 10) {
                        poste += num + "";
                    } else {
                        poste += "0";
                    }
                    octet = "";
                }

            }
        } catch (NumberFormatException e) {
            // On a parse error, the digits gathered so far are returned.
            e.printStackTrace();
        }

        return poste;
    }
}
