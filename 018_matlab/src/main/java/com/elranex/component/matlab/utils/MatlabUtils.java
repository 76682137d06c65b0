/*
 * Builds an ordered list of actions from an aggregate variable whose indexed members each hold an
 * ID, type, content and enable flag. "Command" and "MScript" entries become Command objects, with
 * the content used as the command text or as a file parameter name. "Mapping" entries become a
 * MappingSet parsed from the content string. The class also holds integer codes for channel kinds
 * and names for a captured console file.
 */
package com.elranex.component.matlab.utils;

import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class MatlabUtils {


    public static final int MATLAB_CHANNEL_UNKNOWN = 0;
    public static final int MATLAB_CHANNEL_JMATLINK = 1;
    public static final int MATLAB_CHANNEL_JAVASOCKET = 2;
    public static final int MATLAB_CHANNEL_JAVASOCKET_SHARED = 3;

    
    public static final String CAPTURED_CONSOLE_FILE_PARM = "MATLAB_CONSOLE";
    public static final String CAPTURED_CONSOLE_FILE_NAME = "ESI_MATLAB_diary.txt";
    
    //TODO: throw a real exception
    @SuppressWarnings("deprecation")
	public static ArrayList<Action> createActions(AggregateVariable variable) throws VariableException{
        ArrayList<Action> actions = new ArrayList<Action>();
        try {
            String name = variable.getName();
            // The member count bounds the index, so members must be named name+0 through
            // name+(count-1). For example, a variable "Actions" with two members needs "Actions0"
            // and "Actions1", and each member's scalars carry the same suffix, as "ID1" or
            // "Type1".
            int max = variable.getMemberList().size();
            
            for(int i = 0; i < max; i++){
                AggregateVariable a = variable.getAggregateMember(name + i);

                String id = a.getScalarMember("ID" + i).getValueObj().getAsString();
                String type = a.getScalarMember("Type" + i).getValueObj().getAsString();
                String content = a.getScalarMember("Content" + i).getValueObj().getAsString();
                boolean enable = a.getScalarMember("Enable" + i).getValueObj().getAsBoolean();

                Action action = null;
                if(type.equals("Command")){
                    action = new Command();
                    ((Command)action).setCommand(content);
                } else if(type.equals("MScript")){
                	action = new Command();
                	((Command)action).setFileParameterName(content);
                } else if(type.equals("Mapping")){
                	action =  new MappingSet();
                	// The default tokenizer delimiters are whitespace, so "_" and ";" count only
                	// when spaced apart, as in "Outer Width _ 1 _ ow ;".
                	StringTokenizer st = new StringTokenizer(content);
                	String token = null;
                	int tokensRead = 0;
                	Mapping mapping = new Mapping();
                	//Underscores separate the parameter name, the direction and the Matlab Variable.
                	//When the token is a semicolon, it means that the entry is complete and the next token
                	//belongs to the next input mapping.
                	String intermediate = "";
                	while(st.hasMoreTokens()){
            			token = st.nextToken();
            			// A semicolon closes an entry early. With the parameter and direction read
            			// but no variable (tokensRead 2), the mapping is still added with an empty
            			// Matlab variable; any other partial mapping is dropped.
            			if(token.equals(";")){
            				if(tokensRead == 2){
            					mapping.setMatlabVariable("");
            					((MappingSet)action).addMapping(mapping);
            				}
            				mapping = new Mapping();
            				tokensRead = 0;
            				intermediate = "";
            				continue;
            			} else if(token.equals("_")){
            				if(tokensRead == 0){
            					mapping.setFiperParam(intermediate);
            				}
            				tokensRead++;
            			} else {
            				if(tokensRead == 0){
            					if(!intermediate.equals("")){
            						// Words before the first "_" are joined with single spaces, so
            						// "Outer Width" stays one parameter name.
            						intermediate = intermediate + " " + token;
            						continue;
            					} else {
            						intermediate = token;
            					}
            				} else if (tokensRead == 1){
            					int dir = 0;
            					// Only a direction of 1 is kept; 0, 2 or any other integer becomes
            					// 0.
            					if(Integer.parseInt(token) == 1)
    								dir = 1;
    							mapping.setDirection(dir);
            				} else if (tokensRead == 2){
            					mapping.setMatlabVariable(token);
            					((MappingSet)action).addMapping(mapping);
            					//At the end of a mapping, reset both the tokensRead and the intermediate variable (if mappings have
            					//more than two tokens).
            					tokensRead = 0;
            					intermediate = "";
            				}
            			}
                	}
                	
                }
                action.setType(type);
                action.setEnable(enable);
                action.setIdentifier(id);
                actions.add(action);
            }
        } catch (VariableException e) {
            // A failing variable lookup ends the loop and is passed on to the caller.
            e.printStackTrace();
            throw e;
        }

        return actions;
    }


}
