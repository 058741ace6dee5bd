/*
 * Reads SIP service settings from conf/conf.properties under a given directory, loading them into
 * itself as Properties and then parsing each known key into a field with a default and a clamped
 * range. The constructor does all the work, and the getters only return the parsed fields. Field
 * initializers run before the constructor body, so fifoTicketMax starts from AppSip.general, which
 * must already be set. A failure while loading or parsing is journaled rather than thrown, and any
 * field not yet parsed keeps its current value.
 */
package com.torvavel.sipservice;

import com.torvavel.sipservice.journal.JournalLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class SipConfig extends Properties {

	private int port = 18301;
	private int savedDays = 0;
	private long fifoTicketMax = AppSip.general.getJustifs().intValue();
	private int bufferCoefficient = 100;
	private int bufferData = 2048;
	private long collectorInterval = 5;

	/**
	 * pathFile is a base directory, so "/opt/sip" reads /opt/sip/conf/conf.properties on Unix. The
	 * reader is closed in finally even when loading fails.
	 */
	public SipConfig(String pathFile) {
		FileReader fr = null;
		try {
			fr =  new FileReader(pathFile
					+ File.separator + "conf" + File.separator
					+ "conf.properties");
			this.load(fr);
			readProperties();

		} catch (Exception e) {
			JournalLogger.logErrorException("LOG_1##" + pathFile,
					"ERREUR_INTERNE", e);
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each key is applied only when present and non-empty. A non-numeric value throws
	 * NumberFormatException, which the outer catch journals, so any keys after it in this order
	 * are skipped.
	 */
	public void readProperties() {
		try {
			String portStr = this.getProperty("port.sipservice");
			if ((portStr != null) && (portStr.length() > 0)) {
				this.port = Integer.valueOf(portStr);
			}
			String nbjoursSauverStr = this
					.getProperty("nombre.sipService.joursASauvegarder");
			if ((nbjoursSauverStr != null) && (nbjoursSauverStr.length() > 0)) {
				this.savedDays = Integer.valueOf(nbjoursSauverStr);
				// Clamped to 0..365, so -3 becomes 0.
				if (savedDays < 0) {
					savedDays = 0;
					// la sauvegarde ne peut pas dépasser 365 jours
				} else if (savedDays > 365) {
					savedDays = 365;
				}
			}
			// This inner try lets a bad fifo value be journaled without skipping the buffer and
			// interval keys below.
			try {

				String fifoTicketStr = this
						.getProperty("nombre.sipService.fifoTicket");
				// The value is a percentage of getJustifs(), used only when strictly between 0
				// and 100. For example, 20000 and "25" give 5000, and fractions are truncated. Any
				// other value keeps the full amount; an unparsable one does too, and is journaled.
				if ((fifoTicketStr != null) && (fifoTicketStr.length() > 0)) {
					long maxTicketSip = AppSip.general.getJustifs().intValue();
					double pourcentage = Double.valueOf(fifoTicketStr);

					if (pourcentage > 0 && pourcentage < 100) {
						fifoTicketMax = (long) (maxTicketSip * (pourcentage / 100));
					}
				}
			} catch (Exception ex) {
				JournalLogger.logErrorException("LOG_2055", "MSG_ID_CONF_FIC", ex);
			}
			String coefBufferStr = this
					.getProperty("nombre.sipService.coefficientBufferInterne");
			if ((coefBufferStr != null) && (coefBufferStr.length() > 0)) {
				this.bufferCoefficient = Integer.valueOf(coefBufferStr);
				// Clamped to 100..10000, so 50 becomes 100.
				if (bufferCoefficient > 10000) {
					bufferCoefficient = 10000;
				} else if (bufferCoefficient < 100) {
					bufferCoefficient = 100;
				}
			}
			String buferDataStr = this
					.getProperty("nombre.sipService.bufferData");
			if ((buferDataStr != null) && (buferDataStr.length() > 0)) {
				this.bufferData = Integer.valueOf(buferDataStr);
				// Clamped to 2048..8192, so 1000 becomes 2048.
				if (bufferData > (8 * 1024)) {
					bufferData = (8 * 1024);
				} else if (bufferData < (2 * 1024)) {
					bufferData = (2 * 1024);
				}
			}
			String intervalTicketStr = this
					.getProperty("thread.intervalle.sip.collecteur");
			if ((intervalTicketStr != null)
					&& (intervalTicketStr.length() > 0)) {
				this.collectorInterval = Integer.valueOf(intervalTicketStr);
				// Only negative values fall back to 5; zero is kept.
				if (collectorInterval < 0) {
					collectorInterval = 5;
				}

			}
		} catch (Exception e) {
			JournalLogger.logErrorException("LOG_2055", "MSG_ID_CONF_FIC", e);
		}
	}

	public int getPort() {
		return port;
	}

	public int getSavedDays() {
		return savedDays;
	}

	public long getFifoTicketMax() {
		return fifoTicketMax;
	}

	public int getBufferCoefficient() {
		return bufferCoefficient;
	}

	public int getBufferData() {
		return bufferData;
	}

	public long getCollectorInterval() {
		return collectorInterval;
	}

}
