/*
 * Polls one collection directory for SIP trace files and moves each through its stages until the
 * application status leaves START. On each pass, names matching the SipFile pattern are taken
 * oldest first. A .gz is unpacked to a .txt for a later pass, and a .txt is renamed to .tmp. A
 * .tmp goes to the thread manager unless that path is already being collected. Any failure renames
 * the file to .err. Before polling starts, .ser files with no matching .txt or .tmp are deleted.
 */
package com.torvavel.sipservice.collecteur;

import com.torvavel.sipservice.AppSip;
import com.torvavel.sipservice.journal.Logger;
import com.torvavel.sipservice.thread.SipCollecteurThreadManager;
import com.torvavel.sipservice.trame.TrameSipRunnable;
import com.torvavel.vtp.metier.exception.TorvavelException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCollecteur implements Runnable {

  private String rep;

  /**
   * Builds a SipFile from a fixed path and prints which extension was parsed; a name that does not
   * match ends in the printed exception.
   */
  public static void main(String[] args) {
    try {
      SipFile sipFile = new SipFile("C:\\usr\\local\\vtp-manager\\sip\\collecte\\sip-0-1.txt");
      System.out.println("tmp ? " + sipFile.isTmp());
      System.out.println("txt ? " + sipFile.isTxt());
    } catch (TorvavelException e) {
      e.printStackTrace();
    }
  }

  /**
   * Process-wide values read through the static getters below; they start as an empty string and
   * null.
   */
  public static String LAST_CSEQ = "";
  public static Date LAST_TICKET_SIP_DATE = null;

  public SipCollecteur(String rep) {
      this.rep = rep;
  }

  public void run() {
    // Only full-name matches are kept, so .ser and .err files are never picked up by the polling
    // loop.
    final Pattern patFiltreFichierSip = Pattern.compile("[A-Za-z0-9_]*([0-9]{4}-[0-9]{2}-[0-9]{2}_)?sip-([0-9]{1,3})-([0-9]{1,})\\.((txt|tmp|gz))");
    File repCol = new File(rep);
    nettoyerFichierDeConfig(repCol);

    while (AppSip.instance.getStatus() == AppSip.Status.START) {
      File[] fics = repCol.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {

          return patFiltreFichierSip.matcher(name).matches();
        }
      });
      // A missing or unreadable directory gives no file this pass.
      if (fics == null) fics = new File[0];
      SipCollecteurThreadManager tm = SipCollecteurThreadManager.getInstance();
      // Oldest modification first, e.g. a file modified at 1000 ms is handled before one at 2000
      // ms.
      Arrays.sort(fics, new Comparator<File>() {
        public int compare(File o1, File o2) {
          return Long.compare(o1.lastModified(), o2.lastModified());
        }
      });
      for (File ficSip : fics) {
        SipFile sipFile = null;
        try {
          sipFile = new SipFile(ficSip);
          if (sipFile.isGz()) {
            decompresserGz(sipFile);
            // le fichier txt obtenu sera traité lors d'un prochain passage
          } else {
            if (sipFile.isTxt()) {
              // on renomme le fichier en .tmp
              String nomTmp = sipFile.getName().replaceAll("\\.txt$", ".tmp");
              File ficSipTmp = new File(rep + File.separator + nomTmp);
              // An existing .tmp of the same name means that file is already in progress; the .txt
              // waits for a later pass.
              if (ficSipTmp.exists()) {
                continue;
              }

              // The rename marks the file as taken, so the next pass sees a .tmp instead of
              // starting it again; a failed rename skips the file this pass.
              if (!ficSip.renameTo(ficSipTmp)) {
                System.err.println("Impossible de renommer le fichier " + sipFile.getAbsolutePath() + " en tmp");
                Logger.createJournalErreur("LOG_2028##" + sipFile.getAbsolutePath(), "MSG_ID_COLLECTE");
                continue;
              }

              // si c'etait un txt maintenant, c'est un tmp
              sipFile = new SipFile(ficSipTmp);
            }
            // A .tmp matches the filter on every pass, so this check keeps a second thread off the
            // same path.
            if (!tm.isCollecteEnCours(sipFile.getAbsolutePath())) {
              tm.runNewThread(new TrameSipRunnable(sipFile));
            }
          }
        } catch (Exception e) {
          // sipFile is still null when the name could not be built into a SipFile.
          File fic = (sipFile != null) ? sipFile : ficSip;
          Logger.createJournalErreur("LOG_2029##" + fic.getAbsolutePath() + "@@" + e.getMessage(), "MSG_ID_COLLECTE", e);
          e.printStackTrace();
          // on renomme le fichier en .err
          File ficSipErr = new File(fic.getAbsolutePath().replaceAll("\\.(tmp|txt|gz)$", ".err"));
          if (ficSipErr.exists()) {
            ficSipErr.delete();
          }
          fic.renameTo(ficSipErr);
        }
      }
      // The status is checked again only after this two-second wait.
      pause(2000);
    }
  }

  private void decompresserGz(SipFile sipFile) {
    sipFile.decompresserGz();
  }

  /**
   * Splits a name like sip-3-12.txt into {"3", "12", "txt"}; dated, prefixed or .gz names give
   * null.
   */
  private String[] getSourceParSipEtExtension(String name) {
    String[] retour = null;
    Pattern pat = Pattern.compile("sip-([0-9]{1,3})-([0-9]{1,})\\.((txt|tmp))");
    Matcher mat = pat.matcher(name);
    if (mat.matches() && mat.groupCount() == 4) {
      retour = new String[] {
          mat.group(1), mat.group(2), mat.group(3)
      };
    }
    return retour;
  }

  /**
   * Returns the text from the last dot on, dot included, e.g. ".tmp"; null for null, blank or
   * dotless names.
   */
  private static String getExtension(String name) {
    if (name == null || name.trim().isEmpty()) return null;
    int posSep = name.lastIndexOf(".");
    if (posSep != -1) {
      return name.substring(posSep);
    }
    return null;
  }

  /**
   * Supprime les fichiers sip-xx-yy.ser qui n'ont plus de fichier .txt ou .tmp correspondant
   * 
   * @param repCol
   */
  private void nettoyerFichierDeConfig(File repCol) {
    final Pattern pat = Pattern.compile("sip-[0-9]{1,3}-[0-9]{1,}\\.(ser)");
    File[] fics = repCol.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {

        return pat.matcher(name).matches();
      }
    });
    if (fics == null) return;

    for (File ficSer : fics) {
      // The .ser is kept while a .txt or .tmp of the same base name exists.
      File ficTxt = new File(ficSer.getAbsolutePath().replaceAll("\\.ser$", ".txt"));
      File ficTmp = new File(ficSer.getAbsolutePath().replaceAll("\\.ser$", ".tmp"));
      if (!(ficTxt.exists() || ficTmp.exists())) {
        ficSer.delete();
      }
    }
  }

  private void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static String getLastCseq() {
    return LAST_CSEQ;
  }

  public static Date getLastTicketSipDate() {
    return LAST_TICKET_SIP_DATE;
  }
}
