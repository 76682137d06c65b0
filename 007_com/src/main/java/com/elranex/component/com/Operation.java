/*
 * Holds one COM operation: the object it targets, which of three kinds it is, the fields each kind
 * uses, and an ordered list of arguments, each a value with a parameter flag. The editor and the
 * runtime fill it through setters and then call setOperationSyntax to render a one-line form such
 * as "r = Get( Name )". getCopy and the argument methods support editing the list in the panel.
 */
package com.elranex.component.com;

import com.elranex.component.com.gui.Main;
import com.elranex.component.excel.gui.Argument;

import java.util.Vector;

public class Operation {
    private String comObject = "";
    private String operation = "";
	private String property = "";
	private String methodOrFunction = "";
	private String parameterReturnTo = "";
	private String parameterSetTo = "";
    private boolean isSetToParameter = false;
	/**
	 * Argument objects in call order; the runtime passes them to the method in this same order.
	 */
	private Vector arguments;
	private String operationSyntax = "";
		
    public Operation() {
		arguments = new Vector(0,1);
    }
    
    /**
     * The cloned Vector lets the copy add, remove or reorder arguments without changing the
     * original, but both share the same Argument objects; operationSyntax is not copied and stays
     * empty until setOperationSyntax runs.
     */
    public Operation getCopy() {
        Operation opCopy = new Operation();
        opCopy.setCOMObject(this.comObject);
        opCopy.setOperation(this.operation);
		opCopy.setProperty(this.property);
		opCopy.setMethodOrFunction(this.methodOrFunction);
		opCopy.setParameterReturnTo(this.parameterReturnTo);
		opCopy.setParameterSetTo(this.parameterSetTo, this.isSetToParameter);
            
        opCopy.setArguments((Vector)this.arguments.clone());
            
        return opCopy;
    }

    public String getCOMObject() {
        return comObject;
    }        
    public void setCOMObject(String comObject) {
        this.comObject = comObject;
    }        

    public String getOperation() {
        return operation;
    }        
    public void setOperation(String operation) {
        this.operation = operation;
    }        

	public String getProperty() {
		return property;
	}        
	public void setProperty(String property) {
		this.property = property;
	}        

	public String getMethodOrFunction() {
		return methodOrFunction;
	}        
	public void setMethodOrFunction(String methodOrFunction) {
		this.methodOrFunction = methodOrFunction;
	}        

	public String getParameterReturnTo() {
		return parameterReturnTo;
	}        
	public void setParameterReturnTo(String parameterReturnTo) {
		this.parameterReturnTo = parameterReturnTo;
	}        

	public String getParameterSetTo() {
		return parameterSetTo;
	}

    public boolean isSetToParameter() {
        return isSetToParameter;
    }

    /**
     * Value and flag are set together so the flag always describes the current value.
     */
    public void setParameterSetTo(String parameterSetTo, boolean isSetToParameter) {
		this.parameterSetTo = parameterSetTo;
        this.isSetToParameter = isSetToParameter;
	}        

	public void addArgument(String argument, boolean isParameter) {
		Argument argument1 = new Argument(argument, isParameter);
		arguments.addElement(argument1);
	}

	public Vector getArguments() {
		return arguments;
	}        

	public int getArgumentCount() {
		return arguments.size();
	}

	public String getArgumentValueAt(int i) {
		return ((Argument)arguments.elementAt(i)).getValue();
	}

	/**
	 * The two positions are swapped rather than shifted, so moving 0 to 2 in [a,b,c] gives
	 * [c,b,a]. A from of -1 or a target outside the list does nothing, while other bad from values
	 * make elementAt throw.
	 */
	public void moveArgument(int from, int to) {
		if (from == -1 || to <0 || to >= arguments.size())
			return;
		Argument f = (Argument)arguments.elementAt(from);
		Argument t = (Argument)arguments.elementAt(to);
		arguments.setElementAt(f, to);
		arguments.setElementAt(t, from);
	}

	public boolean isArgumentParameterAt(int i) {
		return ((Argument)arguments.elementAt(i)).isParameter();
	}

	public void removeArgumentAt(int i) {
		arguments.removeElementAt(i);
	}

	public void setArguments(Vector av) {
		arguments = av; 
	}
	
	public String getOperationSyntax() {
		return operationSyntax;
	}
	
	/**
	 * Setters do not refresh the syntax, so this must run after every field and argument is set.
	 * For example, a call with no return parameter and arguments 1 and x gives "Run( 1 , x )". An
	 * unknown operation leaves the previous text unchanged.
	 */
	public void setOperationSyntax() {
        String[] operations = Main.operations;
        String[] operationsDisplay = Main.operationsDisplay;

		if (operation.equals(operations[0]) || operation.equals(operationsDisplay[0])) {
			operationSyntax = parameterReturnTo + " = Get( " + property + " )";
		}
		else if (operation.equals(operations[1]) || operation.equals(operationsDisplay[1])) {
			// An empty return parameter drops the "r = " prefix, matching the runtime, which
			// discards the result when the name is blank.
			if (!parameterReturnTo.equals(""))
				operationSyntax = parameterReturnTo + " = ";
			else
	   			operationSyntax = "";
			operationSyntax += methodOrFunction + "( ";
			String arg = "";
			for (int i=0; i<arguments.size(); i++) {
                Argument v = (Argument)arguments.elementAt(i);
				if (i==0)
					arg +=  v.getValue();
				else arg += " , " + v.getValue();
			}
			operationSyntax += arg + " )";
		}
		else if (operation.equals(operations[2]) || operation.equals(operationsDisplay[2])) {
			operationSyntax = "Set( " + property + " , " + parameterSetTo + " )";
		}
	}
}
