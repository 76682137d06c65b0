/*
 * Holds shared string constants for Abaqus file suffixes, parameter tags, placeholders and error
 * messages, plus helpers that sort MachineType display names. getMachineTypes and getParsers pick
 * display names that contain a comma, split them by where the first dot falls, and cache the
 * trimmed results in public static sets. fillSupportedAbqReleases applies the analysis rule, or a
 * "2016" match, to fill a combo box.
 */
package com.elranex.component.abaqus.util;

import com.elranex.common.gui.EComboBox;

import java.util.HashSet;
import java.util.Set;

public class AbaqusConstants {

    public static final String UNDERSCORE_ODB = "_odb";

    public static final String DOT_ODB = ".odb";

    public static final String DOT_CAE = ".cae";

    public static final String DOT_DAT = ".dat";

    public static final String DOT_STA = ".sta";

    public static final String FILE_NAME_SEPARATOR = "::";

    public static final String PARAM_FILE = "params.txt";

    public static final String ODB_FILE_PROP = "OdbFileNamesProperty";

    public static final String ABAQUS_BAT = "abaqus.bat";

    public static final String DOT_INP = ".inp";

    public static final String UNDERSCORE_INP = "_inp";
    
    /**
     * Platform line separator read once at class load, so text built with it differs between
     * Windows and other systems.
     */
    public static final String NEW_LINE_CHARACTER = System.getProperty("line.separator");

    public static final String INPUT_EQUAL_TO = "INPUT=";
    
    public static final String MAT_PLY_INFO = "Material Ply Information";
    
    public static final String MAT_PLY_DELIMITER = " ##$## ";
    
    public static final String LAYUP_STRING = "layup";

    public static final String NO_ROOT_FILE = "Root cannot be resolved.";
    
    /**
     * A single backslash character; the Java literal needs the escape.
     */
    public static final String BACK_SLASH = "\\";
    
    /**
     * Two backslash characters in a row, twice BACK_SLASH.
     */
    public static final String DOUBLE_BACK_SLASH = "\\" + "\\";
    
    public static final String FRONT_SLASH = "/";
    
    public static final String NOT_CATIA_V5_PARAM = "# parameter is a CATIA V5 parameter";
    
    public static final String CATIA_V5_PARAM_TAG = "CATParam";
    
    public static final String NAME_TAG = "Name";
    
    public static final String VALUE_TAG = "Value";
    
    public static final String CAE_MODEL_TAG = "CAEModel";
    
    public static final String CAE_PART_TAG = "CAEPart";
    
    public static final String ROOT_CAD_FILE_TAG = "RootCADFile";
    
    public static final String PART_FILE_TAG = "CADPrtFile";
    
    public static final String RESOLVED_ROOT_CAD_TAG = "ResolvedRootCADName";
    
    public static final String RESOLVED_CAD_TAG = "ResolvedCADName";
    
    public static final String GEOMETRY_FILE_TAG = "GeometryFile";

    /**
     * Cache filled lazily by getMachineTypes; it is public and mutable, so anything added from
     * elsewhere also stops the fill from running.
     */
    public static final Set<String> MACHINETYPES = new HashSet<String>();
    
    public static Set<String> getMachineTypes() {
    	// A non-empty set counts as already filled; if no display name qualifies, the set stays
    	// empty and the scan repeats on every call.
    	if (MACHINETYPES.size() > 0) {
    		return MACHINETYPES;
    	}
        MachineType[] machineTypes = MachineType.values();
        for (MachineType machineType : machineTypes) {
            String guiNameToShow = machineType.getDisplayName();
            // Analysis types need a comma in the name and a first dot that is not exactly three
            // characters from the end. Example "v, Abaqus 6.14-2": length 16, dot at 11, 16-3 =
            // 13, so it qualifies. Names with no dot give -1 and also qualify.
            if (guiNameToShow.contains(",") && guiNameToShow.indexOf(".") != guiNameToShow.length()-3) {
                StringBuffer k = new StringBuffer(guiNameToShow);
                String removeDots = k.toString().replace(".","");
                // Dots are removed before cutting after "Abaqus ", so the example stores "614-2".
                MACHINETYPES.add(removeDots.substring(removeDots.indexOf("Abaqus ")
                        + "Abaqus ".length()));
            }
        }
        return MACHINETYPES;
    }

    public static final String TEXT_FILE_FOR_CAT_PARAMS = "@@@@@TEXTFILENAME@@@@@";
    
    public static final String PAR_ABQ_FILE_NAME = "@@@@@PARABQFILENAME@@@@@";
    
    public static final String MOD_PRTS_PAR_ABQ_TXT_FILE = "modelPartsAndPar_abqFile.txt";
    
    public static final String CAD_CONN_ERR = "Error while enabling CAD connection.";
    
    public static final String INVALID_PORT_NUM = "CAD Connection port number not specified";
    
    public static final String CATPARAMS_UPDATE_ERR = "Error while updating CATIA V5 parameters.";
    
    public static final String CAT_INSTANCE_ERR = "One or more instance of CATIA V5 already " +
    		"running on machine. All other instances of CATIA V5 must be closed.";
    
    public static final String ASM_MESH_FAIL = "Either the assembly or mesh regeneration failed.";
    
    public static final String SELECTED_SW_GEO = "swGeo";
    
    public static final String USE_SAI = "sw2Abq";

    public static final Set<String> PARSERS = new HashSet<String>();
    public static Set<String> getParsers() {
    	if (PARSERS.size() > 0) {
    		return PARSERS;
    	}
        MachineType[] machineTypes = MachineType.values();
        for (MachineType machineType : machineTypes) {
            String guiNameToShow = machineType.getDisplayName();
            // Parsers are the complement among comma names: the first dot sits just before the
            // last two characters, as in "p, Abaqus 6.14" (length 14, dot at 11, 14-3 = 11).
            if (guiNameToShow.contains(",") && guiNameToShow.indexOf(".") == guiNameToShow.length()-3) {
                // Here the cut after "Abaqus " comes first and the dots are removed afterwards, so
                // the example gives "614".
                PARSERS.add(guiNameToShow.substring(guiNameToShow.indexOf("Abaqus ")
                        + "Abaqus ".length()).replace(".", ""));
            }
        }
        return PARSERS;
    }
    
    public static void fillSupportedAbqReleases(EComboBox machineTypeComboCtrl) {
    	MachineType[] machineTypes = MachineType.values();
        int size = machineTypes.length;
        for (int i = 0; i < size; i++) {
            MachineType mc = machineTypes[i];
            String guiNameToShow = mc.getDisplayName();
            String machineTypeToStore = mc.toString();
            // Accepts names that pass the analysis rule from getMachineTypes, and also any name
            // containing 2016 whatever its dot position.
            if ((guiNameToShow.contains(",") && guiNameToShow.indexOf(".") != guiNameToShow.length()-3) || //for analysis
            		guiNameToShow.contains("2016")) {   //for parser
                // The stored value is the enum's toString from its first "Abq" onward. The shown
                // label is the second piece of the display name split on ", ".
                machineTypeToStore = machineTypeToStore.substring(machineTypeToStore.indexOf("Abq"));
                // Adds an entry only when containsAppData reports that stored value absent, so
                // enum constants sharing an "Abq" suffix are listed once.
                if (!machineTypeComboCtrl.containsAppData(machineTypeToStore)) {
                    machineTypeComboCtrl.addItem(guiNameToShow.split(", ")[1], machineTypeToStore);
                }
            }
        }
    }
}
