package com.elranex.component.datamatching.parser;

import com.elranex.common.gui.entryfields.StringTextField;
import com.elranex.common.i18n.IString;
import com.elranex.component.datex.dt.DtExchangerExpr;
import com.elranex.component.datex.dt.DtProgram;
import com.elranex.component.datex.dt.DtToolStmt;
import com.elranex.component.datex.dt.Logger;
import com.elranex.component.datex.models.DxAppInstance;
import com.elranex.component.datex.sdk.DataExchangerException;
import com.elranex.component.datex.sdk.DxContext;
import com.elranex.plugin.datex.fileExchanger.DtFileExchanger;
import com.elranex.plugin.datex.fileExchanger.FileExchanger;
import com.elranex.plugin.datex.table.DtTable;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A wrapper around a DataExchanger model. Used by the DM parsers to automate the steps of reading
 * and selecting.
 */
public abstract class AbstractDtDxWrapper {

	/**
	 * Class token that owns the localized message keys used by this class and its Builder.
	 */
	private static final transient Class<AbstractDtDxWrapper> CLASS =
			AbstractDtDxWrapper.class;

	private static final String PREFIX = "";
	private static final String FILE_STATEMENT = "fileReader";

	protected final DxAppInstance dxAppInstance;
	protected final DtProgram dxProgram;
	protected final DtToolStmt dxReaderStmt;
	protected final DtComponent component;
	protected final DtScalarVariable fileVar;
	protected final DtArrayVariable arrayVar;
	protected final FileExchanger fileExchanger;

	protected AbstractDtDxWrapper(final AbstractDtDxWrapper.Builder builder)
			throws SDKException {
		// Validation runs before anything touches the component, so an invalid builder leaves the
		// component unchanged and no wrapper is created.
		if (!builder.isValid()) {
			throw new SDKException(new IString(CLASS,
					2677,
					""));
		}
		try {
			this.component = builder.comp;
			// Parameters are added only when missing (array by tag, file by name), so building
			// twice against one component adds no duplicates.
			if (!this.component.hasParameterByTag(builder.arrVar
					.getTag())) {
				this.component.addParameter(builder.arrVar);
			}
			if (!this.component.hasParameter(builder.fileVar.getName())) {
				this.component.addParameter(builder.fileVar);
			}

			// The array parameter becomes both the selected parameter and the name given to new
			// variables, so reads inserted later target it.
			final VariableReference reference = VariableReference
					.create(builder.arrVar);
			// Get a DX model app instance and initialize it with our program
			this.dxAppInstance = new DxAppInstance(PREFIX, builder.comp);
			this.dxAppInstance.setComponent(builder.comp, builder.comp);
			this.dxAppInstance.getParameterModel().setVarComponent(null,
					builder.comp);
			this.dxAppInstance.getParameterSelectionModel()
					.setSelectedParameter(reference);
			this.dxAppInstance.getCoreSelectionModel().setNewVariableName(
					reference.getFullPathName());
			this.dxProgram = this.dxAppInstance.getProgram();
			this.dxProgram.setLogger(builder.logger);
			this.dxProgram.setJavaSource(builder.program);

			// A 'fileReader' statement already in the program source is reused; a new one is made
			// only when the name is absent or bound to something other than a DtToolStmt.
			Object statement = this.dxProgram.getVariable(FILE_STATEMENT);
			if (statement == null || !(statement instanceof DtToolStmt)) {
				// create a new Statement to interact with the file
				final List<String> variables = new ArrayList<String>(1);
				// Variable name rule: tag if present, else name, cut at the first space, with '-'
				// turned into '_'. For example "in-file data" gives "in_file". A leading space
				// (index 0) leaves the text uncut. RtDxWrapper derives the name the same way and
				// binds the file under it at run time, so the two must stay in step.
				final String tag = builder.fileVar.getTag();
				String var = tag == null ? builder.fileVar.getName() : tag;
				final int index = var.indexOf(' ');
				if (index > 0) {
					var = var.substring(0, index);
				}
				var = var.replace("-", "_");
				variables.add(var);
				DtTable t = new DtTable();
				DtFileExchanger ex = new DtFileExchanger();
				DtExchangerExpr expr =
						new DtExchangerExpr(this.dxProgram, ex, variables);
				this.dxReaderStmt = new DtToolStmt(this.dxProgram,
						FILE_STATEMENT, t, 1, expr, null, null);

				// make sure the ref is updated to the new DtExchangerExpr.
				this.dxReaderStmt.step(this.dxProgram);

				// Insert the statement into the program
				this.dxProgram.insertStmt(this.dxReaderStmt);

			} else {
				this.dxReaderStmt = (DtToolStmt) statement;
				// make sure the ref is updated.
				this.dxReaderStmt.step(this.dxProgram);
			}
			// make the 'fileReader' stmt default
			this.dxAppInstance.getCoreSelectionModel().selectStmt(
					this.dxReaderStmt);
			// Grab the context that is applied to the selected file.
			final DxContext context = this.dxProgram.getContext();
			// The exchanger shares the program's context so the viewer and the statement work on
			// the same file. The variable fields are set last, so any failure above leaves no
			// partly built wrapper.
			this.fileExchanger = new FileExchanger(context, builder.fileVar);
			this.arrayVar = builder.arrVar;
			this.fileVar = builder.fileVar;
		} catch (DataExchangerException dee) {
			// Checked DX, variable and model failures all surface as SDKException, so callers
			// handle one type.
			throw new SDKException(dee);
		} catch (VariableException ve) {
			throw new SDKException(ve);
		} catch (DtModelException dme) {
			throw new SDKException(dme);
		}
	}

