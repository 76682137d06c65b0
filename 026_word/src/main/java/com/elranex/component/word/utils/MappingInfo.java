/*
 * Holds a document's file name, full path, a duplicate-free list of variable references and a map
 * from bookmark to string, all starting empty.
 */
package com.elranex.component.word.utils;

import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.HashMap;

public class MappingInfo {

    private ArrayList paramNames;
    private String fileName;
    private String fullPath;
    private HashMap bookMarkMap;

    public MappingInfo() {

        paramNames = new ArrayList();
        fileName = "";
        fullPath = "";
        bookMarkMap = new HashMap();
    }

    public void addParamName(VariableReference varRef) {
        // Duplicates are found through the references' equals.
        if (!paramNames.contains(varRef)) {
            paramNames.add(varRef);
        }
    }

    public void addBookMarkMap(String str, String bookMark) {
        // Keyed by bookmark, so a second string for the same bookmark replaces the first.
        bookMarkMap.put(bookMark, str);
    }

    public void removeBookMarkMap(String bookMark) {
        bookMarkMap.remove(bookMark);
    }

    public HashMap getBookMarkMap() {
        return bookMarkMap;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public ArrayList getParamName() {
        return paramNames;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileFullPath() {
        return fullPath;
    }

    public void setFileFullPath(String path) {
        fullPath = path;
    }

    public void setParamNames(ArrayList list) {
        // Stores the list as given, without the duplicate check of addParamName.
        paramNames = list;
    }

    public void dispose() throws Exception {
        // bookMarkMap is left as it is.
        paramNames = null;
        fileName = null;
        fullPath = null;
    }
}
