/*
 * Checks the INI loader: key lookup when names are not case-sensitive, and failure on an unknown
 * character encoding.
 */
package com.torvavel.vtp.metier.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileTest {

    @TempDir
    Path rep;

    @Test
    void sansRespectDeLaCasseLesNomsCherchesSontRamenesALaFormeRangee() throws Exception {
        // With the first flag false, looking up a section and an accented key in mixed case must
        // still find the value written with CRLF line endings.
        IniFile ini = new IniFile(false, "UTF-8");
        ini.charger(Files.writeString(rep.resolve("conf.ini"), "[Alcatel]\r\nCodec Élevé=1\r\n").toString());
        assertEquals("1", ini.getValeur("Alcatel", "Codec Élevé"));
    }

    @Test
    void encodageInconnuEchoueAuChargement() throws Exception {
        Path fichier = Files.writeString(rep.resolve("conf.ini"), "[ALCATEL]\r\n");
        // The file itself is valid, so the failure can only come from the unknown charset name.
        assertThrows(UnsupportedEncodingException.class, () -> new IniFile(true, "inconnu").charger(fichier.toString()));
    }
}
