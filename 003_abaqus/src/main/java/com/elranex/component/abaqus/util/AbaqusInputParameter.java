/*
 * Extends AbaqusParameter with a "::"-joined list of name titles and an original name, and
 * round-trips both through a text code. toString appends them after the parent's text using "@@",
 * and the code constructor splits on "@@" to restore them.
 */
package com.elranex.component.abaqus.util;

import java.util.ArrayList;

public class AbaqusInputParameter extends AbaqusParameter {
    public static final String DELIMETER = "::";
    private String nameTitles = "";
    private String originalName = "";

    public AbaqusInputParameter(String name, double value) {
        super(name, value);
    }

    public AbaqusInputParameter(String name, int value) {
        super(name, value);
    }

    public AbaqusInputParameter(String name, String type) {
        super(name, type);
    }
    
    public AbaqusInputParameter(boolean b, String name, String value) {
        super(b,name, value);
    }
    
    /**
     * Inverse of toString: the first "@@" piece goes to readCode, the second becomes the name
     * titles and the third the original name. Missing pieces leave the empty defaults.
     */
    public AbaqusInputParameter(String code, boolean b) {
        String[] codeAndNameTitles = code.split("@@");
		readCode(codeAndNameTitles[0], b);
        if (codeAndNameTitles.length > 1) {
            nameTitles = codeAndNameTitles[1];
            // split drops a trailing empty original name
            if (codeAndNameTitles.length > 2) {
                originalName = codeAndNameTitles[2];
            }
        }
        
    }

    /**
     * Joins entries with "::" and then trims the trailing delimiter, e.g. [a, b] builds "a::b::"
     * and keeps "a::b"; an empty list gives "". Entries become text by concatenation, so a null
     * entry becomes "null".
     */
    public void setNameTitles(ArrayList arrayList) {
        StringBuffer nameTitleFlat = new StringBuffer();
        for (int i = 0; i < arrayList.size(); i++) {
            nameTitleFlat.append(arrayList.get(i) + DELIMETER);
        }
        nameTitles = nameTitleFlat.length() > 0
                ? nameTitleFlat.substring(0, nameTitleFlat.length() - DELIMETER.length())
                : "";
    }
    
    public void setNameTitles(String s) {
    	nameTitles = s;
    }

    public String getNameTitles() {
        return nameTitles;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Override
    public String toString() {
		return super.toString()+"@@"+nameTitles+"@@"+originalName;
	}
}
