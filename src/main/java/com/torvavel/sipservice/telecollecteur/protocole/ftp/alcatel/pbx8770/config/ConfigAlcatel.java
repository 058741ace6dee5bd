/*
 * Supplies per-codec R-factor values read from the ALCATEL section of "conf qos.ini" in the
 * application's conf directory, with built-in defaults. getInstance builds one shared instance on
 * first use, taking the application directory from the first General record of the Spring
 * "generalService" bean. getRFactorByCodec maps a ChampAlcatel codec constant to the matching
 * value of that shared instance.
 */
package com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.config;

import com.torvavel.sipservice.telecollecteur.protocole.ftp.alcatel.pbx8770.ChampAlcatel;
import com.torvavel.vtp.metier.stats.General;
import com.torvavel.vtp.metier.stats.service.IGeneralService;
import com.torvavel.vtp.metier.util.IniFile;
import com.torvavel.vtp.metier.util.JournalUtil;
import com.torvavel.vtp.metier.util.Logger;
import com.torvavel.sipservice.SpringContextManager;

import java.io.File;

/**
 * Traitement des propriétés liées à la collecte de données Alcatel
 */
public class ConfigAlcatel extends IniFile {
	
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls build only
	 * one instance.
	 */
	private static ConfigAlcatel instance = null;
	/**
	 * These initial values stay in use for any key not read because loading failed first.
	 */
	private double rFactorCodecG7111_PCMA = 94.3;
	private double rFactorCodecG7111_PCMU = 93.2;
	private double rFactorCodecG723_1 = 79.3;
	private double rFactorCodecG729_A = 84.3;
	
	
	public ConfigAlcatel(){
		super( true );
	}
	
	public  ConfigAlcatel( String repApp ){
		this();
		initFichierConfig(repApp);
	}
	
	public static synchronized ConfigAlcatel getInstance(){
		if ( instance == null ){
			// Assigned before loading, so a failed load still leaves a usable instance with
			// defaults, and later calls never retry the load.
			instance = new ConfigAlcatel();
			
			// recherche du fichier de configuration dans le répertoire de l'application 
			IGeneralService generalService =(IGeneralService) SpringContextManager.getBean("generalService");
			General general = generalService.getFisrtGeneral();
			String repApp = general.getCheminapplication();
			instance.initFichierConfig(repApp);
		}
		return instance;
	}
	
	private boolean initFichierConfig( String repApp ){
		// For example, repApp "/opt/app" gives "/opt/app/conf/conf qos.ini" where the separator is
		// "/".
		String pathConfFile = repApp + File.separator  + "conf" + File.separator  + "conf qos.ini";
		
		try {
			charger( pathConfFile ); 
			
			// les coefficients R par codec
			this.rFactorCodecG7111_PCMA = getParaDouble( "ALCATEL", "rfactor.codecs.G711_PCMA", 94.3  );
			this.rFactorCodecG7111_PCMU = getParaDouble( "ALCATEL", "rfactor.codecs.G711_PCMU", 93.2  );
			this.rFactorCodecG723_1 = getParaDouble( "ALCATEL", "rfactor.codecs.G723_1", 79.3  );
			this.rFactorCodecG729_A = getParaDouble( "ALCATEL", "rfactor.codecs.G729_A", 84.3  );
		} catch (Exception e1) {
			e1.printStackTrace();
			// Any failure while reading is logged to the error journal with the file path; callers
			// of this method ignore the false result.
			Logger.createJournalErreur( 
					JournalUtil.getInfo("LOG_115", "QOS ALCATEL", pathConfFile),
					"MSG_ID_TICKET_SPECIFIQUE", e1 );
			return false;
		}
		
		return true;
	}
	

	
	public double getrFactorCodecG7111_PCMA() {
		return rFactorCodecG7111_PCMA;
	}

	public double getrFactorCodecG7111_PCMU() {
		return rFactorCodecG7111_PCMU;
	}

	public double getrFactorCodecG723_1() {
		return rFactorCodecG723_1;
	}

	public double getrFactorCodecG729_A() {
		return rFactorCodecG729_A;
	}

	public double getRFactorByCodec( Integer codec ){
		// Unmatched codecs keep 94.3, the same value as the G.711 PCMA default, and are reported
		// on standard error.
		double rFactor = 94.3;
		
    	if ( codec == ChampAlcatel.CODEC_G711_A ){
    		// Values come from the shared instance, not from this object, even when this object
    		// was built with its own directory.
    		rFactor = ConfigAlcatel.getInstance().getrFactorCodecG7111_PCMA();
    	} else if ( codec == ChampAlcatel.CODEC_G711_P ){
    		rFactor = ConfigAlcatel.getInstance().getrFactorCodecG7111_PCMU();
    	} else if ( codec == ChampAlcatel.CODEC_G723_1 ){
    		rFactor = ConfigAlcatel.getInstance().getrFactorCodecG723_1();
    	} else if ( codec == ChampAlcatel.CODEC_G729_A ){
    		rFactor = ConfigAlcatel.getInstance().getrFactorCodecG729_A();
    	} else {
    		System.err.println( "Le codec avec la valeur [" + codec + "] est introuvable !!!"  );
    	} 
    	
		return rFactor;
	}
	
}
