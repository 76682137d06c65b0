package com.elranex.component.fmu.uitemplates;

/**
 * Every tag and key here starts with UNIQUE_SNIPPET. Changing it changes the tags under which
 * properties are saved and looked up, so values stored under the old tags would no longer be
 * found.
 */
public final class Constants
{
	/**
	 * prevent direct instantiation of this final class
	 */
	private Constants(){}

	/**
	 * This string can be used as a prefix or suffix of an Elranex property tag to make it unique among all
	 *  the properties used by other components.
	 */
	public static final String UNIQUE_SNIPPET = "~!@#$*_";
	
	/**
	 * Elranex property tag for data to be shown in the "About" tab
	 */
	public static final String ABOUT_TAB_UNIQUE_ID = UNIQUE_SNIPPET + "About_Tab_" + UNIQUE_SNIPPET;
	
	/**
	 * Elranex property tag for data to be shown in the "Parameters" tab
	 */
	public static final String PARAMETERS_TAB_UNIQUE_ID = UNIQUE_SNIPPET +  "Parameters_Tab_" + UNIQUE_SNIPPET;
	
	/**
	 * String to be used as the Elranex App tag of Elranex properties to make them unique
	 */
	public static final String APP_NAME = UNIQUE_SNIPPET +  "APP_UITemplates";
	
	/**
	 * String to be used as an App name key for Elranex properties to make them unique
	 */
	public static final String APP_KEY_UNIQUE_ID = UNIQUE_SNIPPET + "%^&()TabID";
}
