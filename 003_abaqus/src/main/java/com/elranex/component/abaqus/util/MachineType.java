package com.elranex.component.abaqus.util;

import com.elranex.sdk.resmgr.ResMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration encodes the supported machine/platform and Abaqus release combinations.
 */
public enum MachineType {
    /**
     * Constants run in ascending release order, with Linux and Windows paired per release. The
     * version strings are the form compareReleases parses.
     */
    Linux64Abq612(64, MachineType.OS_TYPE_LINUX, "6.12"),
    Win64Abq612(64, MachineType.OS_TYPE_WINDOWS, "6.12"),
    Linux64Abq6121(64, MachineType.OS_TYPE_LINUX, "6.12-1"),
    Win64Abq6121(64, MachineType.OS_TYPE_WINDOWS, "6.12-1"),
    Linux64Abq6122(64, MachineType.OS_TYPE_LINUX, "6.12-2"),
    Win64Abq6122(64, MachineType.OS_TYPE_WINDOWS, "6.12-2"),
    Linux64Abq6123(64, MachineType.OS_TYPE_LINUX, "6.12-3"),
    Win64Abq6123(64, MachineType.OS_TYPE_WINDOWS, "6.12-3"),
    
    Linux64Abq613(64, MachineType.OS_TYPE_LINUX, "6.13"),
    Win64Abq613(64, MachineType.OS_TYPE_WINDOWS, "6.13"),
    Linux64Abq6131(64, MachineType.OS_TYPE_LINUX, "6.13-1"),
    Win64Abq6131(64, MachineType.OS_TYPE_WINDOWS, "6.13-1"),
    Linux64Abq6132(64, MachineType.OS_TYPE_LINUX, "6.13-2"),
    Win64Abq6132(64, MachineType.OS_TYPE_WINDOWS, "6.13-2"),
    Linux64Abq6133(64, MachineType.OS_TYPE_LINUX, "6.13-3"),
    Win64Abq6133(64, MachineType.OS_TYPE_WINDOWS, "6.13-3"),
    Linux64Abq6134(64, MachineType.OS_TYPE_LINUX, "6.13-4"),
    Win64Abq6134(64, MachineType.OS_TYPE_WINDOWS, "6.13-4"),
    Linux64Abq6135(64, MachineType.OS_TYPE_LINUX, "6.13-5"),
    Win64Abq6135(64, MachineType.OS_TYPE_WINDOWS, "6.13-5"),
    Linux64Abq6136(64, MachineType.OS_TYPE_LINUX, "6.13-6"),
    Win64Abq6136(64, MachineType.OS_TYPE_WINDOWS, "6.13-6"),
    
    Linux64Abq614(64, MachineType.OS_TYPE_LINUX, "6.14"),
    Win64Abq614(64, MachineType.OS_TYPE_WINDOWS, "6.14"),
    Linux64Abq6141(64, MachineType.OS_TYPE_LINUX, "6.14-1"),
    Win64Abq6141(64, MachineType.OS_TYPE_WINDOWS, "6.14-1"),
    Linux64Abq6142(64, MachineType.OS_TYPE_LINUX, "6.14-2"),
    Win64Abq6142(64, MachineType.OS_TYPE_WINDOWS, "6.14-2"),
    Linux64Abq6143(64, MachineType.OS_TYPE_LINUX, "6.14-3"),
    Win64Abq6143(64, MachineType.OS_TYPE_WINDOWS, "6.14-3"),
    Linux64Abq6144(64, MachineType.OS_TYPE_LINUX, "6.14-4"),
    Win64Abq6144(64, MachineType.OS_TYPE_WINDOWS, "6.14-4"),
    Linux64Abq6145(64, MachineType.OS_TYPE_LINUX, "6.14-5"),
    Win64Abq6145(64, MachineType.OS_TYPE_WINDOWS, "6.14-5"),

    Linux64Abq2016(64, MachineType.OS_TYPE_LINUX, "2016"),
    Win64Abq2016(64, MachineType.OS_TYPE_WINDOWS, "2016"),
    Linux64Abq2017(64, MachineType.OS_TYPE_LINUX, "2017"),
    Win64Abq2017(64, MachineType.OS_TYPE_WINDOWS, "2017"),
    Linux64Abq2018(64, MachineType.OS_TYPE_LINUX, "2018"),
    Win64Abq2018(64, MachineType.OS_TYPE_WINDOWS, "2018"),
    Linux64Abq2019(64, MachineType.OS_TYPE_LINUX, "2019"),
    Win64Abq2019(64, MachineType.OS_TYPE_WINDOWS, "2019"),
    Linux64Abq2020(64, MachineType.OS_TYPE_LINUX, "2020"),
    Win64Abq2020(64, MachineType.OS_TYPE_WINDOWS, "2020"),
    Linux64Abq2021(64, MachineType.OS_TYPE_LINUX, "2021"),
    Win64Abq2021(64, MachineType.OS_TYPE_WINDOWS, "2021"),
	Linux64Abq2022(64, MachineType.OS_TYPE_LINUX, "2022"),
    Win64Abq2022(64, MachineType.OS_TYPE_WINDOWS, "2022"),
	Linux64Abq2023(64, MachineType.OS_TYPE_LINUX, "2023"),
    Win64Abq2023(64, MachineType.OS_TYPE_WINDOWS, "2023"),
    