	/**
	 * Gets the viewer associated with this wrapper. This should be used to get the viewer to which
	 * it can swipe.
	 * 
	 * @return a JComponent associated with the file.
	 * @throws SDKException
	 */
	public abstract JComponent getFileViewer() throws SDKException;

	/**
	 * Gets the swipe editor for the exchanger.
	 * 
	 * @return a JComponent representing a swipe editor for this wrapper.
	 */
	public abstract JComponent getSwipeEditor();

	/**
	 * Gets the {@link DtScalarVariable} wrapped by this object.
	 * 
	 * @return a DtScalarVariable representing a file.
	 */
	public DtScalarVariable getFileVariable() {
		return this.fileVar;
	}

	/**
	 * Gets the {@link DtArrayVariable} wrapped by this object.
	 * 
	 * @return the DtArrayVariable set with the {@link Builder#setArrayVariable(DtArrayVariable)}
	 *         method.
	 */
	public DtArrayVariable getArrayVariable() {
		return this.arrayVar;
	}

	/**
	 * Turns the current swipe selection into program source and returns that source.
	 */
	public abstract String applyEditor() throws SDKException;

	/**
	 * Abstract build class that can be used to create the parser wrapper.
	 */
	public static abstract class Builder {

		/**
		 * Read directly by the wrapper constructor. All five must be set, and the file variable
		 * must have the File type, or construct() throws.
		 */
		DtComponent comp = null;
		DtScalarVariable fileVar = null;
		DtArrayVariable arrVar = null;
		String program = null;
		Logger logger = null;

		/**
		 * Creates a new {@link AbstractDtDxWrapper}
		 * 
		 * @return the new wrapper.
		 * @throws SDKException
		 */
		public abstract AbstractDtDxWrapper construct() throws SDKException;

		/**
		 * Checks to see if the builder is valid, if not, constructing will fail.
		 * 
		 * @return true if the state of this builder is valid.
		 */
		public boolean isValid() {
			try {
				// The type check compares the exact type name, so any other file variable type
				// makes the builder invalid.
				return this.arrVar != null && this.comp != null && this.fileVar != null
						&& this.logger != null && this.program != null
						&& this.fileVar.getType().equals("com.elranex.datatype.File");
			} catch (final Throwable t) {
				// Any failure while checking, including a failing getType(), is logged and treated
				// as invalid rather than thrown.
				SysLog.log(
						3,
						t,
						new IString(
								CLASS,
								32275,
								"Unable to determine that validity of the DxWrapper.Builder, assuming it is invalid."));
			}
			return false;
		}

		/**
		 * Sets the component for the builder.
		 * 
		 * @param comp the component that will be used by the wrapper.
		 * @return self reference for call chaining.
		 */
		public Builder setComponent(final DtComponent comp) {
			this.comp = comp;
			return this;
		}

		/**
		 * Sets the file variable for the builder.
		 * 
		 * @param fileVar the {@link DtScalarVariable} of type 'com.elranex.datatype.File'
		 *        pointing to a file.
		 * @return self reference for call chaining.
		 */
		public Builder setFileVariable(final DtScalarVariable fileVar) {
			this.fileVar = fileVar;
			return this;
		}

		/**
		 * Sets the array variable for the builder.
		 * 
		 * @param arrVar the {@link DtArrayVariable} that the contents read from the file are set
		 *        to.
		 * @return self reference for call chaining.
		 */
		public Builder setArrayVariable(final DtArrayVariable arrVar) {
			this.arrVar = arrVar;
			return this;
		}

		/**
		 * Sets the DataExchanger program source for the builder.
		 * 
		 * @param program the program source.
		 * @return self reference for call chaining.
		 */
		public Builder setProgram(final String program) {
			this.program = program;
			return this;
		}

		/**
		 * Set the logger to output error messages from the builder. If the field is null a logger
		 * without an output field is created.
		 * 
		 * @param m the {@link StringTextField} that errors encountered by the program will be
		 *        shown to.
		 * @return self reference for call chaining.
		 */
		public Builder setLogger(final StringTextField m) {
			// A logger is always assigned here, so setLogger(null) still satisfies isValid().
			if (m != null) {
				this.logger = new Logger(m);
			} else {
				this.logger = new Logger();
			}
			return this;
		}

	}
}
