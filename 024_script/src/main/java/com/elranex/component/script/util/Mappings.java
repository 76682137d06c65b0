/*
 * Keeps a two-way index between model parameters and the script variable names and types used for
 * them, with one Entry per parameter held in two maps, one keyed by parameter and one by variable
 * name. loadFrom fills the index from a component: first three fixed pseudo variables, then the
 * saved name and type pairs from the "scriptParamMapping" and "scriptParamMappingType" properties,
 * then default entries for every remaining parameter and aggregate member. Renaming and retyping
 * go through setVarName and setVarType, which keep both maps consistent. saveTo rewrites the two
 * properties as numbered two-element string arrays. If setInUseParameters supplied a set, saveTo
 * writes only those parameters; otherwise it writes each non-pseudo entry whose parameter still
 * exists.
 */
package com.elranex.component.script.util;

import com.elranex.common.utils.JavaVariableUtil;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VarIllegalArgumentException;
import com.elranex.sdk.vars.VarUnsupportedOperationException;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Mappings {

    /**
     * Maps each parameter DtVariable to its Entry; iterator() walks these values, so saveTo
     * without an in-use set writes entries in HashMap order.
     */
    private HashMap paramMap;
    /**
     * Maps each script variable name to the same Entry objects; add keeps names unique through
     * generateUniqueVarName, and setVarName rejects a name that is already taken.
     */
    private HashMap varNameMap;
    /**
     * Stays null until setInUseParameters is called; while it is null, saveTo falls back to all
     * entries. clear does not reset it.
     */
    private HashSet<DtVariable> inUseParams;
    
    public Mappings() {
        paramMap = new HashMap();
        varNameMap = new HashMap();
    }

    public void clear() {
        paramMap.clear();
        varNameMap.clear();
    }

    public Iterator iterator() {
        return paramMap.values().iterator();
    }

    public void loadFrom(DtComponent component) throws DtModelException, VariableException {
        DtAggregateVariable scriptParamMapping = (DtAggregateVariable)component.getPropertyByTag("scriptParamMapping");
        DtAggregateVariable scriptParamMappingType = (DtAggregateVariable)component.getPropertyByTag("scriptParamMappingType");
        DtVariable newVar = null;

        // Pseudo variables get placeholder string values and fixed names and types ("Log", "File",
        // "RuntimeEnv") that Entry.setVarType refuses to change. They are added before the saved
        // mappings, so a saved parameter whose name is also "jobLog" is renamed "jobLog2" by
        // generateUniqueVarName.
        newVar = DtModelManager.createScalarVariable("jobLog", "com.elranex.datatype.String", 2, 4, null, null);
        ((DtScalarVariable)newVar).getValueObj().setValue("[ Job Log ]");
        addPseudo(newVar, "jobLog", "Log");

        newVar = DtModelManager.createScalarVariable("localDir", "com.elranex.datatype.String", 2, 4, null, null);
        ((DtScalarVariable)newVar).getValueObj().setValue("[ Working Directory ]");
        addPseudo(newVar, "localDir", "File");

        newVar = DtModelManager.createScalarVariable("runtimeEnv", "com.elranex.datatype.String", 2, 4, null, null);
        ((DtScalarVariable)newVar).getValueObj().setValue("[ Runtime Environment ]");
        addPseudo(newVar, "runtimeEnv", "RuntimeEnv");

        // Members are fetched by the tags "scriptParamMapping1" to "scriptParamMappingN", where N
        // is the size of the value list. Element 0 holds the parameter path and element 1 the
        // script variable name, as saveTo writes them; a path that no longer resolves is skipped.
        for( int i=1, icnt=scriptParamMapping.getValueList().size(); i<=icnt; i++ ) {
            String tagName = "scriptParamMapping" +i;
            DtArrayVariable scriptParamArray = (DtArrayVariable) scriptParamMapping.getMemberByTag(tagName);
            String mapParamName = scriptParamArray.getValueObj(0).getAsString();
            String mapVarName = scriptParamArray.getValueObj(1).getAsString();

            try {
                newVar = (DtVariable)VariableUtil.findVariable(component, mapParamName);
                add(newVar, mapVarName);
            } catch (VariableException ex) {
                // the mapped parameter is no longer in the script component
            }
        }

        // overwrite the default mappings with the mapped types
        for( int i=1, icnt=scriptParamMappingType.getMemberList().size(); i<=icnt; i++ ) {
            String tagName = "scriptParamMappingType" +i;
            DtArrayVariable scriptParamArray = (DtArrayVariable) scriptParamMappingType.getMemberByTag(tagName);
            String mapParamName = scriptParamArray.getValueObj(0).getAsString();
            String mapVarType = scriptParamArray.getValueObj(1).getAsString();

            // Saved "long" and "long[]" types are stored as "int" and "int[]", consistent with
            // ScriptUtil mapping long to the int script type.
            if(mapVarType.equals("long"))
                mapVarType = "int";
            else if(mapVarType.equals("long[]")) {
                mapVarType = "int[]";
            }

            try {
                newVar = (DtVariable)VariableUtil.findVariable(component, mapParamName);
                setVarType(newVar, mapVarType);
            } catch (VariableException ex) {
                // the mapped parameter is no longer in the script component
            }
        }

        // Runs last so that parameters without saved mappings get default entries; parameters that
        // already have entries are skipped by hasParam, which preserves their saved names and
        // types.
        addAll( component.getParameterList() );
    }

    public void saveTo(DtComponent component) throws DtModelException, VariableException {
        DtAggregateVariable scriptParamMapping = (DtAggregateVariable)component.getPropertyByTag("scriptParamMapping");
        DtAggregateVariable scriptParamMappingType = (DtAggregateVariable)component.getPropertyByTag("scriptParamMappingType");
        // Both properties are emptied and then rebuilt with pos counting from 1, so the tags are
        // contiguous: three saved entries give scriptParamMapping1 to scriptParamMapping3 and the
        // matching scriptParamMappingType1 to scriptParamMappingType3, the layout loadFrom reads.
        scriptParamMapping.removeAll();
        scriptParamMappingType.removeAll();

        // A single dimension of length 2 makes each stored entry a pair holding the parameter path
        // and then the name or type.
        int[] size = { 2 };
        int pos = 1;

        if(inUseParams != null) {
            Iterator iter = inUseParams.iterator();
            while( iter.hasNext() ) {
                DtVariable iterParamVar = (DtVariable)iter.next();
                // An in-use parameter that has no entry makes getByParam throw
                // VarElementNotFoundException, which ends the save.
                Entry paramEntry = getByParam(iterParamVar);
                String paramName = VariableUtil.getVariablePathAsString(iterParamVar);

                DtArrayVariable scriptParamMappingEntry = DtModelManager.createArrayVariableByTag("scriptParamMapping" + pos,  "com.elranex.datatype.String", 2, 1, size);
                scriptParamMappingEntry.getValueObj(0).setValue( paramName );
                scriptParamMappingEntry.getValueObj(1).setValue( paramEntry.getVarName() );
                scriptParamMapping.addMember(scriptParamMappingEntry);

                DtArrayVariable scriptParamMappingTypeEntry = DtModelManager.createArrayVariableByTag("scriptParamMappingType" + pos,  "com.elranex.datatype.String", 2, 1, size);
                scriptParamMappingTypeEntry.getValueObj(0).setValue( paramName );
                scriptParamMappingTypeEntry.getValueObj(1).setValue( paramEntry.getVarType() );
                scriptParamMappingType.addMember(scriptParamMappingTypeEntry);

                pos++;
            }
        } else {
            VariableCollection vars = component.getParameterVarCollection();
            Iterator iter = this.iterator();
            while( iter.hasNext() ) {
                Entry paramEntry = (Entry)iter.next();
    
                // Pseudo entries are never written, because loadFrom always recreates them.
                if( paramEntry.isPseudoVariable() ) continue;
    
                String paramName = VariableUtil.getVariablePathAsString(paramEntry.getParam());
    
                // Entries whose path no longer resolves in the component's parameter collection
                // are dropped, so stale mappings disappear on the next save.
                try {
                    VariableUtil.findVariable(vars, paramName);
                } catch (VarElementNotFoundException ex) {
                    // if the mapped variable no longer exists - don't save it out
                    continue;
                }
    
                DtArrayVariable scriptParamMappingEntry = DtModelManager.createArrayVariableByTag("scriptParamMapping" + pos,  "com.elranex.datatype.String", 2, 1, size);
                scriptParamMappingEntry.getValueObj(0).setValue( paramName );
                scriptParamMappingEntry.getValueObj(1).setValue( paramEntry.getVarName() );
                scriptParamMapping.addMember(scriptParamMappingEntry);
    
                DtArrayVariable scriptParamMappingTypeEntry = DtModelManager.createArrayVariableByTag("scriptParamMappingType" + pos,  "com.elranex.datatype.String", 2, 1, size);
                scriptParamMappingTypeEntry.getValueObj(0).setValue( paramName );
                scriptParamMappingTypeEntry.getValueObj(1).setValue( paramEntry.getVarType() );
                scriptParamMappingType.addMember(scriptParamMappingTypeEntry);
    
                pos++;
            }
        }
    }

    public void setInUseParameters(HashSet<DtVariable> inUseParams)
    {
        this.inUseParams = inUseParams;
    }

    /**
     * Rejects a parameter that is already mapped. An empty name falls back to the parameter path,
     * and the name is then made a Java identifier and made unique. The type is the first candidate
     * from ScriptUtil.getVarType; a Real scalar, for example, gets "double".
     */
    public Entry add(DtVariable param, String varName) throws VariableException {
        if (hasParam(param)) {
            throw new VarIllegalArgumentException();
        }

        Entry entry = new Entry(param, false);

        // if no variable name supplied - build default from the ESI variable path
        if( (varName == null) || (varName.length() == 0) )
            varName = VariableUtil.getVariablePathAsString(param);

        varName = generateUniqueVarName(varName);
        entry.varName = varName;

        ArrayList varTypes = ScriptUtil.getVarType(param);
        entry.varType = (String)varTypes.get(0);

        paramMap.put(param, entry);
        varNameMap.put(entry.getVarName(), entry);

        return entry;
    }

    /**
     * Aggregates (structure 3) have their members added recursively, even when the aggregate
     * itself was already mapped, so members added to it later still get entries. Errors from add
     * and from the structure lookup are ignored.
     */
    public void addAll(Collection params) {
        Iterator iter = params.iterator();
        while( iter.hasNext() ) {
            DtVariable param = (DtVariable)iter.next();
            if( !hasParam(param) ) {
                try {
                    add(param, null);
                } catch (VariableException ex) { }
            }

            try {
                // aggregate variables: add their members too
                if( param.getStructure() == 3 ) {
                    addAll( ((DtAggregateVariable)param).getMemberList() );
                }
            } catch (VariableException ex) { }
        }
    }

    /**
     * Unlike add, the name is neither converted nor checked for uniqueness, so an existing name is
     * overwritten in varNameMap.
     */
    public Entry addPseudo(DtVariable param, String varName, String varType) throws VariableException {
        Entry entry = new Entry(param, true);
        entry.varName = varName;
        entry.varType = varType;

        paramMap.put(param, entry);
        varNameMap.put(entry.getVarName(), entry);

        return entry;
    }
    
    /**
     * Only parameters with no parent are returned; a variable whose parent lookup throws is left
     * out.
     */
    public List getRootParamList() {
        List result = new ArrayList(paramMap.size());
        Iterator iter = paramMap.keySet().iterator();
        while( iter.hasNext() ) {
            DtVariable var = (DtVariable)iter.next();
            try {
                // only return values that are in the root of the model tree
                if( var.getParentVariable() != null ) continue;
                result.add( var );
            } catch (VariableException ex) { }
        }
        return result;
    }

    /**
     * Removes the parameter's entry and, for an aggregate, each member's entry recursively. The
     * result is true if the parameter or any member had an entry.
     */
    public boolean remove(DtVariable param) {
        boolean parentExisted = false;
        Entry entry = null;

        entry = (Entry)paramMap.get(param);
        if( entry != null ) {
            paramMap.remove(param);
            varNameMap.remove(entry.getVarName());
            parentExisted = true;
        }

        try {
            // aggregate variables: remove their members too
            if( param.getStructure() == 3 ) {
                Iterator iter = ((DtAggregateVariable)param).getMemberList().iterator();
                while( iter.hasNext() ) {
                    DtVariable var = (DtVariable)iter.next();
                    boolean memberExisted = remove(var);
                    if(memberExisted) parentExisted = true;
                }
            }
        } catch (VariableException ex) { 
        }

        return parentExisted;
    }

    public Entry getByParam(DtVariable param) throws VarElementNotFoundException {
        Entry entry = (Entry)paramMap.get(param);
        if (entry == null) {
            throw new VarElementNotFoundException(); 
        }

        return entry;
    }

    public boolean hasParam(DtVariable param) {
        return paramMap.containsKey(param);
    }

    public Entry getByVarName(String varName) {
        return (Entry)varNameMap.get(varName);
    }

    public DtVariable getParamByVarName(String varName) {
        Entry entry = (Entry)varNameMap.get(varName);
        if (entry == null) return null;
        return entry.param;
    }

    public boolean isPseudoVariable(DtVariable param) {
        Entry entry = (Entry)paramMap.get(param);
        if (entry == null) return false;
        return entry.isPseudo;
    }

    public void setVarName(DtVariable param, String varName) throws VariableException {
        if( (varName == null) || (varName.trim().length() == 0) ) {
            // empty variable names are not allowed
            throw new VarIllegalArgumentException();
        }

        // The conversion happens before the checks, so the equality and duplicate tests compare
        // the Java-ified form of the name.
        varName = JavaVariableUtil.asJavaName(varName);

        Entry entry = getByParam(param);
        // A pseudo entry is refused before the other tests run, so even an unchanged name throws
        // for it. An unchanged name on a normal entry returns silently.
        if( entry.isPseudo ) {
            // do not allow names of pseudo variables to be changed
            throw new VarUnsupportedOperationException();
        } else if( entry.varName.equals(varName) ) {
            // if varName has not changed - just return
            return;
        } else if( varNameMap.containsKey(varName) ) {
            // no duplicate variable names are allowed
            throw new VarIllegalArgumentException();
        }

        varNameMap.remove(entry.varName);
        entry.varName = varName;
        varNameMap.put(varName, entry);
    }

    public void setVarType(DtVariable param, String varType) throws VariableException {
        if( (varType == null) || (varType.length() == 0) ) {
            // null variable types are not allowed
            throw new VarIllegalArgumentException();
        }

        Entry entry = getByParam(param);
        entry.setVarType(varType);
    }

    /**
     * Appends a counter that starts at 2 because it is pre-incremented: if "x" is taken the result
     * is "x2", and if that is taken too it is "x3"; the suffix "1" is never produced.
     */
    public String generateUniqueVarName(String varName) throws VariableException
    {
        int i = 1;
        varName = JavaVariableUtil.asJavaName(varName);
        String newVarName = varName;
        while( varNameMap.containsKey(newVarName) ) {
            newVarName = varName + (++i);
        }
        return newVarName;
    }

    /**
     * An inner class bound to its Mappings. The outer class writes varName and varType directly,
     * and setVarName delegates back to the outer class so that both maps stay consistent.
     */
    public class Entry {
        private DtVariable param;
        private String varName;
        private String varType;
        private boolean isPseudo;

        protected Entry(DtVariable param, boolean pseudoVar) throws VariableException {
            if( param == null ) {
                throw new IllegalArgumentException("Cannot pass null to Pmap constructor.");
            }
            this.param = param;
            this.isPseudo = pseudoVar;
        }

        public DtVariable getParam() {
            return param;
        }

        public String getParamName() throws VariableException {
            return VariableUtil.getVariablePathAsString(param);
        }

        public String getVarName() {
            return varName;
        }

        public String getVarType() {
            return varType;
        }

        /**
         * A failed parent lookup counts as not being a root variable.
         */
        public boolean isRootVar() {
            try {
                return param.getParentVariable() == null;
            } catch (VariableException ex) {
                return false;
            }
        }

        public boolean isPseudoVariable() {
            return isPseudo;
        }

        public void setVarType(String varType) throws VariableException {
            if(isPseudo) {
                // variable type can not be changed for pseudo variables
                throw new VarUnsupportedOperationException();
            } else {
                this.varType = varType;
            }
        }

        public void setVarName(String varName) throws VariableException {
            Mappings.this.setVarName(param, varName);
        }
    }
}