    // used when no machine is targeted
    UnSpecified{
        // UnSpecified uses the no-argument constructor (bitness -1, osType -1, version null). It
        // overrides this method, which would otherwise take the Linux branch with those values.
        @Override
        public String getDisplayName(){
            return ResMgr.getMessage(MachineType.CLASS, 49345, "No Machine Targeted");  //$NON-NLS-1$      
        }
    };
    
    private static final transient Class<?> CLASS = MachineType.class;
    private final int bitness;
    private final int osType;
    private final String version;
    /**
     * These are compile-time constants, so the constant declarations above can use them before the
     * other static fields are set.
     */
    private final static int OS_TYPE_WINDOWS = 0;
    private final static int OS_TYPE_LINUX = 1;
    
    private MachineType(final int bitness, final int osType, final String version) {
    	// Only 0 (Windows) and 1 (Linux) are accepted; any other value fails enum initialisation.
    	if (osType < OS_TYPE_WINDOWS || osType > OS_TYPE_LINUX) {
    		throw new AssertionError("Unknown OS type");
    	}
    	this.bitness = bitness;
    	this.osType = osType;
    	this.version = version;
    }
    
    private MachineType() {
    	this.bitness = -1;
    	this.osType = -1;
    	this.version = null;
    }
    
    /**
     * Gets the bitness of this MachineType
     * @return a valid representation of the bitness of this enum instance or an invalid value for unspecified
     */
    public int getBitness() {
    	return this.bitness;
    }
    
    public int getOsType() {
    	return osType;
    }
    
    public String getVersion() {
    	return this.version;
    }
    
	/**
	 * Returns this enum's display name
	 * @return this enum's display name
	 */
	public String getDisplayName() {
		String result;
		// Every osType other than Windows is shown as Linux.
		if (this.osType == OS_TYPE_WINDOWS) {
			result = ResMgr.getMessage(CLASS,99709, "Windows {0}bit, Abaqus {1}", new Object[] {this.bitness, this.version});
		} else {
			result = ResMgr.getMessage(CLASS,99708, "Linux {0}bit, Abaqus {1}", new Object[] {this.bitness, this.version});
		}    	
    	
		return result;
	}
	
	private static final Map<String, MachineType> stringToEnum = new HashMap<String, MachineType>();
	static {
	    // Built in a static block because enum constructors cannot reach static fields. Keys are
	    // the constant names, e.g. "Win64Abq2016".
	    for (MachineType m : values()) {
	    	stringToEnum.put(m.toString(), m);
	    }
	}
	
	/**
	 * Gets the enumeration matching the given string
	 * @param val the string corresponding to the MachineType Enum constant to return
	 * @return a valid enumeration from the MachineType Enum or MachineType.UnSpecified if no matching enum is found
	 */
    public static MachineType fromString(String val) {
        // Unknown names and null both fall back to UnSpecified rather than throwing.
        MachineType tmp = stringToEnum.get(val);
        if (tmp == null) {
        	tmp = UnSpecified;
        }
        return tmp;
    }
    
    /**
     * Returns a positive integer if release1 is newer than release2, 0 if the are the same, and
     * a negative number if release2 is the newer release
     * @param release1 the first release to compare
     * @param release2 the second release to compare
     * @return a positive int if release1 is newer than release2, 0 if the versions are the same or
     * a negative int is release 2 is newer
     */
    public static int compareReleases(String release1, String release2) {
    	//Abaqus 6.12-1
    	//Abaqus 2016
    	//2016
    	//6.12-1
    	
    	//first check if they are "Abaqus #.####-#
    	String abqr1 = release1;
    	// Accepts "Abaqus 6.12-1", "6.12-1", "Abaqus 2016" or "2016". The major release is the
    	// text before the first dot.
    	int abqIdx = release1.indexOf("Abaqus");
    	if (abqIdx >= 0) {    		
    		//strip off leading part of string
    		abqr1 = release1.substring(abqIdx + "Abaqus".length()).trim();
    	}
    	String[] pieces = abqr1.split("\\.");
    	// Non-numeric pieces make parseInt throw NumberFormatException.
    	int abqrel1 = Integer.parseInt(pieces[0]);
    	
    	String abqr2 = release2;
    	abqIdx = release2.indexOf("Abaqus");
    	if (abqIdx >= 0) {
    		abqr2 = release2.substring(abqIdx + "Abaqus".length()).trim();
        }
    	String[] pieces1 = abqr2.split("\\.");
    	int abqrel2 = Integer.parseInt(pieces1[0]);
    	
    	
    	// The major release decides first, e.g. "6.14" against "2016" gives -1.
    	if (abqrel1 > abqrel2) {
    		return 1;
    	} else if (abqrel1 < abqrel2) {
    		return -1;
    	}
    	
    	//check minor; a release without one (e.g. 2016) counts as minor 0
    	abqrel1 = 0;
    	// Text after "-" is ignored, so "6.12-1" and "6.12-3" compare equal, while "6.13" against
    	// "6.12-2" gives 1.
    	if (pieces.length > 1) {
    		String[] pieces2 = pieces[1].split("-");
    		abqrel1 = Integer.parseInt(pieces2[0]);
    	}
    	abqrel2 = 0;
    	if (pieces1.length > 1) {
    		String[] pieces2 = pieces1[1].split("-");
    		abqrel2 = Integer.parseInt(pieces2[0]);
    	}
    	

    	if (abqrel1 > abqrel2) {
    		return 1;
    	} else if (abqrel1 < abqrel2) {
    		return -1;
    	} else {
    		return 0;
    	}  	
    	
    	
    }
}
