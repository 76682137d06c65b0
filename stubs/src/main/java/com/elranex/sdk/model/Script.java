// Stand-in for the host's script: its text, its language (kept in a first-line marker when stored) and the parameter reference syntax.
package com.elranex.sdk.model;

import com.elranex.sdk.log.Log;
import com.elranex.sdk.model.exceptions.ScriptException;

public class Script {
    /** The first line of a stored script that names its language. */
    private static final String MARKER = "#language: ";

    /** The languages the host runs scripts in: Java-like (through BeanShell) and Jython. */
    public enum Language {
        DYNAMICJAVA("DynamicJava"),
        JYTHON("Jython");

        private final String name;

        Language(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        /** The language of that name (case ignored), or null. */
        public static Language find(String name) {
            for (Language l : values()) {
                if (l.name.equalsIgnoreCase(name) || l.name().equalsIgnoreCase(name)) {
                    return l;
                }
            }
            return null;
        }

        public ScriptEvaluator createEvaluator(Log log) throws ScriptException {
            return new ScriptEvaluator(this, log);
        }
    }

    private final Language language;
    private final String text;

    /** A stored script: a language marker on its first line wins over the default language. */
    public Script(String stored, Language defaultLanguage) throws ScriptException {
        Language l = defaultLanguage;
        String t = stored == null ? "" : stored;
        if (t.startsWith(MARKER)) {
            int nl = t.indexOf('\n');
            String name = (nl < 0 ? t.substring(MARKER.length()) : t.substring(MARKER.length(), nl)).trim();
            l = Language.find(name);
            if (l == null) {
                throw new ScriptException("Unknown script language " + name);
            }
            t = nl < 0 ? "" : t.substring(nl + 1);
        }
        this.language = l;
        this.text = t;
    }

    public Script(Language language, String text) {
        this.language = language;
        this.text = text == null ? "" : text;
    }

    public Language getLanguage() {
        return language;
    }

    /** The script's own text, without the marker. */
    public String getText() {
        return text;
    }

    /** The text to store: the language marker line, then the text. */
    public String getScriptString() {
        return MARKER + language.getName() + "\n" + text;
    }

    /** How a script refers to the parameter at a path (agg.member, arr[1]): %::path::%. */
    public static String asParameterSubstitution(String path) {
        return "%::" + path + "::%";
    }
}
