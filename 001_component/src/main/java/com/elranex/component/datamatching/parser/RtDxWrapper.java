package com.elranex.component.datamatching.parser;

import com.elranex.common.math.EMath;
import com.elranex.common.stats.FiperStats;
import com.elranex.common.stats.Stats;
import com.elranex.component.datex.SimpleContext;
import com.elranex.component.datex.dt.DtProgram;
import com.elranex.component.datex.interpreter.DtInterpreter;
import com.elranex.component.datex.sdk.DxContext;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

import java.io.File;
import java.io.StringReader;

import koala.dynamicjava.interpreter.InterpreterException;
import koala.dynamicjava.parser.wrapper.JavaCCParserFactory;
import koala.dynamicjava.parser.wrapper.ParserFactory;

/**
 * Runs a DataExchanger program in a standalone interpreter, with the file and array variables
 * bound as interpreter variables.
 */
public class RtDxWrapper {

	private static final transient Class<RtDxWrapper> CLASS =
			RtDxWrapper.class;

	/**
	 * Interpreted before any program, so programs can use these types without qualification.
	 */
	private static final String STANDARD_IMPORTS =
			"import com.elranex.component.datex.sdk.Tool;\n" +
					"import com.elranex.component.datex.sdk.Exchanger;\n" + "import com.elranex.component.datex.sdk.LineLocator;\n" +
					"import com.elranex.component.datex.sdk.Locator;\n" + "import com.elranex.component.datex.sdk.StringLocator;\n" +
					"import com.elranex.component.datex.sdk.*;\n" + "import com.elranex.sdk.vars.*;\n" +
					"import java.text.*;\n";
	
	private static final String ADDITIONAL_IMPORTS =
			"import com.elranex.plugin.datex.table.*;\n" +
					"import com.elranex.plugin.datex.fileExchanger.*;\n" +
					"import com.elranex.plugin.datex.partitioner.*;\n" +
					"import com.elranex.plugin.datex.partitioner.Partitioner.PartitionMarker;\n";
	
	/**
	 * Registered with the interpreter as function classes.
	 */
	private static final Class<?>[] STATIC_IMPORTS =
			new Class<?>[] { EMath.class, FiperStats.class, Stats.class, Double.class, Math.class };

	private final String program;

	private final DmInterp interp;

	/**
	 * Private access constructor for this object. Sets up the interpreter and defines the
	 * variables the program works with.
	 * 
	 * @param builder a builder 
	 * @throws SDKException if the interpreter or its variables could not be set up.
	 */
	private RtDxWrapper(final Builder builder) throws SDKException {
		try {
			// Set up the execution environment
			this.interp = new DmInterp(null, new JavaCCParserFactory(), builder.metaModel.getLoader());
			this.program = builder.program;
			// Imports must be interpreted before execute() runs the program, because the program
			// is interpreted in this same interpreter.
			interp.iProgram(STANDARD_IMPORTS);
			interp.iProgram(ADDITIONAL_IMPORTS);
			for (Class<?> cls : STATIC_IMPORTS) {
				interp.addFunctionClass(cls);
			}

			DtComponent c = null;
			// Only a DtScalarVariable knows its parent component. For any other ScalarVariable the
			// context reports a null component.
			if (builder.fileVar instanceof DtScalarVariable) {
				c = ((DtScalarVariable) builder.fileVar).getParentComponent();
			}
			final DxContext context = new RtDxContext(builder.directory, c);

			// Derive the interpreter variable names from the parameter tags or names:
			// text up to the first space, with '-' replaced by '_'.
			final String tag = builder.fileVar.getTag();
			// For example "Out-File 1" becomes "Out_File". This must match the rule in
			// AbstractDtDxWrapper, because the generated program refers to the file by this name.
			String var = tag == null ? builder.fileVar.getName() : tag;
			final int index = var.indexOf(' ');
			if (index > 0) {
				var = var.substring(0, index);
			}
			final String fileVarString = var.replace("-", "_");
			final String arrTag = builder.arrVar.getTag();
			String arrVar = arrTag == null ? builder.arrVar.getName() : arrTag;
			final int index2 = arrVar.indexOf(' ');
			if (index2 > 0) {
				arrVar = arrVar.substring(0, index2);
			}
			final String arrVarString = arrVar.replace("-", "_");

			// execute() reads "C_" back in its finally block to close exchangers, so this name
			// must not change. Each parameter is bound twice, under its derived name and under the
			// fixed aliases file_ and array_, so a program may use either.
			this.interp.defineVariable("C_", context, DxContext.class);
			this.interp.defineVariable(fileVarString, builder.fileVar);
			this.interp.defineVariable("file_", builder.fileVar);
			this.interp.defineVariable(arrVarString, builder.arrVar);
			this.interp.defineVariable("array_", builder.arrVar);
		} catch (MetaModelException me) {
			throw new SDKException(me);
		} catch (VariableException ve) {
			throw new SDKException(ve);
		} catch (DtModelException mme) {
			throw new SDKException(mme);
		}
	}

