/*
 * Keeps a database component's parameter mappings in step with its variables and checks them
 * during validation. Each mapping is an array variable named "mapping0", "mapping1" and so on
 * inside the "mappings" aggregate property. Its slots hold the variable name (0), the direction
 * (1), a comma-separated list of "name:" member entries (3), the dimensions (6), the structure (7)
 * and colon-separated JDBC type codes (8). When a variable is renamed, modelChanged rewrites that
 * name in the mappings that refer to it. validate walks the same mappings, turns their type codes
 * into datatype names with getEsiType and passes each mapping to validateParam, which uses
 * VariableSorter and compareTypes to check aggregate members.
 */
package com.elranex.component.database;

import com.elranex.common.i18n.IString;
import com.elranex.component.database.gui.MappingPanel;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBHandler extends DefaultComponentHandler {
  /**
   * Owner class passed to every IString message this handler reports.
   */
  private static final transient Class CLASS = DBHandler.class;

  public void modelChanged( DtModelEvent event ) throws DtModelException, VariableException
  {
        super.modelChanged( event );

        // event type 10: accumulated events
        if ( event.getEventType() == 10 )
        {
            // Each accumulated event is sent back through this method, so renames inside a batch,
            // and nested batches, are handled exactly like single events.
            List list = event.getAccumulatedEvents();
			for ( Iterator i = list.iterator(); i.hasNext();  )
                modelChanged( ( DtModelEvent )i.next() );
        }
        // event type 3 with change type 2: a variable of this component was renamed
        else if ( event.getParentCompForEvent() == myComponent &&
				  event.getEventType() == 3 && 
				  event.getChangeType() == 2 )
        {

	  DtModelElement model = event.getModelElement();
	  String oldVarName = (String) event.getOldValue();
	  if (model instanceof Variable) {

	    DtAggregateVariable mappings = 
	       (DtAggregateVariable) myComponent.getProperty("mappings");
	    	
	    DtArrayVariable param;
	    DtArrayVariable currentParamVar;
	    String oldParam = null;
	    String newParam = null;	    
	    // Members are looked up as "mapping" plus a position, so the mappings must be numbered
	    // from 0 without gaps up to the size of the value list.
	    for (int i = 0 ; i < mappings.getValueList().size() ; i++) {
	      
	      currentParamVar = (DtArrayVariable) mappings.getMember("mapping"+i);
	      param = currentParamVar;
	      String paramName = param.getValueObj(0).getAsString();
	      String structure = param.getValueObj(7).getAsString();

	      // The old name is trimmed before the comparison, while the stored name in slot 0 is
	      // compared exactly as stored.
	      if (oldVarName.trim().equals(paramName)) {
		
		String newVarName = ((Variable) model).getName();
		param.getValueObj(0).setValue(newVarName);

		// If array change the member variable list. Scalars do not need this
		if (structure.equalsIgnoreCase("ARRAY")) {
		  // For an array mapping only the first "old:" entry in the member list is rewritten. The
		  // quoting keeps characters such as dots or dollar signs in the names literal, so they
		  // are not read as regex syntax.
		  String memberVarList = param.getValueObj(3).getAsString();
		  if ( memberVarList.indexOf(oldVarName.trim()+":") > -1 ) {
		    memberVarList = memberVarList.replaceFirst(Pattern.quote(oldVarName.trim()+":"), Matcher.quoteReplacement(newVarName+":"));
		    param.getValueObj(3).setValue(memberVarList);
		  }

		}
	      } else {
		if (structure.equalsIgnoreCase("AGGREGATE")) {
		  String memberVarList = param.getValueObj(3).getAsString();
		  // Prefixing a comma lets the first entry match like the others and stops a name that
		  // merely ends with the old name from matching. Because the match also starts with that
		  // comma, the index found equals the entry's start in the unprefixed list.
		  int index = (","+memberVarList).indexOf(","+oldVarName.trim()+":");
		  if ( index  > -1) {
		    String newVarName = ((Variable) model).getName();
		    // The cut skips the old name and its colon. For example, "a:12,b:4" with old name "b"
		    // gives index 5, and with new name "c" the result is "a:12," + "c:" + substring(7),
		    // that is "a:12,c:4".
		    memberVarList = memberVarList.substring(0, index) + newVarName + ":" + memberVarList.substring(index + oldVarName.trim().length() + 1);
		    param.getValueObj(3).setValue(memberVarList);
		  }
		}
	      }
	    }
	    
	  }
	}
      }
  
  public void validate(List list) throws SDKException {
    try {
      // Any exception here or later in the loop, such as a non-numeric type code, ends the loop
      // and adds one severity 4 "Unexpected error" result, so the remaining mappings are not
      // checked.
      super.validate(list);
      
      DtAggregateVariable mappingVar = (DtAggregateVariable)
	myComponent.getProperty( "mappings" );
    
      DtArrayVariable param = null;
      String paramName = null;
      String direction = null;
      String dimensions = null;
      String structure = null;
      String memberList = null;
      DtArrayVariable currentParamVar = null;
      String sqlTypes = null;
      String esiTypes = "";

      for (int i = 0 ; i < mappingVar.getValueList().size() ; i++) {
	
	currentParamVar = 
	  (DtArrayVariable) mappingVar.getMember("mapping"+i);
  
	paramName = currentParamVar.getValueObj(0).getAsString();
	direction = currentParamVar.getValueObj(1).getAsString();
	dimensions = currentParamVar.getValueObj(6).getAsString();	
	structure = currentParamVar.getValueObj(7).getAsString();
	memberList = currentParamVar.getValueObj(3).getAsString();
	sqlTypes = currentParamVar.getValueObj(8).getAsString();
	// Turns the type codes into datatype names, e.g. "12:4" becomes
	// "com.elranex.datatype.String:com.elranex.datatype.Integer:".
	StringTokenizer st = new StringTokenizer(sqlTypes, ":");	
	// Reset for each mapping so that type names don't carry over from the previous one.
	esiTypes = "";
	while (st.hasMoreTokens()) {
	  esiTypes  = esiTypes + getEsiType(st.nextToken()) + ":";
	}
	
	validateParam(list, paramName, direction, esiTypes, dimensions, structure, memberList);
      }
    } catch ( Exception e ) {
      list.add( new ValidationResult( 4,myComponent,
				      new IString( CLASS, 53456, "DBComponent : Unexpected error in DBComponent" ), this ) );
    }
  }
  
  /**
   * Maps one JDBC type code, given as decimal text, to a datatype name. Integer codes give
   * Integer, floating and fixed-point codes give Real, BIT and BOOLEAN give Bool, and character,
   * date, time, binary and unlisted codes give String. For example, "4" (Types.INTEGER) gives
   * "com.elranex.datatype.Integer", and "3" (Types.DECIMAL) gives Real. Non-numeric text throws
   * from the parse.
   */
  private String getEsiType(String sqlType) throws VariableException {
    
    Short sqlTypeObj = new Integer(sqlType).shortValue();

    String esiType = null;

    switch (sqlTypeObj.intValue()) {

    case Types.VARCHAR: esiType = "com.elranex.datatype.String"; break;
    case Types.BIT: esiType = "com.elranex.datatype.Bool"; break;
    case Types.TINYINT: esiType = "com.elranex.datatype.Integer"; break;
    case Types.SMALLINT: esiType = "com.elranex.datatype.Integer"; break;
    case Types.INTEGER: esiType = "com.elranex.datatype.Integer"; break;
    case Types.BIGINT: esiType = "com.elranex.datatype.Integer"; break;
    case Types.FLOAT: esiType = "com.elranex.datatype.Real"; break;
    case Types.REAL: esiType = "com.elranex.datatype.Real"; break;
    case Types.DOUBLE: esiType = "com.elranex.datatype.Real"; break;
    case Types.NUMERIC: esiType = "com.elranex.datatype.Real"; break;
    case Types.DECIMAL: esiType = "com.elranex.datatype.Real"; break;
    case Types.CHAR: esiType = "com.elranex.datatype.String"; break;
    case Types.LONGVARCHAR: esiType = "com.elranex.datatype.String"; break;
    case Types.DATE: esiType = "com.elranex.datatype.String"; break;
    case Types.TIME: esiType = "com.elranex.datatype.String"; break;
    case Types.TIMESTAMP: esiType = "com.elranex.datatype.String"; break;
    case Types.BINARY: esiType = "com.elranex.datatype.String"; break;
    case Types.VARBINARY: esiType = "com.elranex.datatype.String"; break;
    case Types.LONGVARBINARY: esiType = "com.elranex.datatype.String"; break;
    case Types.BOOLEAN: esiType = "com.elranex.datatype.Bool"; break;

    default: esiType = "com.elranex.datatype.String"; break;
    }
    
    return esiType;
  }
  
  
  /**
   * Checks one mapping against the component's variables and appends any problems to list. It does
   * not throw: any exception inside becomes a severity 4 result.
   */
  private void validateParam(List list, String paramName, String direction, String esiTypes, 
			     String dimensions, String structure, String memberVarList) {
    try {

      Variable var = null;
      boolean isVarFound = true;
      
      // check to see if the variable can be located
      try {
	var = VariableUtil.findVariable(myComponent, paramName);
      } catch ( Exception e ) {
	// A name starting with "$D" or "$I" that cannot be found is skipped without any result.
	if (paramName.startsWith("$D") || paramName.startsWith("$I") ) {
	  return;
	}
	isVarFound = false;
      }

      if (!isVarFound) {
	int mode = 2;
	if (var != null) {
	  mode = var.getMode();
	} else {
	  if ( direction.trim() != null && 
	       ( direction.trim().equalsIgnoreCase("Output") || 
		 direction.trim().equalsIgnoreCase(MappingPanel.ACTION_MAP_FROM) ) ) {
	    mode = 2;
	  } else if ( direction.trim() != null && 
		      ( direction.trim().equalsIgnoreCase("Input") || 
			direction.trim().equalsIgnoreCase(MappingPanel.ACTION_MAP_TO)  ) ) {
	    mode = 1;
	  }
	}
	// A variable that cannot be found yields a severity 3 "Undeclared" result that names both the
	// direction and the variable.
	list.add( new ValidationResult( 3,myComponent,
					new IString( CLASS, 53250, 
						     "DBComponent : Undeclared {0} variable : {1}",
						     new Object[]{direction, paramName} ), this ) );
      } else { // variable defined

	int memberIndex = -1;
	int dotindex = paramName.indexOf(".");	

	// Only aggregate mappings whose name contains no dot get a member-by-member check.
	if (structure.trim().equalsIgnoreCase("AGGREGATE") && dotindex < 0) {
	  AggregateVariable aggVar = (AggregateVariable)var;
	  List list1 = aggVar.getMemberList();
	  // The members are sorted by name, ignoring case, so that member i is compared with the i-th
	  // type token.
	  VariableSorter.sort( list1 );
	  Variable currentVar = null;
	  StringTokenizer st = new StringTokenizer(esiTypes, ":");
	  // Fewer members than type tokens is reported as a deleted member. Members beyond the last
	  // token are not checked, because the loop stops when the tokens run out.
	  if (list1.size() >= st.countTokens()) {
	    for (int i = 0 ; i <  list1.size() ; i++) {
	      if (!st.hasMoreTokens()) break;
	      currentVar = (Variable) list1.get(i);

	      // With dimensions above 1 every member must be an array (structure 2), otherwise a
	      // scalar (structure 1). A non-numeric dimensions value throws and ends in the severity 4
	      // result.
	      if (Integer.parseInt(dimensions) > 1) {
		// structure 2: array
		if (currentVar.getStructure() != 2) {
		  list.add( new ValidationResult( 3,myComponent,
					new IString( CLASS, 24352, 
						     "DBComponent : The aggregate variable {0} has been modified. The member variable in this aggregate at position {1} was expected to be Array",
						     new Object[]{var.getName(), String.valueOf(i)} ), this ) );

		  // add message  the varaible structure has changed
		  st.nextToken();
		} else {
		  
		  String currentType = st.nextToken();
		  if (!compareTypes(currentVar.getType(), currentType)) {

		    // The message shows only the part of the type name after the last dot, for example
		    // "Integer".
		    list.add( new ValidationResult( 3,myComponent,
							new IString( CLASS, 29735, 
							    "DBComponent : The aggregate variable {0} has been modified. The member variable in this aggregate at position {1} was expected to be type {2}",
									     new Object[]{var.getName(), String.valueOf(i), currentType.substring(currentType.lastIndexOf(".")+1)} ), this ) );
		    // add message  the aggregate type has changed
		  }
		}

	      } else { // scalar 

		// structure 1: scalar
		if (currentVar.getStructure() != 1 ) {
		  
		  // the varaible structure has changed
		  list.add( new ValidationResult( 3,myComponent,
					new IString( CLASS, 93036, 
						     "DBComponent : The aggregate variable {0} has been modified. The member variable in this aggregate at position {1} was expected to be Scalar",
						     new Object[]{var.getName(), String.valueOf(i)} ), this ) );
		  // The token is consumed even when the structure doesn't match, which keeps later members
		  // aligned with their types.
		  st.nextToken();
		} else {
		  String currentType = st.nextToken();
		  if (!compareTypes(currentVar.getType(), currentType)) {

		    list.add( new ValidationResult( 3,myComponent,
						    new IString( CLASS, 29735, 
								 "DBComponent : The aggregate variable {0} has been modified. The member variable in this aggregate at position {1} was expected to be type {2}",
								 new Object[]{var.getName(), String.valueOf(i), currentType.substring(currentType.lastIndexOf(".")+1)} ), this ) );
		    // the type has changed
		  }
		}
	      }


	    }
	  } else {
	    // add message check the member type list
	    list.add( new ValidationResult( 3,myComponent,
					    new IString( CLASS, 13678, 
							 "DBComponent : One of the members of the aggregate variable {0} has been deleted",
							 var.getName() ), this ) );
	  }
	}
      }
    } catch ( Exception e ) {
      list.add( new ValidationResult( 4,myComponent,
				      new IString( CLASS, 53456, "DBComponent : Unexpected error in DBComponent" ), this ) );
    }
    
  }

  /**
   * Real and Integer match each other in either direction; any other pair matches only when equal
   * ignoring case. For example, an Integer member passes against "com.elranex.datatype.Real",
   * while a Bool member fails against String.
   */
  private boolean compareTypes(String varType, String expectedType) {
    if ((varType.equalsIgnoreCase("com.elranex.datatype.Real") ||
	 varType.equalsIgnoreCase("com.elranex.datatype.Integer"))  && 
	(expectedType.equalsIgnoreCase("com.elranex.datatype.Real") ||
	 expectedType.equalsIgnoreCase("com.elranex.datatype.Integer"))  ) 
      return true;

    if (varType.equalsIgnoreCase(expectedType)) return true;
    else return false;

  }

  public void destroy( ProgressRange range ) throws SDKException
    {
      super.destroy( range );
    }
	
}
