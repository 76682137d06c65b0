/*
 * Edits a component's stored list of COM operations. initEditor keeps the component and sets a
 * grid-bag layout. open then builds a Main panel from the component's "operations" property, and
 * apply writes the panel's operations back into that same property object. getEditorUI turns each
 * stored "operationN" member into an Operation, passing the stored operation name through
 * Main.getOperationString; apply saves it back through getOperationToSave. The fields are filled
 * in call order, so initEditor must run before open, and open must run before apply or cancel.
 */
package com.elranex.component.com;

import com.elranex.component.com.gui.Main;
import com.elranex.component.excel.gui.Argument;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComponent;

public class COMEditor extends AbstractDesktopEditor {
    GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * The component being edited, set by initEditor; getEditorUI reads its "operations" property,
	 * so open fails unless initEditor ran first.
	 */
	DtComponent me;
	DtComponent parent;
	/**
	 * The live "operations" property read by the last getEditorUI; apply clears and refills this
	 * same object rather than creating a new one.
	 */
	DtAggregateVariable operations;
    /**
     * Null until getEditorUI runs; apply and cancel both dereference it.
     */
    Main main = null;

    /**
     * Returns the user interface for this COM component.
     *
     * @return JComponent - representing the editor UI
     */
	public JComponent getEditorUI() throws SDKException {

        // A new panel is built on every open, so edits from an earlier panel that were never
        // applied are dropped.
        main = new Main();

		try {
			main.setComponent(me);

			operations = (DtAggregateVariable)me.getPropertyByTag("operations");

			Vector v1 = new Vector(0,1);
			// Members are looked up by the name "operation"+i up to the value-list size, so they
			// must be named operation0 to operation(n-1) with no gaps, which is how apply writes
			// them.
			for (int i=0; i < operations.getValueList().size(); i++) {
				Operation oper = new Operation();
				AggregateVariable operationVar = (AggregateVariable)operations.getMember("operation"+i);
				// Set COMobject
				oper.setCOMObject(
						((ScalarVariable)operationVar.getMember("comObject")).
								getValueObj().getAsString());
				// Set operation
				ScalarVariable sv = (ScalarVariable)operationVar.getMember("operation");
				// The stored name is converted for the panel here, and apply converts it back with
				// getOperationToSave before saving.
				oper.setOperation(main.getOperationString(sv.getValueObj().getAsString()));
				// Set property
				oper.setProperty(
						((ScalarVariable)operationVar.getMember("property")).
								getValueObj().getAsString());
				// Set method/function
				oper.setMethodOrFunction(
						((ScalarVariable)operationVar.getMember("methodOrFunction")).
								getValueObj().getAsString());
				// Set parameterReturnTo
				oper.setParameterReturnTo(
						((ScalarVariable)operationVar.getMember("parameterReturnTo")).
								getValueObj().getAsString());
				// Set parameterSetTo
				ScalarVariable svParameterSetTo = (ScalarVariable)operationVar.getMember("parameterSetTo");
				ScalarVariable svIsSetToParameter = (ScalarVariable)operationVar.getMember("isSetToParameter");
				// The flag tells whether parameterSetTo is a parameter name or a literal value, so
				// the two are always set together.
				oper.setParameterSetTo(
						svParameterSetTo.getValueObj().getAsString(),
						svIsSetToParameter.getValueObj().getAsBoolean());
				// Set arguments
				AggregateVariable args = (AggregateVariable)operationVar.getMember("arguments");
				for (int j=0; j < args.getValueList().size(); j++) {
                    boolean isParameter;
					ArrayVariable av = (ArrayVariable)args.getMember("argument"+j);
					// Slot 1 of each argument array holds the parameter flag as text and slot 0
					// the value; the text is compared case-insensitively, so "TRUE" is a parameter
					// while "yes" or an empty string is a literal.
					isParameter = av.getValueObj(1).getAsString().toLowerCase().equals("true");
					if (isParameter) {
                        oper.addArgument(av.getValueObj(0).getAsString(), true);
					} else {
                        oper.addArgument(av.getValueObj(0).getAsString(), false);
					}
				}
                // The syntax is rebuilt only after every argument is added, because
                // setOperationSyntax reads the argument list; the stored "operationSyntax" member
                // is never read back.
                oper.setOperationSyntax();
				v1.add(oper);
			}

			// Set operations
			main.setOperations(v1);
		}
		catch (Exception e) {
			// A stored operation that cannot be read fails the open, so a later apply cannot
			// rewrite the property from an empty list.
			throw new SDKException(e);
		}

		return main;
	}

