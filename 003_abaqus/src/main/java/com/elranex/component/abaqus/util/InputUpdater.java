/*
 * Turns one input parameter and its value into Abaqus/CAE Python script text that applies the
 * value to the model. getUpdateLines splits the parameter's title on "::" to pick a category, then
 * most builders split the original name on "__" into model, part or container, entity and
 * attribute segments. The value is first rendered as a string, a scalar or a nested tuple, and is
 * then spliced into either a fixed template or hand-built text. Short sketch templates and feature
 * lines built without updateEntireEdit use the script variables p, s2 and d, so earlier script
 * lines must define them. The path and close-sketch texts also append to remeshParts and set
 * needs_remeshing.
 */
package com.elranex.component.abaqus.util;

import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;

/**
 * Builds the Abaqus/CAE Python lines that apply a parameter value to the model.
 */
public class InputUpdater {
    /**
     * Key class passed to every ResMgr message lookup in this file.
     */
    private static final transient Class<InputUpdater> CLASS = InputUpdater.class;
    
    private static final String NL = "\n"; //$NON-NLS-1$
    /**
     * Placeholders are {0} model, {2} feature, {3} sketch attribute, {4} dimension index and {5}
     * value. {1} is not used here, and p must already exist in the script.
     */
    private static final String SKETCH_DIMENSION_FULL = "s = p.features['{2}'].{3}" + NL //$NON-NLS-1$
        + "s2 = models['{0}'].ConstrainedSketch(name='__edit__', objectToCopy=s)" + NL //$NON-NLS-1$
        + "d = s2.dimensions" + NL + "d[{4}].setValues(value={5}, )"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Same as the dimension template, but it sets a named sketch parameter's expression, with {4}
     * as the parameter name.
     */
    private static final String SKETCH_PARAMETER_FULL = "s = p.features['{2}'].{3}" + NL //$NON-NLS-1$
        + "s2 = models['{0}'].ConstrainedSketch(name='__edit__', objectToCopy=s)" + NL //$NON-NLS-1$
        + "d = s2.dimensions" + NL + "s2.parameters['{4}'].setValues(expression=str({5}))"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Self-contained path edit. It binds p itself, copies the feature's sketch into a temporary
     * '__edit__' sketch, projects references, sets dimension {4}, writes the sketch back, deletes
     * the temporary sketch and queues the part for remeshing.
     */
    private static final String PATH_DIMENSION = "p = models['{0}'].parts['{1}']" + NL //$NON-NLS-1$
        + "s = p.features['{2}'].{3}" + NL
        + "models['{0}'].ConstrainedSketch(name='__edit__', objectToCopy=s)" + NL //$NON-NLS-1$
        + "s2 = mdb.models['{0}'].sketches['__edit__']" + NL //$NON-NLS-1$
        + "g, v, d, c, par = s2.geometry, s2.vertices, s2.dimensions, s2.constraints, s2.parameters" + NL //$NON-NLS-1$
        + "s2.setPrimaryObject(option=SUPERIMPOSE)" + NL //$NON-NLS-1$
        + "p.projectReferencesOntoSketch(sketch=s2, upToFeature=p.features['{2}'], filter=COPLANAR_EDGES)" + NL //$NON-NLS-1$
        + "d[{4}].setValues(value={5}, )" + NL + "s2.unsetPrimaryObject()" + NL //$NON-NLS-1$ //$NON-NLS-2$
        + "p.features['{2}'].setValues({3}=s2)" + NL + "del mdb.models['{0}'].sketches['__edit__']" + NL //$NON-NLS-1$ //$NON-NLS-2$
        + "needs_remeshing = 1" + NL + "remeshParts.append(p)" + NL;
    /**
     * Finds the sketch parameter whose name equals {4}. It then tries to set the dimension whose
     * index is sliced from the parameter's path string, from index 11 to the last character. If
     * that raises, it sets the parameter's expression instead.
     */
    private static final String PATH_PARAMETER = "p = models['{0}'].parts['{1}']" + NL //$NON-NLS-1$
        + "s = p.features['{2}'].{3}" + NL
        + "models['{0}'].ConstrainedSketch(name='__edit__', objectToCopy=s)" + NL //$NON-NLS-1$
        + "s2 = mdb.models['{0}'].sketches['__edit__']" + NL //$NON-NLS-1$
        + "g, v, d, c, par = s2.geometry, s2.vertices, s2.dimensions, s2.constraints, s2.parameters" + NL //$NON-NLS-1$
        + "myparam = 0" + NL + "for pKey in par.keys():" + NL + "    mp = par[pKey]" + NL + "    if(str(mp.name) == \"{4}\"):" + NL + "        myparam = mp" + NL //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + "s2.setPrimaryObject(option=SUPERIMPOSE)" + NL //$NON-NLS-1$
        + "p.projectReferencesOntoSketch(sketch=s2, upToFeature=p.features['{2}'], filter=COPLANAR_EDGES)" + NL //$NON-NLS-1$
        + "try:" + NL + "    d[int(str(myparam.path)[11:-1])].setValues(value={5}, )" + NL //$NON-NLS-1$ //$NON-NLS-2$
        + "except:" + NL + "    myparam.setValues(expression=str({5}))" + NL + "s2.unsetPrimaryObject()" + NL //$NON-NLS-1$ //$NON-NLS-2$
        + "p.features['{2}'].setValues({3}=s2)" + NL + "del mdb.models['{0}'].sketches['__edit__']" + NL //$NON-NLS-1$ //$NON-NLS-2$
        + "needs_remeshing = 1" + NL + "remeshParts.append(p)" + NL;
    /**
     * Short forms omit the sketch copy and expect s2 and d from earlier lines in the script.
     */
    private static final String SKETCH_PARAMETER_SHORT = "s2.parameters['{4}'].setValues(expression=str({5}))"; //$NON-NLS-1$
    private static final String SKETCH_DIMENSION_SHORT = "d[{4}].setValues(value={5}, )"; //$NON-NLS-1$
    /**
     * Appended after a closed sketch edit to queue part p for remeshing, framed by rows of '#'.
     */
    public static final String CLOSE_SKETCH = NL + "################################################################" //$NON-NLS-1$
    + "###" + NL + "needs_remeshing = 1" + NL + "remeshParts.append(p)" + NL //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    + "################################################################" //$NON-NLS-1$
    + "###" + NL;