	/**
	 * Main thread process for the parser. Will interpret the program with the variables applied.
	 * 
	 * @throws SDKException
	 */
	public void execute() throws SDKException {
		try {
			interp.iProgram(this.program);
		} catch (final SDKException sdke) {
			final Throwable t = sdke.getChildException();
			// Only an InterpreterException whose message names InvalidLocatorException gets the
			// trailing-blank-lines hint, with the original kept as the cause. Every other failure
			// is rethrown unchanged.
			if (t != null && t instanceof InterpreterException
					&& t.getMessage().contains("InvalidLocatorException")) {
				throw new SDKException(
						sdke,
						ResMgr.getMessage(
								CLASS,
								47656,
								"There was an error parsing the file. "
										+ "If this is a table file make sure that "
										+ "it does not contain any trailing blank lines."));
			}
			throw sdke;
		} finally {
			// Exchangers are closed whether or not the program succeeded. An exception thrown here
			// replaces any exception already leaving the try block.
			try {
				final DxContext context = (DxContext) this.interp.getVariable("C_");
				context.closeAllExchangers();
			} catch (Throwable t2) {
				throw new SDKException(t2);
			}
		}
	}

	/**
	 * Convenience method for getting the wrapper builder.
	 * 
	 * @return self instantiated builder.
	 */
	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Builder class for the {@link RtDxWrapper}.
	 */
	public static class Builder {

		/**
		 * fileVar, arrVar and metaModel must be set before construct(), or the constructor fails
		 * dereferencing them. There is no isValid() check here.
		 */
		ScalarVariable fileVar = null;
		ArrayVariable arrVar = null;
		MetaModel metaModel = null;
		String program = null;
		File directory = null;

		/**
		 * Instances come only from getBuilder().
		 */
		private Builder() {
			// Intentionally left blank
		}

		/**
		 * Creates a new {@link RtDxWrapper}
		 * 
		 * @return the new wrapper.
		 * @throws SDKException
		 */
		public RtDxWrapper construct() throws SDKException {
			return new RtDxWrapper(this);
		}

		/**
		 * Sets the file variable for the builder.
		 * 
		 * @param fileVar the {@link ScalarVariable} of type 'com.elranex.datatype.File'
		 *        pointing to a file.
		 * @return self reference for call chaining.
		 */
		public Builder setFileVariable(final ScalarVariable fileVar) {
			this.fileVar = fileVar;
			return this;
		}

		/**
		 * Sets the array variable for the builder.
		 * 
		 * @param arrVar the {@link ArrayVariable} that the contents read from the file are set
		 *        to.
		 * @return self reference for call chaining.
		 */
		public Builder setArrayVariable(final ArrayVariable arrVar) {
			this.arrVar = arrVar;
			return this;
		}

		/**
		 * Sets the program source that the wrapper interprets.
		 * 
		 * @param program the program source.
		 * @return self reference for call chaining.
		 */
		public Builder setProgram(final String program) {
			this.program = program;
			return this;
		}

		/**
		 * Sets the meta model that will be used for this parser wrapper.
		 * 
		 * @param model a MetaModel that is used for this wrapper.
		 * @return this self referential builder is returned.
		 */
		public Builder setMetaModel(final MetaModel model) {
			this.metaModel = model;
			return this;
		}

		/**
		 * Sets the directory that this wrapper is temporarily located in.
		 * 
		 * @param directory the {@link File} that this wrapper is built within.
		 * @return this self referential builder is returned.
		 */
		public Builder setDirectory(final File directory) {
			this.directory = directory;
			return this;
		}
	}

	/**
	 * Private interpreter for the wrapper object.
	 */
	private class DmInterp extends DtInterpreter {

		public DmInterp(final DtProgram program, final ParserFactory parserFactory,
				final ClassLoader loader) {
			super(program, parserFactory, loader);
		}

		/**
		 * A simple wrapper method for interpret(Reader, String) that throws an
		 * {@link SDKException}.
		 * 
		 * @param program to execute
		 * @throws SDKException if an exception is thrown during the execution of the program.
		 */
		public void iProgram(String program) throws SDKException {
			try {
				final StringReader reader = new StringReader(program);
				interpret(reader, "program");
				reader.close();
			} catch (final Throwable t) {
				throw new SDKException(t);
			}
		}
	}

	/**
	 * Build a new dummy context for the parser.
	 */
	private class RtDxContext extends SimpleContext {


		private DtComponent comp;

		public RtDxContext(File sysWorkDir, DtComponent comp) {
			super(sysWorkDir);
			this.comp = comp;
		}


		@Override
		public DtComponent getComponent() {
			return comp;
		}
		
	}
}