    @Override
    public void initEditor(DtComponent component, ProgressRange range) throws SDKException {
        super.initEditor(component, range);

        me = component;

        // The grid-bag layout lets open stretch the panel over the whole editor using the BOTH
        // fill constraint.
        setLayout(new GridBagLayout());
    }

    public void open() throws SDKException {
      // Clearing first makes a repeated open replace the old panel instead of adding a second one
      // beside it.
      removeAll();
      add(getEditorUI(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void apply() throws SDKException {

		try {
			// All members are dropped and rewritten from index 0, so operations that were deleted
			// or reordered in the panel leave no stale operationN entries.
			operations.removeAll();
			Vector operationsList = main.getOperations();
			for (int i=0; i < operationsList.size(); i++) {
				Operation operation = (Operation)operationsList.elementAt(i);

				DtAggregateVariable operationVar =
						DtModelManager.createAggregateVariable(
							"operation"+i,
							2,
							1);

				DtScalarVariable comObject =
        				DtModelManager.createScalarVariable("comObject",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
				comObject.getValueObj().setValue(operation.getCOMObject());
				operationVar.addMember(comObject);

				DtScalarVariable operationName =
        				DtModelManager.createScalarVariable("operation",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
                // The panel's form of the name is converted back into the form that getEditorUI
                // expects to read.
                String opString = main.getOperationToSave(operation.getOperation());
				operationName.getValueObj().setValue(opString);
				operationVar.addMember(operationName);

				DtScalarVariable propertyVar =
        				DtModelManager.createScalarVariable("property",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
				propertyVar.getValueObj().setValue(operation.getProperty());
				operationVar.addMember(propertyVar);

				DtScalarVariable methodOrFunctionVar =
        				DtModelManager.createScalarVariable("methodOrFunction",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
                methodOrFunctionVar.getValueObj().setValue(operation.getMethodOrFunction());
				operationVar.addMember(methodOrFunctionVar);

				DtScalarVariable parameterReturnToVar =
        				DtModelManager.createScalarVariable("parameterReturnTo",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
				parameterReturnToVar.getValueObj().setValue(operation.getParameterReturnTo());
				operationVar.addMember(parameterReturnToVar);

				DtScalarVariable parameterSetToVar =
        				DtModelManager.createScalarVariable("parameterSetTo",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
                parameterSetToVar.getValueObj().setValue(operation.getParameterSetTo());
				operationVar.addMember(parameterSetToVar);

                DtScalarVariable isSetToParameterVar =
        				DtModelManager.createScalarVariable("isSetToParameter",
            				"com.elranex.datatype.Bool",
            				2,
            				1,
            				null,
            				null);
                isSetToParameterVar.getValueObj().setValue(operation.isSetToParameter());
				operationVar.addMember(isSetToParameterVar);

                DtScalarVariable syntax =
        				DtModelManager.createScalarVariable("operationSyntax",
            				"com.elranex.datatype.String",
            				2,
            				1,
            				null,
            				null);
				// The rendered syntax is saved as text, although getEditorUI and the runtime
				// rebuild it with setOperationSyntax instead of reading it.
				syntax.getValueObj().setValue(operation.getOperationSyntax());
				operationVar.addMember(syntax);

				DtAggregateVariable args =
						DtModelManager.createAggregateVariable("arguments",
							2,
							1);

                Vector vArgs = operation.getArguments();
				// One dimension of size 2, matching the two slots filled below: slot 0 the value
				// and slot 1 the flag as "true" or "false".
				int[] indexes = new int[1];
				indexes[0] = 2;
				for (int j = 0; j < vArgs.size(); j++) {
                    Argument arg = (Argument)vArgs.elementAt(j);
					DtArrayVariable argArray =
		    				DtModelManager.createArrayVariable("argument"+(j),
							"com.elranex.datatype.String",
							2,
							1,
							indexes);
					argArray.getValueObj(0).setValue(arg.getValue());
                    argArray.getValueObj(1).setValue(String.valueOf(arg.isParameter()));
					args.addMember(argArray);
				}
				operationVar.addMember(args);

				operations.addMember(operationVar);
			}
			// New parameters are taken from Main only after every operation has been written;
			// cancel clears the same list without adding it.
			main.addNewParameters();
			main.clearNewParameters();
		}
		catch (Exception e) {
			// By the time an error reaches here, removeAll has already run, so the property may
			// hold only the operations written so far.
			throw new SDKException(e);
		}
    }


    public void cancel() throws SDKException {
		// This depends on main, so it needs open to have run first.
		main.clearNewParameters();
    }

    public COMEditor() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception {
    }
}
