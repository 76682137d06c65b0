/*
 * Exposes one component's "script" property, its scripting language and its per-parameter script
 * types through getters and setters, loading them in initialize and writing them back in apply.
 * initialize parses the stored property string into script text and a language, and loads the type
 * map through ScriptEvaluator. The setters change only these in-memory fields, and apply saves the
 * type map and rebuilds the property string from language and text. initialize must run before
 * setVarType, getVarType or apply, because scriptTypeMap is only assigned there. A failure in
 * either step is rethrown as an SDKException.
 */
package com.elranex.component.script.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.model.ScriptEvaluator;

import java.util.Map;

/**
 * API for manipulating the Script component.
 */
public class ScriptAPI extends DefaultComponentAPI {

    private static final transient Class CLASS = ScriptAPI.class;


    /**
     * Holds the name of each Script.Language constant in enum order, built once by the static
     * block; getSupportedLanguages returns this same array instance rather than a copy.
     */
    private static final String[] SUPPORTED_LANGUAGES;
    static {
        Script.Language[] languages = Script.Language.values();
        SUPPORTED_LANGUAGES = new String[languages.length];
        for (int i=0; i<languages.length; i++) {
            SUPPORTED_LANGUAGES[i] = languages[i].getName();
        }
    }

    /**
     * Starts as the DYNAMICJAVA name and is passed to Script when the stored property is parsed;
     * after a non-blank parse it is replaced by the language the parsed Script reports.
     */
    private String language = Script.Language.DYNAMICJAVA.getName();
    private String script;
    private Map<String, String> scriptTypeMap;

    @Override
    public void initialize(DtComponent component) throws SDKException {
        super.initialize(component);
        try {
            DtScalarVariable scriptProp = (DtScalarVariable) component.getPropertyByTag("script");
            String prop = scriptProp.getValueObj().getAsString();
            // A null or blank property gives an empty script and leaves the language unchanged.
            if( (prop != null) && (prop.trim().length() > 0) ) {
                Script scriptObj = new Script(prop, Script.Language.find(language));
                this.script = scriptObj.getText();
                language = scriptObj.getLanguage().getName();
            } else {
                this.script = "";
            }
            this.scriptTypeMap = ScriptEvaluator.getParamScriptTypes(component, "Script");
        } catch (Exception ex) {
            throw new SDKException(ex, new IString(CLASS, 29648, "Error initializing Script API"));
        }

        
    }
    @Override
    public void apply() throws SDKException {
        super.apply();
        try {
            // The type map is stored first, then language and text are recombined into a single
            // string by Script.getScriptString, which reverses the parsing done in initialize.
            ScriptEvaluator.storeScriptType(component.getParameterVarCollection(), "Script", scriptTypeMap);
            DtScalarVariable scriptProp = (DtScalarVariable) component.getPropertyByTag("script");
            Script scriptObj = new Script(Script.Language.find(language), script);
            scriptProp.getValueObj().setValue(scriptObj.getScriptString());
        } catch (Exception ex) {
            throw new SDKException(ex, new IString(CLASS, 52583, "Error applying Script API"));
        }
    }

    /**
     * @param script the script to set
     */
    public void setScript(String script) {
        this.script = script;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return script;
    }

    /**
     * Script variable names are not stored here; getVarName always derives the name from the
     * parameter path.
     */
    public void setVarName(String varPath, String varName) throws SDKException {
        //Do nothing.
    }

    public String getVarName(String varPath) throws SDKException {
        return Script.asParameterSubstitution(varPath);
    }

    public void setVarType(String varPath, String varType) throws SDKException {
        if( (varPath == null) || (varPath.trim().length() == 0) || (varType == null) || (varType.trim().length() == 0) ) {
            throw new SDKException(new IString(CLASS, 91953, "Arguments to ScriptAPI.setVarType may not be null or empty."));
        }
        // Anything other than the three exact keywords is reduced by a case-sensitive substring
        // test, checking "Variable" before "Value": "ScalarVariable" becomes "variable",
        // "RealValue" becomes "value", and "double" becomes "primitive".
        if( (!"primitive".equals(varType)) &&
            (!"value".equals(varType)) &&
            (!"variable".equals(varType)) ) {
            if (varType.indexOf("Variable") >= 0)
                varType = "variable";
            else if (varType.indexOf("Value") >= 0)
                varType = "value";
            else
                varType = "primitive";
        }
        this.scriptTypeMap.put(varPath, varType);
    }

    /**
     * A path that has no entry reports "primitive", the same default that setVarType falls back
     * to.
     */
    public String getVarType(String varPath) throws SDKException {
        String type = this.scriptTypeMap.get(varPath);
        return ( (type != null) ? type : "primitive" );
    }

    /**
     * The name is compared case-insensitively against each supported name, but the caller's own
     * spelling is stored, and apply later passes that spelling to Script.Language.find.
     */
    public void setScriptingLanguage(String language) throws SDKException {
        for (String supportedLang : SUPPORTED_LANGUAGES) {
            if( language.equalsIgnoreCase(supportedLang) ) {
                this.language = language;
                return;
            }
        }

        throw new SDKException(new IString(CLASS, 30813, "The given language {0} is not supported", language ));
    }

    public String getScriptingLanguage() {
        return language;
    }

    public String[] getSupportedLanguages() {
        return SUPPORTED_LANGUAGES;
    }
}