    /**
     * Returns the script lines that update the model entity addressed by the parameter.
     */
    public static String getUpdateLines(AbaqusInputParameter param, Variable value, boolean closeSketches, boolean updateEntireEdit) throws VariableException {
        // titles[1] is always read, and the later branches also read titles[2], so those cases
        // need at least three "::" segments.
        String[] titles = param.getNameTitles().split("::"); //$NON-NLS-1$
        // The string is computed even for the layup branch, which reads the Variable directly
        // instead.
        String valueStr = getValueStr(param, value);
        // Every category test uppercases the title, so matching ignores case.
        if("MATERIAL".equals(titles[1].toUpperCase())) { //$NON-NLS-1$
            return getMaterialUpdate(param,valueStr);
        } else if("SECTION".equals(titles[1].toUpperCase())){ //$NON-NLS-1$
            // The layup path is chosen only when the value carries "MAT0" under "Material Ply
            // Information". Otherwise a plain section attribute is set.
            Object layupVar = value.getAppData("Material Ply Information", "MAT0"); //$NON-NLS-1$ //$NON-NLS-2$
            if(layupVar != null) {
                return getSectionLayupUpdate(param,value);
            } else
                return getSectionUpdate(param,valueStr);
        } else if("PROFILE".equals(titles[1].toUpperCase())){ //$NON-NLS-1$
            return getProfileUpdate(param,valueStr);
        } else if("LOADSTATE".equals(titles[1].toUpperCase()) || (titles[1].toUpperCase().equals("STEP") && titles[2].toUpperCase().equals("LOADSTATE"))){ //$NON-NLS-1$ //$NON-NLS-2$
            return getLoadUpdate(param,valueStr);
        } else if("INTERACTIONPROPERTY".equals(titles[1].toUpperCase())){ //$NON-NLS-1$
            return getInteractionProperty(param,valueStr);
        } else if("BOUNDARYCONDITIONSTATE".equals(titles[2].toUpperCase())){ //$NON-NLS-1$
            return getBoundaryUpdate(param,valueStr);
        } else if("FEATURE".equals(titles[2].toUpperCase())){ //$NON-NLS-1$
            // The original name is expected to split into model, part, feature and further
            // segments.
            String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
            //nameParms[3] can be a FEATURE update OR a SKETCH update
            if(nameParms.length > 4){
                if(nameParms[4].toLowerCase().indexOf("_sketch") != -1) //$NON-NLS-1$
                    return getSketchUpdate(param,valueStr,true,closeSketches,updateEntireEdit);
                else if(nameParms[4].toLowerCase().indexOf("_path") != -1) //$NON-NLS-1$
                    return getPathUpdate(param,valueStr);
            }
            // A fourth segment containing "_sketch" is a direct sketch update, with the sketch
            // segment at index 3 rather than 4.
            if(nameParms.length > 3 && nameParms[3].toLowerCase().indexOf("_sketch") != -1) { //$NON-NLS-1$
                return getSketchUpdate(param,valueStr,false,closeSketches,updateEntireEdit);
            } else if(nameParms[3].toLowerCase().indexOf("node") != -1) //$NON-NLS-1$
                return getNodeUpdate(param,valueStr);
            
            // Anything else is treated as a plain feature attribute named by the fourth segment.
            return getFeatureValueUpdate(param,valueStr,updateEntireEdit);
        } else if("CATPARAM".equals(titles[2].toUpperCase())) { //$NON-NLS-1$
            // Unsupported kinds return a Python comment, so the generated script still runs.
            return "# parameter is a CATIA V5 parameter"; //$NON-NLS-1$
        } 
        
        return "# parameter: " + param.getName() + " type not supported"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Scalars use their own string form and arrays become a nested tuple. Any other Variable type,
     * or a scalar whose read fails, yields "".
     */
    public static String getValueStr(AbaqusInputParameter param, Variable value) throws VariableException {
        String valueStr = ""; //$NON-NLS-1$
        if(value instanceof ScalarVariable){
            try {
                valueStr = ((ScalarVariable)value).getValueObj().getAsString();
            } catch (VariableException e) {
                e.printStackTrace();
            }
        } else if(value instanceof ArrayVariable){
            // The parameter supplies the array's shape, and the Variable supplies the values in
            // flat order.
            valueStr = recurseArray(param.getValueAsArray(),(ArrayVariable)value,0);
        }
        return valueStr;
    }

    /**
     * Formats the array values as a nested Python tuple, reading the variable's values in order from offset.
     */
    private static String recurseArray(Object[] objects, ArrayVariable var, int offset) throws VariableException {
        // Example: shape {{a,b},{c}} with values 1,2,3 gives "((1.0, 2.0), (3.0))".
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        int ringLen = objects.length;
        for(int i=0;i<ringLen;i++){
            Object obj = objects[i];
            // A null entry emits nothing and consumes no value, but it still receives a separator.
            if(obj != null){
                if(obj instanceof Object[]){
                    buf.append(recurseArray((Object[])obj,var, offset));
                    // offset is passed by value, so after recursing the caller skips past the
                    // sub-array's direct element count.
                    offset += ((Object[])obj).length;
                } else {
                    // Values are read as reals, so an integer 2 appears as "2.0".
                    buf.append(var.getValueObj(offset).getAsReal());
                    offset++;
                }
            }
            if(i != ringLen-1){
                buf.append(", "); //$NON-NLS-1$
            }
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Replaces every '.' with '_' and trims, so "Extrude.1 " becomes "Extrude_1". The dot is
     * escaped because replaceAll takes a regex.
     */
    public static String getSubstitutedName(String name) {
        return name.replaceAll("\\.", "_").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String getFeatureValueUpdate(AbaqusInputParameter param, String valueStr, boolean updateEntireEdit) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        
        // With updateEntireEdit the line first binds p, which makes it self-contained. Otherwise
        // it relies on an earlier p. Example: "M__P__Cut.1__depth" with value 5 gives
        // p.features['Cut_1'].setValues(depth=5). The attribute segment is not substituted.
        return (updateEntireEdit ? "p = models['"+getSubstitutedName(nameParms[0])+"'].parts['"+getSubstitutedName(nameParms[1])+"']"+NL:"")+ //$NON-NLS-1$ //$NON-NLS-2$
        "p.features['"+getSubstitutedName(nameParms[2])+"'].setValues(" + //$NON-NLS-1$ //$NON-NLS-2$
                nameParms[3] + "=" + valueStr + ")"+NL; //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String getNodeUpdate(AbaqusInputParameter param, String valueStr) {
        return "# updating Nodes not supported"; //$NON-NLS-1$
    }

    /**
     * isNested chooses whether the sketch segment is at index 4 or 3. closeSketches appends lines
     * that write s2 back to the feature, delete '__edit__' and queue remeshing.
     */
    private static String getSketchUpdate(AbaqusInputParameter param, String value, boolean isNested, boolean closeSketches, boolean updateEntireEdit) {
        String ret = null;
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        String model = getSubstitutedName(nameParms[0]);
        String part = getSubstitutedName(nameParms[1]);
        String feature = getSubstitutedName(nameParms[2]);
        String param2 = "";
        String close = "";
        if(closeSketches){
        	// Deleting the temporary sketch comes after the setValues line in param2, because the
        	// close text is appended after it.
        	close = close + NL + "del mdb.models['" + model + "'].sketches['__edit__']"; //$NON-NLS-1$ //$NON-NLS-2$
        	param2 = NL + "p.features['" + feature + "'].setValues(sketch=s2)"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        int offset = (isNested ? 4 : 3);
        // A segment such as "dimension[3]_sketch" addresses a dimension by index rather than a
        // parameter by name.
        if(nameParms[offset].indexOf("dimension[") != -1){ //$NON-NLS-1$
            String[] split = nameParms[offset].toLowerCase().split("_"); //$NON-NLS-1$
            int l = split.length;
            // The last "_" token becomes the feature attribute that holds the sketch, e.g.
            // "sketch" from "dimension[3]_sketch".
            String type = nameParms[offset].toLowerCase().split("_")[l - 1]; //$NON-NLS-1$
            
            // The text between the first '[' and ']' is the index, "3" in that example.
            String id = nameParms[offset].substring(nameParms[offset].indexOf('[')+1, nameParms[offset].indexOf(']'));
            // The template is passed as the message text, with an array whose positions match its
            // {0}–{5} placeholders.
            ret = ResMgr.getMessage(CLASS,-1,(updateEntireEdit ? SKETCH_DIMENSION_FULL:SKETCH_DIMENSION_SHORT)+(closeSketches ? param2 +close+CLOSE_SKETCH:""),new Object[]{model,part,feature,type,id,value}); //$NON-NLS-1$
        } else {
            // named sketch parameter
            // Named parameters sit in the fifth segment when nested and in the fourth otherwise.
            // The name is the text before "_sketch", e.g. "width_sketch" gives "width".
            String[] split = nameParms[offset].toLowerCase().split("_"); //$NON-NLS-1$
            int l = split.length;
            // For "width_sketch" the attribute token is "sketch".
            String type = nameParms[offset].toLowerCase().split("_")[l - 1]; //$NON-NLS-1$
            String name = nameParms[offset].substring(0, nameParms[offset].indexOf("_sketch")); //$NON-NLS-1$
            ret = ResMgr.getMessage(CLASS,-1,(updateEntireEdit ? SKETCH_PARAMETER_FULL:SKETCH_PARAMETER_SHORT)+(closeSketches ? param2 +close +CLOSE_SKETCH:""),new Object[]{model,part,feature,type,name,value}); //$NON-NLS-1$
        }
        
        return ret;
    }

    /**
     * Reached only when the fifth segment contains "_path", so segment 4 is always the one parsed.
     */
    private static String getPathUpdate(AbaqusInputParameter param, String value) {
        String ret = null;
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        String model = getSubstitutedName(nameParms[0]);
        String part = getSubstitutedName(nameParms[1]);
        String feature = getSubstitutedName(nameParms[2]);
        
        if(nameParms[4].indexOf("dimension[") != -1){ //$NON-NLS-1$
            String[] split = nameParms[4].toLowerCase().split("_"); //$NON-NLS-1$
            int l = split.length;
            String type = nameParms[4].toLowerCase().split("_")[l - 1]; //$NON-NLS-1$
            
            String id = nameParms[4].substring(nameParms[4].indexOf('[')+1, nameParms[4].indexOf(']'));
            // PATH_DIMENSION binds p and closes the edit itself, so the caller's flags play no
            // part here.
            ret = ResMgr.getMessage(CLASS,-1,PATH_DIMENSION,new Object[]{model,part,feature,type,id,value});
        } else {
            // named sketch parameter, looked up by name in the generated script
            String[] split = nameParms[4].toLowerCase().split("_"); //$NON-NLS-1$
            int l = split.length;
            String type = nameParms[4].toLowerCase().split("_")[l - 1]; //$NON-NLS-1$
            // The name is the text before "_path", so "width_path" gives name "width" and type
            // "path".
            String name = nameParms[4].substring(0, nameParms[4].indexOf("_path")); //$NON-NLS-1$
            ret = ResMgr.getMessage(CLASS,-1,PATH_PARAMETER,new Object[]{model,part,feature,type,name,value}); //$NON-NLS-1$
        }
        
        return ret;
    }

    private static String getMaterialUpdate(AbaqusInputParameter param, String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // The third segment must contain " table". The text before it is the material property
        // attribute, so "elastic table" gives "elastic".
        String matPropName = nameParms[2].substring(0, nameParms[2].indexOf(" table")); //$NON-NLS-1$
        // The model name is substituted but the material name is used as written, and this line
        // goes through mdb.models rather than models.
        return "mdb.models['" + getSubstitutedName(nameParms[0]) + "'].materials['" + nameParms[1] //$NON-NLS-1$ //$NON-NLS-2$
            + "']." + matPropName + //$NON-NLS-1$
            ".setValues(table=" + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Builds a try/except that replaces a section's layup with SectionLayer entries. It returns ""
     * unless the Variable is an array carrying "MAT0" ply data.
     */
    private static String getSectionLayupUpdate(AbaqusInputParameter param, Variable var) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        String hdrRet = "sections = models['" + getSubstitutedName(nameParms[0]) + "'].sections"+NL+ //$NON-NLS-1$ //$NON-NLS-2$
        "try:" + NL + "    sections['" + nameParms[1] + "'].setValues(layup=("; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        String bodyRet = ""; //$NON-NLS-1$
        ArrayVariable layupVar = null;
        if(var instanceof ArrayVariable)
            layupVar= (ArrayVariable)var;
        
        try {
            Object layupVar2 = var.getAppData("Material Ply Information", "MAT0"); //$NON-NLS-1$ //$NON-NLS-2$
            if(layupVar != null && layupVar2 != null){
                int offset = 0;
                ArrayList valuesList = param.getValueAsArrayList();
                // Each layer consumes two consecutive array values, thickness then angle, so
                // offset advances by 2 per pass. The loop runs one fewer time than the value
                // list's size.
                for(int i=0;i<valuesList.size()-1;i++){
                    String mat = var.getAppData("Material Ply Information", "MAT"+i); //$NON-NLS-1$ //$NON-NLS-2$
                    String ply = var.getAppData("Material Ply Information", "PLY"+i); //$NON-NLS-1$ //$NON-NLS-2$
                    double thk = layupVar.getValueObj(offset++).getAsReal();
                    double ang = layupVar.getValueObj(offset++).getAsReal();
                    bodyRet += " SectionLayer(thickness=" + thk +", orientAngle=" + ang +", material='" + mat +"', plyName='" + ply +"')," ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                }
                // The body ends with "...plyName='P1')," and cutting at the last comma minus one
                // drops both ')' and ','. The three ')' then close that layer, the layup tuple and
                // the setValues call.
                bodyRet = hdrRet + bodyRet.substring(0, bodyRet.lastIndexOf(",")-1) + //$NON-NLS-1$
                ")))" + NL + "except:" + NL + "    errorFile = open ('errors.txt','a')" + NL + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "    errorFile.write(\"Error setting layup values\")" + NL + "    errorFile.close()" + NL; //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Exception e1) {
            // On any exception the failure is logged and bodyRet is returned as it stands.
            SysLog.log(3,e1,ResMgr.getMessage(CLASS,99713,"Error while fetching layup array variable values")); //$NON-NLS-1$
        }
        
        return bodyRet;
    }
    
    private static String getSectionUpdate(AbaqusInputParameter param, String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // The bare except appends a message naming the parameter to errors.txt, so a failing set
        // does not stop the rest of the script.
        return "sections = models['"+getSubstitutedName(nameParms[0])+"'].sections" + NL + "try:"+NL+"    sections['"+nameParms[1]+"'].setValues("+nameParms[2]+"="+value+")"+NL+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "except:" +NL+"    errorFile = open ('errors.txt','a')" + NL +"    errorFile.write(\"Error setting parameter value at "+param.getName()+"\\n\")" + NL+"    errorFile.close()" +NL; //$NON-NLS-1$ //$NON-NLS-2$
        }

    private static String getProfileUpdate(AbaqusInputParameter param,String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // The attribute comes from the last name segment, whatever the segment count.
        return "models['" + getSubstitutedName(nameParms[0]) + "'].profiles['" + nameParms[1] +"'].setValues(" + nameParms[nameParms.length-1] +"="+value+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    private static String getInteractionProperty(AbaqusInputParameter param, String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // Only the tangential-behavior settings of the interaction property are updated.
        return "models['" + getSubstitutedName(nameParms[0]) + "'].interactionProperties['" + nameParms[1] +"'].tangentialBehavior.setValues(" + nameParms[nameParms.length-1] +"="+value+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    private static String getLoadUpdate(AbaqusInputParameter param, String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // Segment 1 is the step, 2 the load and 3 the attribute. The text after the first space is
        // lowercased, so "Load Magnitude" gives "magnitude"; with no space, the whole segment is
        // used.
        return "models['" + getSubstitutedName(nameParms[0]) + "'].loads['" + nameParms[2] +"'].setValuesInStep(stepName='" + nameParms[1] +"'," + nameParms[3].substring(nameParms[3].indexOf(' ')+1).toLowerCase() + "=" + value +")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$//$NON-NLS-6$
    }

    private static String getBoundaryUpdate(AbaqusInputParameter param, String value) {
        String[] nameParms = param.getOriginalName().split("__"); //$NON-NLS-1$
        // Uses the same segment layout as loads but addresses boundaryConditions.
        return "models['" + getSubstitutedName(nameParms[0]) + "'].boundaryConditions['" + nameParms[2]+ "'].setValuesInStep(stepName='" + nameParms[1] + "'," + nameParms[3].substring(nameParms[3].indexOf(' ')+1).toLowerCase() + "=" + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }
}
