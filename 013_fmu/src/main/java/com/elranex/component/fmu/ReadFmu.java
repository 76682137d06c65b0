/*
 * Reads an FMU's modelDescription.xml and turns its input and output scalar variables into
 * DtVariables. validateFMU must run first on the FMU's unpacked directory, because it parses the
 * XML into the shared modelDoc field that extractVariables then reads. validateFMU checks the
 * fmiVersion and whether Implementation or ModelExchange elements exist, and throws for
 * descriptions it reports as co-simulation format. extractVariables builds one variable per input
 * or output of Real, Integer or Boolean type, then appends two String variables that list the
 * input and output names.
 */
package com.elranex.component.fmu;

import com.elranex.common.template.util.VariableNameTagGenerator;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReadFmu 
{
   
    /**
     * Owner class passed to ResMgr when looking up the logged message text.
     */
    private static final transient Class<ReadFmu> CLASS = ReadFmu.class;
    /**
     * Parsed description set by validateFMU and read by extractVariables; it stays null until a
     * directory path has been validated.
     */
    private Document modelDoc = null;

    /**
     * A path that is not a directory skips every check and returns true without setting modelDoc;
     * after parsing, the method either throws or returns false.
     */
    public boolean validateFMU(String fmuStringPath) throws Exception{
    	boolean result = true;
        File fmuPath = new File(fmuStringPath);
        
    	if (fmuPath.isDirectory())
        {
            // The description file is expected directly inside the given directory.
            File resource =  new File(fmuPath.toString(),"modelDescription.xml");
            try (FileInputStream fis = new FileInputStream(resource))
            {
                // The stream is closed by try-with-resources once parsing ends, while the parsed
                // Document stays in modelDoc.
                modelDoc = FmuUtility.getDocument(new InputSource(fis));
            }
            modelDoc.getDocumentElement().normalize();
            
            Node topElement = null;
            
            if (modelDoc != null)
                topElement = modelDoc.getDocumentElement();
            
            // The root element must carry an fmiVersion attribute.
            String versionFMU=topElement.getAttributes().getNamedItem("fmiVersion").getNodeValue();
            // String.matches tests the whole value as a regular expression. For 1.0, result
            // becomes false when no Implementation element exists; for 2.0, it becomes false when
            // a ModelExchange element exists.
            if(versionFMU.matches("1.0"))
            {
            	//check type for 1.0
            	if(modelDoc.getElementsByTagName("Implementation").getLength()==0)
            		result=false;
            }
            else if(versionFMU.matches("2.0"))
            {
            	//check type for 2.0
            	if(modelDoc.getElementsByTagName("ModelExchange").getLength()!=0)
            		result=false;
            }
            else
            	throw new Exception("Unknown fmi version " + versionFMU);
            
            // Any description that kept result true ends here with an exception, so a return after
            // parsing always gives false.
            if(result)
            {
                SysLog.log(3, null, ResMgr.getMessage(CLASS, 10, "Co-simualtion format FMUs cannot be used in non co-simulation workflows"));
                throw new Exception("Co-simualtion format FMUs cannot be used in non co-simulation workflows");
            }
       }
        return result;
    }
    
    /**
     * Needs modelDoc from a prior validateFMU on a directory. Example: inputs x and y plus output
     * z give the input map value "2\nx\tx\ny\ty" and the output map value "1\nz\tz".
     */
    public List<DtVariable> extractVariables() throws VariableException, DtModelException{
    	List<DtVariable> variables=new ArrayList<DtVariable>();
    	String inputs="";
    	String outputs="";
    	int inNum=0;
    	int outNum=0;
    	NodeList variableList = modelDoc.getElementsByTagName("ScalarVariable");
        // A new generator with an empty set is created on each call.
        VariableNameTagGenerator gen = new VariableNameTagGenerator(new HashSet<String>());    
        
        for (int s = 0; s < variableList.getLength(); s++)
        {       
            // The name attribute must be present; it is trimmed before use. name[0] becomes the
            // variable name and map entry, and name[1] becomes the tag.
            String name[]=gen.generateNameAndTag(variableList.item(s).getAttributes().getNamedItem("name").getNodeValue().trim());
            // A variable with no causality attribute counts as local and is skipped by the filter
            // below.
            String causality="local";
            Node causalityNode=variableList.item(s).getAttributes().getNamedItem("causality");
            if(causalityNode!=null)
                causality = causalityNode.getNodeValue();              
            // The patterns hold no regex metacharacters, so these act as exact whole-string
            // comparisons.
            if(!(causality.matches("input") || causality.matches("output")))
                continue;           
            {
                if (variableList.item(s).hasChildNodes())
                {
                    NodeList valueList = variableList.item(s).getChildNodes();            
                    for (int m = 0; m < valueList.getLength(); m++) 
                    {
                        Node childNode=valueList.item(m);
                        // The first element child is the type and counts toward the input/output
                        // maps, including String and unknown types that get no DtVariable below.
                        // Annotations or DirectDependency after it are not read.
                        if (valueList.item(m).getNodeType() == Node.ELEMENT_NODE) 
                        {
                            String type = childNode.getNodeName();
                            NamedNodeMap attNodes= childNode.getAttributes();
                            String startText=null;
                            Object defaultVal = null;                               
                            if(attNodes!=null && attNodes.getLength()>0)
                            {   
                                //find out if fixed = true
                            	boolean fixed=false;                               
                                Node fixedText=attNodes.getNamedItem("fixed");
                                if(fixedText != null)
                                    fixed=Boolean.parseBoolean(fixedText.getNodeValue());
                                // A start value is kept only when fixed is not "true", compared
                                // case-insensitively by Boolean.parseBoolean. Otherwise the type
                                // default set in the switch below is used.
                                if((attNodes.getNamedItem("start")!=null) && !fixed )
                                    startText=attNodes.getNamedItem("start").getNodeValue();                                     
                            }
                            String dataType=null;
                            // The defaults are 0.0 for Real, 0 for Integer and false for Boolean.
                            // String and any other type leave dataType null, so no DtVariable is
                            // made for them.
                            switch(type)
                            {
                                case "Real":dataType = "com.elranex.datatype.Real";
                                if( startText == null )
                                    startText = "0.0";
                                break;
                                case "Integer":dataType = "com.elranex.datatype.Integer";
                                if( startText == null )
                                    startText = "0";                              
                                break;
                                case "Boolean":dataType = "com.elranex.datatype.Bool";
                                if( startText == null )
                                    startText = "false";
                                break;
                                case "String":
                                default:
                                    break;
                            }
                            // The role argument is 1 for inputs and 2 for outputs.
                            int role=1;
                            if(causality.equals("output"))
                            {
                                role=2;
                                outputs+=name[0]+"\t"+name[0]+"\n";
                                outNum++;
                            }
                            else
                            {
                                inputs+=name[0]+"\t"+name[0]+"\n";
                                inNum++;
                            }
                            if(dataType!=null && (causality.equals("input") || causality.equals("output")))
                            {
                                 //create new dt variable and add to list
                                DtVariable var =DtModelManager.createScalarVariableByTag(name[1],dataType, 1, role, null, null);
                                var.setName(name[0]);
                                // The start value is stored as its text form.
                                var.getReference().getValueObj().setValue(startText);                              
                                variables.add(var);
                            }                            
                            // Leaving the loop here means only the first element child is read.
                            break;
                        }
                    }
                }
            }
            
        }
        // strip the trailing newline, if any entries were written
        inputs = inNum+"\n"+ (inputs.isEmpty() ? "" : inputs.substring(0, inputs.lastIndexOf('\n')));
        
        // The two map variables are added after the loop, so they are always the last two entries
        // of the returned list.
        DtVariable inMapVar=DtModelManager.createScalarVariableByTag("ApproximationToActivityParamInputMap", "com.elranex.datatype.String", 2, 4, null, null);
        inMapVar.getReference().getValueObj().setValue(inputs);
        
        outputs = outNum+"\n"+ (outputs.isEmpty() ? "" : outputs.substring(0, outputs.lastIndexOf('\n')));
        DtVariable outMapVar=DtModelManager.createScalarVariableByTag("ApproximationToActivityParamOutputMap", "com.elranex.datatype.String", 2, 4, null, null);
        outMapVar.getReference().getValueObj().setValue(outputs);
        
        variables.add(inMapVar);
        variables.add(outMapVar);
        return variables;
    }
}
