package com.elranex.component.cst.uitemplates;

/**
 * Shared keys and unique IDs used by the UI templates.
 * 
 */
public final class Constants {

    /**
     * Not instantiable.
     * 
     */
    private Constants() {
        // Empty
    }

    /**
     * name of the unique snippet of text used to prevent the app data key of
     * the variables from conflicting
     * 
     */
    public static final String UNIQUE_SNIPPET = "~!@#$*_";

    /**
     * Unique ID for 'About" editor tab
     * 
     */
    public static final String ABOUT_TAB_UNIQUE_ID = UNIQUE_SNIPPET
            + "About_Tab_" + UNIQUE_SNIPPET;

    /**
     * Unique ID for 'Parameters" editor tab
     * 
     */
    public static final String PARAMETERS_TAB_UNIQUE_ID = UNIQUE_SNIPPET
            + "Parameters_Tab_" + UNIQUE_SNIPPET;

    /**
     * Unique ID for 'Execution" editor tab
     * 
     */
    public static final String EXECUTION_TAB_UNIQUE_ID = UNIQUE_SNIPPET
            + "Execution_Tab_" + UNIQUE_SNIPPET;

    /**
     * Application name under which the tab's app data is stored on the
     * variables.
     * 
     */
    public static final String APP_NAME = UNIQUE_SNIPPET + "APP_UITemplates";

    /**
     * app data key
     * 
     */
    public static final String APP_KEY_UNIQUE_ID = UNIQUE_SNIPPET
            + "%^&()TabID";
}
