/*
 * Extends File with fields parsed from a SIP file name: an optional date prefix, a source number,
 * a parsip number and the extension txt, tmp or gz. The String constructor parses the name and
 * throws TorvavelException when it does not fit, and the File constructor goes through it.
 * decompresserGz writes a .gz out as an undated .txt beside it and deletes the .gz only after a
 * full copy.
 */
package com.torvavel.sipservice.collecteur;

import com.torvavel.sipservice.journal.Logger;
import com.torvavel.vtp.metier.exception.TorvavelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Fichier Sip
 */
public class SipFile extends File {
  private static final long serialVersionUID = 1L;

  private int source;
  private int parSip;

  // tmp, txt, gz
  private String extension = null;
  private String date = null;

  public static final String expPattern = "[A-Za-z0-9_]*([0-9]{4}-[0-9]{2}-[0-9]{2}_)?sip-([0-9]{1,3})-([0-9]{1,})\\.((txt|tmp|gz))";

  /**
   * Parses each file of a fixed directory and unpacks the .gz ones; names that do not match print
   * their exception.
   */
  public static void main(String[] args) {
    String rep = "c:\\TEST\\SIP TEST\\";
    final Pattern patFiltreFichierSip = Pattern.compile("[A-Za-z0-9_]*([0-9]{4}-[0-9]{2}-[0-9]{2}_)?sip-([0-9]{1,3})-([0-9]{1,})\\.((txt|tmp|gz))");
    File repCol = new File(rep);
    File[] fics = repCol.listFiles();
    for (File ficSip : fics) {
      SipFile file;
      try {
        file = new SipFile(ficSip);
        if (file.isGz()) {
          file.decompresserGz();
        }
      } catch (TorvavelException e) {
        e.printStackTrace();
      }

    }
  }

  public SipFile(String file) throws TorvavelException {
    super(file);
    Pattern pat = Pattern.compile("[A-Za-z0-9_]*([0-9]{4}-[0-9]{2}-[0-9]{2}_)?sip-([0-9]{1,3})-([0-9]{1,})\\.((txt|tmp|gz))");
    Matcher mat = pat.matcher(getName());
    // Five groups: date with its underscore, source, parsip, extension and its inner alternation.
    // For sip-2-15.tmp, date is null, source 2, parsip 15, extension tmp. A parsip too large for
    // an int makes parseInt throw NumberFormatException instead.
    if (mat.matches() && mat.groupCount() == 5) {
      date = mat.group(1);
      source = Integer.parseInt(mat.group(2));
      parSip = Integer.parseInt(mat.group(3));
      extension = mat.group(4);
    } else {
      throw new TorvavelException("Le fichier " + getAbsolutePath() + " n'est pas un fichier sip");
    }
  }

  public void decompresserGz() {
    GZIPInputStream gzipInputStream = null;
    FileInputStream fis = null;
    OutputStream out = null;
    String outFilename = null;

    boolean erreur = true;

    try {
      outFilename = getName();
      // suppression de la date éventuelle
      if  (date != null) {
        // Drops as many leading characters as the date group holds, 11 for a date and its
        // underscore, so a name that begins with the date becomes sip-x-y.gz.
        outFilename = outFilename.substring(date.length());
      }
      outFilename = outFilename.replaceAll("\\.gz$", ".txt");
      outFilename = getParent() + File.separator + outFilename;
      // un fichier txt du même nom existe déjà : on ne décompresse pas
      if (new File(outFilename).exists()) {
        System.err.println("Impossible de décompresser le fichier " + outFilename + ", un autre fichier du meme nom est en cours de traitement (fichier original=" + getAbsolutePath() + ")");
        return;
      }
      // ouverture en mode ajout
      out = new FileOutputStream(new File(outFilename), true);

      fis = new FileInputStream(getAbsoluteFile());
      gzipInputStream = new GZIPInputStream(fis);

      byte[] buf = new byte[1024];
      int len;
      // Copies in 1024-byte blocks until read returns -1 at end of stream.
      while ((len = gzipInputStream.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      // Reached only after the whole stream was copied; any exception leaves it true.
      erreur = false;
    } catch (FileNotFoundException e1) {
      Logger.createJournalErreur(e1.getMessage(), "MSG_ID_COLLECTE", e1);
      e1.printStackTrace();
    } catch (IOException e) {
      Logger.createJournalErreur(e.getMessage(), "MSG_ID_COLLECTE", e);
      e.printStackTrace();
    } finally {
      try {
        // Closing the gzip stream also closes fis; fis is closed directly only when the gzip
        // stream could not be built.
        if (gzipInputStream != null) gzipInputStream.close();
        else if (fis != null) fis.close();
      } catch (IOException e) {
        Logger.createJournalErreur(e.getMessage(), "MSG_ID_COLLECTE", e);
        e.printStackTrace();
      }
      try {
        if (out != null) out.close();
      } catch (IOException e) {
        e.printStackTrace();
        Logger.createJournalErreur(e.getMessage(), "MSG_ID_COLLECTE", e);
      }
    }

    if (!erreur) {
      // on supprime le gz s'il n'y a pas eu d'erreur
      if (!delete()) {
        System.err.println("Impossible de supprimer le fichier de sauvegarde " + getAbsolutePath() + " apr\ufffds une d\ufffdcompression r\ufffdussie");
        Logger.createJournalErreur("LOG_2030##" + getAbsolutePath(), "MSG_ID_COLLECTE");
      }
    } else {
      // A partial .txt would be collected as a whole file: it goes, and the .gz is read again later.
      if (out != null) new File(outFilename).delete();
      Logger.createJournalErreur("LOG_2031##" + getAbsolutePath(), "MSG_ID_COLLECTE");
    }
  }

  public SipFile(File file) throws TorvavelException {
    this(file.getAbsolutePath());
  }

  /**
   * Does not parse the name: extension stays null, so all three extension tests return false and
   * source and parsip are 0.
   */
  public SipFile(File parent, String child) {
    super(parent, child);
  }

  public boolean isTmp() {
    return "tmp".equals(extension);
  }

  public boolean isTxt() {
    return "txt".equals(extension);
  }

  public boolean isGz() {
    return "gz".equals(extension);
  }

  public int getSource() {
    return source;
  }

  public void setSource(int source) {
    this.source = source;
  }

  public int getParSip() {
    return parSip;
  }

  public void setParSip(int parSip) {
    this.parSip = parSip;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

}
