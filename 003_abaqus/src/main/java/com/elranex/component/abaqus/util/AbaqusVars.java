package com.elranex.component.abaqus.util;

/**
 * Settings shared by the Abaqus component's classes.
 */
public class AbaqusVars {
    /** When true, temporary files (parameter lists, extraction files) are deleted after use. */
    public static boolean CLEANUP = true;
}
