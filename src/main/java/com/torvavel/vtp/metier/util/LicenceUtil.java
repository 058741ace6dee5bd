/*
 * Builds a licence code tied to the machine. construireJeton concatenates the disk identifier, the
 * total size of the root filesystem, the OS name, and serial and upgrade details taken from a
 * General object. encoder then folds that token into a ten-character code, and getCode chains the
 * two steps. Two environment flags change the behaviour: one replaces the disk size with a fixed
 * marker, and the other prints the parts of the token to standard output.
 */
package com.torvavel.vtp.metier.util;

import com.torvavel.vtp.metier.exception.TorvavelException;
import com.torvavel.vtp.metier.hardware.infos.Hardware;
import com.torvavel.vtp.metier.stats.General;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenceUtil {
	/**
	 * For this serial the token carries the serial alone, with no upgrade date.
	 */
	private static final String serieDefaut="#400A-00-70000";
	public static final String SOCIETE="SOCIETEX";
	private static final String PRODUIT="VTP";
	/**
	 * The OS properties are read once when the class loads; OS_NOM goes into the token.
	 */
	public static final String OS_NOM=System.getProperty("os.name");
	public static final String OS_VERSION=System.getProperty("os.version");
	public static final String OS_ARCH=System.getProperty("os.arch");
	public static String interfaceReseau="eth0";
	static {
		if ("6.1".equals(OS_VERSION)) {
			// Windows 7
			interfaceReseau="eth3";
		}
	}
    public static String numeroDisque() {
    	// Returns whatever Hardware.getNumDisque gives.
    	String numDisque=Hardware.getNumDisque();
		return numDisque;
    	
    }
	/**
	 * Folds the input into 53 bits that all start false: each of the low 8 bits of each char is
	 * XORed into 7 positions, so a set bit flips those positions and a clear bit changes nothing.
	 */
	public static String encoder(String chaine) {
        int maxBit=53;
        int index=0;
        boolean currentBit=false;
        Boolean[] bitArray=new Boolean[maxBit];
        for (int bitArr=0;bitArr<bitArray.length;bitArr++) {
        	bitArray[bitArr]=false;
        }
        for (int indexChar=0;indexChar<chaine.length();indexChar++) {
        	for (int indexBit=0;indexBit<8;indexBit++) {
        		if (bitAt(chaine.charAt(indexChar),indexBit)) {
        			currentBit=true;
        		} else {
        			currentBit=false;
        		}
        		// For char 0 and bit 0, the positions are 0, then (0*13+18)%53=18, then
        		// (18*13+18)%53=40, then (40*13+18)%53=8, and so on.
        		index=(indexChar*8+indexBit)%maxBit;
        		for (int loopIndex=1;loopIndex<8;loopIndex++) {
        			bitArray[index]=(bitArray[index]^currentBit);
        			index=(index*13+indexChar+1+17)%maxBit;
        		}
        	}
        }
        String result="";
        // Only the first 50 bits are read, as ten 5-bit groups with the lowest bit first, so the
        // code is always 10 characters long.
        for (int indexChar=0;indexChar<maxBit/5;indexChar++) {
        	int value=0;
        	int bitValue=1;
        	for (int indexBit=0;indexBit<=4;indexBit++) {
        		if (bitArray[indexChar*5+indexBit])
        			value+=bitValue;
        		bitValue=bitValue*2;
        	}
        	char workChar;
        	// Values 0–8 map to '1'–'9' and values 9–31 map to 'A'–'W'; an empty input leaves
        	// every bit false and gives "1111111111".
        	if (value<=8)
        		workChar=(char)("1".charAt(0)+value);
        	else
        		workChar=(char)("A".charAt(0)+(value-9));
        	result+=workChar;
        }
        return result;
    }

	/**
	 * Halves the value bit times, then tests the lowest bit: bitAt('A', 0) is true because 65 is
	 * odd, and bitAt('A', 1) is false because 32 is even.
	 */
	private static boolean bitAt(int octet,int bit) {
		boolean result=false;
		int wByte=octet;
		int wBit=bit;
		while (wBit>0) {
			wByte=wByte/2;
			wBit--;
		}
		if (wByte%2==1)
			result=true;
		else
			result=false;
		return result;
	}
	public static String tailleDisque() {
		// Total size in bytes of the filesystem holding "/", as a decimal string, unless the flag
		// replaces it with a fixed marker.
		if (numFromEnv()) {
			return "VTPNUM";
		}
		File f=new File("/");
		return ""+f.getTotalSpace();
	}
	public static String getCode(General g) throws TorvavelException {
		numeroDisque();
		tailleDisque();
		// The code is the encoder output of the token from construireJeton.
		String unique=construireJeton(g);
        String code = encoder(unique);
        return code;
	}
    public static void main(String[] args) {
        // Prints the code for a fixed sample token.
        String chaine = "VTPNUM"+"282454884352"+"Linux"+"#404B-01-70"+"4414.10B";
        String code = encoder(chaine);
        System.out.println(code);
    }
    /**
     * Si l'environnement a une variable "VTP_DEBUG_LICENCE" = 1
     * @return
     */
    public static boolean debugLicence() {
    	String debugLicenceEnv=System.getenv("VTP_DEBUG_LICENCE");
    	return "1".equals(debugLicenceEnv);
    }
    /**
     * Si l'environnement a une variable "VTP_NUM" = 1
     * @return
     */
    public static boolean numFromEnv() {
    	String debugLicenceEnv=System.getenv("VTP_NUM");
    	return "1".equals(debugLicenceEnv);
    }
    public static String construireJeton(General g) {
    	String numDisque=numeroDisque();
    	String tailleDisque=tailleDisque();
    	// Order matters: disk id, disk size and OS name, then the serial part; a change in any one
    	// of them gives a different code.
    	String jeton=""+numDisque+tailleDisque+OS_NOM;
    	if (g.getSerie()!=null && g.getSerie().equals(serieDefaut)) {
    		jeton+=g.getSerie();
    	} else {
        	// The upgrade date must parse as dd/MM/yyyy, and an unparsable one falls back to the
        	// fixed version string.
        	if (dateValide(g.getDateupgrade())) {
    			Date today=new Date();
    			
    			// The serial and date are kept while now is not after the upgrade date (midnight
    			// of that day), or when that date is on or after the fixed reference date below;
    			// an older date falls back to the fixed version string.
    			if (!today.after(parseDate(g.getDateupgrade()))) {
    				jeton+=g.getSerie()+g.getDateupgrade();
    			} else {
    				// maj expirée ?
    				if (!parseDate("29/01/2019").after(parseDate(g.getDateupgrade()))) {
    					jeton+=g.getSerie()+g.getDateupgrade();
    				} else {
    					// MAJ périodique expirée
    					jeton+=g.getSerie()+"4.60D";
    				}
    				
    			}
        	} else {
        		// date invalide
        		jeton+=g.getSerie()+"4.60D";
        	}
    	}
    	// Debug output only; it does not change the token.
    	if (debugLicence()) {
    		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			System.out.println("[DEBUG LICENCE] DATE : "+sdf.format(new Date()));
			System.out.println("[DEBUG LICENCE] JVM="+System.getProperty("java.version"));
			System.out.println("[DEBUG LICENCE] VTP_JAVA_HOME="+System.getenv("VTP_JAVA_HOME"));
			System.out.println("[DEBUG LICENCE JETON] num. disque="+numDisque);
			System.out.println("[DEBUG LICENCE JETON] taille disque="+tailleDisque);
			System.out.println("[DEBUG LICENCE JETON] OS nom="+OS_NOM);
			System.out.println("[DEBUG LICENCE JETON] num. serie="+g.getSerie());
			System.out.println("[DEBUG LICENCE JETON] date upgrade="+parseDate(g.getDateupgrade()));
			System.out.println("[DEBUG LICENCE JETON] Version.DATE="+"29/01/2019");
    		System.out.println("[DEBUG LICENCE JETON] JETON "+jeton);
    	}
    	return jeton;
    }
	private static Date parseDate(String str) {
		// Text that cannot be parsed yields the current date instead of throwing.
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		try {
			 return sdf.parse(str);
		} catch (ParseException e) {
			return new Date(); // date actuelle
		}
	}
	private static boolean dateValide(String str) {
		// True when the text parses as dd/MM/yyyy; the default lenient parsing accepts
		// out-of-range fields such as day 32, and any other error is printed and counted as
		// invalid.
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		try {
			 sdf.parse(str);
		} catch (ParseException e) {
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;	
	}
}
