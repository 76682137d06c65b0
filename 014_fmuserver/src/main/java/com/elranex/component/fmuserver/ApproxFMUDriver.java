package com.elranex.component.fmuserver;

import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.template.util.VariableNameTagGenerator;
import com.elranex.common.xml.XMLHelper;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Value;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Wraps one native driver record, and ImplRecordPtr holds its address. A value of 0 means no
 * record exists: construction failed or Discard already ran.
 */
public final class ApproxFMUDriver implements com.elranex.component.fmuserver.ApproxFMUDriverItf
{
	private static final transient Class<ApproxFMUDriver> CLASS = ApproxFMUDriver.class;
	
	static
	{
		// Load failure is not caught here, so the class cannot initialise and no driver can be
		// built.
		System.loadLibrary("SMAFMMApproxFMUDriver_C");
	}
	
	private static Map<String,String> TypeToGUID = new HashMap<String,String>();
	
	/**
	 * Builds from an unpacked FMU directory. It needs modelDescription.xml, binaries/win64 (.dll)
	 * or binaries/linux64 (.so) named by modelIdentifier, and a readable resources directory.
	 */
	public ApproxFMUDriver( RuntimeEnv currentRunEnv, File fmuDir, String[] inputs, String[] outputs ) throws RtException
	{
		File modDesc = new File( fmuDir, "modelDescription.xml" );
		if( !modDesc.exists() || !modDesc.canRead() )
			throw new RtException( new IString( CLASS, 1, "Directory \"{0}\" does not contain an FMU definition file." , fmuDir ) ); //$NON-NLS-1$
		this.currentRunEnv = currentRunEnv;
		theFMUType = "Model-Exchange FMU";
		//Expected tags: fmiModelDescription at the top level, and directly inside it:
		//		ModelVariables with ScalarVariable entries, each with name and valueReference attributes,
		//		ModelExchange with the modelIdentifier attribute, the base name of the shared library.
		//	Everything else is skipped.
		int inRefs[] = new int[inputs.length];
		int outRefs[] = new int[outputs.length];
		String[] fmuInfo = new String[3]; //Model name, GUID and shared library base name
		ParseFMUXML( modDesc, fmuInfo, inputs, inRefs, outputs, outRefs );
		File binaryDir = new File( fmuDir, "binaries" ); //$NON-NLS-1$
		File shLib;
		if( Util.isWindowsPlatform() )
			shLib = new File( new File( binaryDir, "win64" ), fmuInfo[2] + ".dll" );
		else
			shLib = new File( new File( binaryDir, "linux64" ), fmuInfo[2] + ".so" );
		if( !shLib.exists() || !shLib.canRead() )
			throw new RtException( new IString( CLASS, 2, "Directory \"{0}\" does not contain an FMU set of binaries." , fmuDir ) );
		File resDir = new File( fmuDir, "resources" ); //$NON-NLS-1$
		if( !resDir.exists() || !resDir.canRead() || !resDir.isDirectory() )
			throw new RtException( new IString( CLASS, 1, "Directory \"{0}\" does not contain an FMU definition file." , fmuDir ) );
		// True only when the job log level is 0.
		boolean killJava = 0 == currentRunEnv.getJobLog().getLevel();
		// The resources directory is passed as a file URI, with non-ASCII characters
		// percent-escaped.
		ImplRecordPtr = ConstructorImpl( fmuInfo[0], fmuInfo[1], shLib.getAbsolutePath(), resDir.toURI().toASCIIString(), inRefs, outRefs, killJava );
		if( 0 == ImplRecordPtr )
			throw new RtException( new IString( CLASS, 4, "Unable to build a driver for an FMU of type \"{0}\"." , theFMUType ) );
	}
	
	/**
	 * Builds from a configuration file. Dots in its file name become hyphens, so "m.v2.cfg" gives
	 * "m-v2-cfg". An unknown type fails before any directory is created.
	 */
	public ApproxFMUDriver(RuntimeEnv currentRunEnv, String theFMUType, File fmuName, File shLib, String[] inputs, String[] outputs) throws RtException
	{
		this.currentRunEnv = currentRunEnv;
		this.theFMUType = theFMUType;
		String name = fmuName.getName().replaceAll("\\.","-");
		if (!TypeToGUID.containsKey(theFMUType))
		{
			throw new RtException(new IString(CLASS, 5, "Unknown FMU type \"{0}\".", theFMUType));
		}
		String theGUID = TypeToGUID.get(theFMUType);
		int[] inRefs = new int[inputs.length];
		int[] outRefs = new int[outputs.length];
		File resDir = ProcessConfigFile(fmuName, inputs, inRefs, outputs, outRefs);
		boolean killJava = 0 == currentRunEnv.getJobLog().getLevel();
		ImplRecordPtr = ConstructorImpl(name, theGUID, shLib.getAbsolutePath(), resDir.toURI().toASCIIString(),
				inRefs, outRefs, killJava);
		// The copied directory is removed whether or not the native record was built.
		IOUtil.deleteDirectory(resDir);
		if (0 == ImplRecordPtr)
			throw new RtException(new IString(CLASS, 4, "Unable to build a driver for an FMU of type \"{0}\".", theFMUType));
	}
	
	
	
	/**
	 * Inputs go to the native side in array order. The length of outVals sets how many outputs are
	 * read back.
	 */
	public void EvaluateDesign( RuntimeEnv currentRunEnv, Value[] inVals, Value[] outVals ) throws RtException
	{
		if( 0 == ImplRecordPtr )
			throw new RtException( new IString( CLASS, 6, "FMU of type \"{0}\" has been discarded.  Unable to evaluate design point." , theFMUType ) );
		// Log writes to this environment from now on.
		this.currentRunEnv = currentRunEnv;
		double[] dblInVals = new double[inVals.length];
		double[] dblOutVals = new double[outVals.length];
		boolean good = true;
		try
		{
			int i = inVals.length;
			while( --i >= 0 )
				dblInVals[i] = inVals[i].getAsReal();
		}
		catch( Exception ex )
		{
			throw new RtException( ex, "Unable to copy values from Value object array to double array." );
		}
		good = EvaluateDesignImpl( ImplRecordPtr, dblInVals, dblOutVals );
		if( !good )
			throw new RtException( new IString( CLASS, 3, "Error trying to evaluate design point using an FMU of type \"{0}\".", theFMUType ) );
		try
		{
			int i = outVals.length;
			while( --i >= 0 )
				outVals[i].setValue( dblOutVals[i] );
		}
		catch( Exception ex )
		{
			throw new RtException( ex, "Unable to copy values from double array to Value object array." );
		}
	}

	/**
	 * Can be called more than once. Afterwards, EvaluateDesign throws.
	 */
	public void Discard()
	{
		if( 0 != ImplRecordPtr )
		{
			DiscardImpl( ImplRecordPtr );
			ImplRecordPtr = 0;
		}
	}
	
	//Creates the native driver record and returns a pointer to it, or 0 on failure
	private native long ConstructorImpl( String fmuName, String fmuGUID, String fmuSysLib, String fmuResDir, int[] inRefs, int[] outRefs, boolean killJava );
	
	//Evaluates one design point with the native driver record
	private native boolean EvaluateDesignImpl( long theImpl, double[] inVals, double[] outVals );		

	//Releases the native driver record
	private native void DiscardImpl( long theImpl );
	
	/**
	 * Writes to standard output when no run environment is set.
	 */
	public void Log( int level, String details )
	{
		if( null != currentRunEnv )
			currentRunEnv.getJobLog().log( level, details );
		else
			System.out.println( "LOG MESSAGE LEVEL " + level + " :: " + details );
	}
	
	private long ImplRecordPtr = 0;
	
	private RuntimeEnv currentRunEnv;
	private String theFMUType;
	
	
	/**
	 * Fills info with model name, GUID and library base name, and fills pIn/pOut from the
	 * valueReference of each name's ScalarVariable; a name that the FMU lacks fails. Parse
	 * failures are held until the file is closed. A close failure is reported only if nothing
	 * failed earlier. A root other than fmiModelDescription reads nothing and then fails on the
	 * missing name.
	 */
	private void ParseFMUXML( File modDesc, String[] info, String[] vIn, int[] pIn, String[] vOut, int[] pOut ) throws RtException
	{
		java.io.FileReader file = null;
		Map<String,String> attrs = new HashMap<String,String>();
		Map<String,Integer> vars = new HashMap<String,Integer>();
		info[2] = null;
		info[0] = null;
		info[1] = null;
		RtException pending = null;
		try
		{
			file = new java.io.FileReader( modDesc );
			XMLStreamReader reader = XMLHelper.getXMLInputFactory().createXMLStreamReader( file );
			// A new reader sits at START_DOCUMENT, and nextTag moves it to the root element.
			if( reader.getEventType() != XMLStreamReader.START_ELEMENT )
				reader.nextTag();
			String topTag = reader.getLocalName();
			if( "fmiModelDescription".equals( topTag ) ) //$NON-NLS-1$
			{
				mapAttributes( reader, attrs );
				if( attrs.containsKey( "modelName" ) ) //$NON-NLS-1$
					info[0] = attrs.get( "modelName" ); //$NON-NLS-1$
				if( attrs.containsKey( "guid" ) ) //$NON-NLS-1$
					info[1] = attrs.get( "guid" ); //$NON-NLS-1$
				if( attrs.containsKey( "generationTool" ) ) //$NON-NLS-1$
				{
					String tool = attrs.get( "generationTool" ); //$NON-NLS-1$
					// Such an FMU is refused unless DYMOLA_RUNTIME_LICENSE is set.
					if( tool.startsWith( "Dymola" ) && 0 <= tool.indexOf( "requires license to execute" ) ) //$NON-NLS-1$ //$NON-NLS-2$
					{
						if( null == System.getenv( "DYMOLA_RUNTIME_LICENSE" ) )
							throw new RtException( "Unable to run Dymola FMU : No Dymola license is available." );
					}
					
				}
				// Variables are keyed by the first element the generator returns, so inputs and
				// outputs must be given in that form. A repeated key keeps the last reference.
				VariableNameTagGenerator nameTag = new VariableNameTagGenerator( new HashSet<String>() );
				// nextTag returns END_ELEMENT when the parent closes. That ends the loop at the
				// parent's end tag, which confirmEndTagMatch then checks.
				while( reader.hasNext() && XMLStreamReader.START_ELEMENT == reader.nextTag() )
				{
					String blockTag = reader.getLocalName();
					if( "ModelVariables".equals( blockTag ) ) //$NON-NLS-1$
					{
						while( reader.hasNext() && XMLStreamReader.START_ELEMENT == reader.nextTag() )
						{
							String varTag = reader.getLocalName();
							if( "ScalarVariable".equals( varTag ) ) //$NON-NLS-1$
							{
								mapAttributes( reader, attrs );
								if( attrs.containsKey( "name" ) && attrs.containsKey( "valueReference" ) ) //$NON-NLS-1$ //$NON-NLS-2$
									vars.put( nameTag.generateNameAndTag( attrs.get( "name" ) )[0] , Integer.parseInt(  attrs.get( "valueReference" ) ) ); //$NON-NLS-1$		
							}
							// Consumes the rest of this element, nested children included, through
							// its end tag.
							skipBlock( reader, varTag );
						}
						confirmEndTagMatch( reader, blockTag );
						// The ModelVariables end tag is already consumed, so skipBlock below must
						// not run.
						continue;
					}
					else if( "ModelExchange".equals( blockTag ) ) //$NON-NLS-1$
					{
						mapAttributes( reader, attrs );
						if( attrs.containsKey( "modelIdentifier" ) ) //$NON-NLS-1$ 
							info[2] = attrs.get( "modelIdentifier" ); //$NON-NLS-1$
					}
					skipBlock( reader, blockTag );
				}
				confirmEndTagMatch( reader, topTag );
			}
		}
		catch( RtException ex )
		{
			pending = ex;
		}
		catch( java.io.IOException ex )
		{
			pending = new RtException( ex, new IString( CLASS, 7, "Failure encountered while reading FMU XML definition file." ) );
		}
		catch( XMLStreamException ex )
		{
			pending = new RtException( ex, new IString( CLASS, 8, "Failure encountered while parsing FMU XML definition file." ) ); //$NON-NLS-1$
		}
		finally
		{
			try
			{
				if( null != file ) 					
					file.close();
			}
			catch( java.io.IOException ex )
			{
				if( null == pending )
					throw new RtException( new IString( CLASS, 9, "Failure encountered while closing FMU XML definition file." ) ); //$NON-NLS-1$
			}
			if( null != pending ) 
				throw pending;
		}
		if( null == info[0] )
			throw new RtException( new IString( CLASS, 10, "FMU name is not present in the FMU XML definition file." ) ); //$NON-NLS-1$
		if( null == info[1] )
			throw new RtException( new IString( CLASS, 11, "FMU GUID is not present in the FMU XML definition file." ) ); //$NON-NLS-1$
		if( null == info[2] )
			throw new RtException( new IString( CLASS, 12, "FMU library base name is not present in the FMU XML definition file." ) ); //$NON-NLS-1$
		if( !PopulateGUIDVector( vars, vIn, pIn ) || !PopulateGUIDVector( vars, vOut, pOut ) )
			throw new RtException( new IString( CLASS, -1, "Unable to calculate fmi2ValueReference values for parameters" ) );
	}

	
	/**
	 * Clears first so attributes of the previous element never carry over. Keys are local names
	 * without a namespace prefix.
	 */
	private void mapAttributes( XMLStreamReader reader, Map<String,String> attrs)
	{
		attrs.clear();
		int i = reader.getAttributeCount();
		while( --i >= 0 )
			attrs.put( reader.getAttributeLocalName( i ), reader.getAttributeValue( i ) );
	}
	
	
	private void confirmEndTagMatch( XMLStreamReader reader, String readTag ) throws RtException
	{
		if( reader.getEventType() != XMLStreamReader.END_ELEMENT )
			throw new RtException( new IString( CLASS, -1, "Cannot complete read of \"{0}\" XML block: STAX Reader is not positioned at an end-tag." , readTag ) ); //$NON-NLS-1$
		String endOfBlock = reader.getLocalName();
		if( !readTag.equals( endOfBlock ) )
			throw new RtException( new IString( CLASS, -1, "Cannot complete read of \"{0}\" XML block: Unexpected XML end-tag \"{1}\" encountered." , new Object[] { readTag, endOfBlock } ) ); //$NON-NLS-1$
	}
	
	/**
	 * Expects the reader just past the start tag of readTag. Recurses once per nesting level and
	 * stops on readTag's own end tag.
	 */
	private void skipBlock( XMLStreamReader reader, String readTag ) throws XMLStreamException, RtException
	{
		while( reader.hasNext() )
		{
			reader.next();
			int eventType = reader.getEventType();
			if( eventType == XMLStreamReader.START_ELEMENT )
				skipBlock( reader, reader.getLocalName() );
			else if( eventType == XMLStreamReader.END_ELEMENT )
			{
				confirmEndTagMatch( reader, readTag );
				break;
			}
		}
	}

	/**
	 * Copies the config file into a new resources directory and computes the value references
	 * of the given input and output variables.
	 * @return the new resources directory
	 * @throws RtException
	 */
	private File ProcessConfigFile(File fmuName, String[] vIn, int[] pIn, String[] vOut, int[] pOut) throws RtException
	{
		// Copy the config file into a fresh resources directory
		File resDir = new File(fmuName.getParentFile(), "Resources");
		RtException pending = null;
		int  cntDir = 0;
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		try
		{
			// Find a free directory to create the resources directory
			while ((resDir.exists() || !IOUtil.makeDirs(resDir)))
			{
				// Tries Resources, then Resources_1, Resources_2 and so on, until a directory that
				// did not exist is created, and stops when a free name cannot be created.
				if (!resDir.exists())
					throw new IOException("Unable to create directory " + resDir.getAbsolutePath());
				resDir = new File(fmuName.getParentFile(), "Resources_" + ++cntDir);
			}
			File outFile = new File(resDir, fmuName.getName());
			outFile.createNewFile();
			bufferedReader = new BufferedReader(new FileReader(fmuName));
			bufferedWriter = new BufferedWriter(new FileWriter(outFile));

			// Lines are copied with the platform line separator, not the original one.
			String line = bufferedReader.readLine();
			while (line != null)
			{
				bufferedWriter.write(line);
				bufferedWriter.newLine();
				bufferedWriter.flush();
				if (0 <= line.indexOf("Input Parameters:"))
				{
					// GetConfigGUIDs returns the line that ended the block. The outer loop copies
					// and checks that line next, so a following header is still seen.
					line = GetConfigGUIDs(bufferedReader, bufferedWriter, vIn, GetGUIDBase(0, vIn.length), pIn);
				}
				else if (0 <= line.indexOf("Output Parameters:"))
				{
					line = GetConfigGUIDs(bufferedReader, bufferedWriter, vOut, GetGUIDBase(1, vOut.length), pOut);
				}
				else
				{
					line = bufferedReader.readLine();
				}
			}
		}
		catch (RtException ex)
		{
			pending = ex;
		}
		catch (java.io.IOException ex)
		{
			pending = new RtException(ex, new IString(CLASS, 13, "Failure encountered while copying configuration file."));
		}
		finally
		{
			try
			{
				if (null != bufferedWriter)
				{
					bufferedWriter.close();
				}
				if (null != bufferedReader)
				{
					bufferedReader.close();
				}
				// Thrown inside the try, so a close failure still leaves the earlier error as the
				// one reported.
				if (null != pending)
				{
					throw pending;
				}
			}
			catch (java.io.IOException ex)
			{
				if (null != pending)
				{
					throw pending;
				}
				throw new RtException(new IString(CLASS, 14, "Failure encountered while closing configuration file."));
			}
		}
		return  resDir;
	}
	
	private static native int GetGUIDBase( int vOut, long size );


	/**
	 * Copies the parameter lines of one block and assigns consecutive value references to them,
	 * starting at baseGUID.
	 * @return the first line that is not a parameter line, or null at end of file
	 * @throws IOException
	 * @throws RtException
	 */
	private String GetConfigGUIDs(BufferedReader bufferedReader, BufferedWriter bufferedWriter, String[] vars, int baseGUID, int[] pars) throws IOException, RtException
	{
		// Expects lines like `x1 = 0.5 "In1"`, giving name x1 and tag In1. References are
		// consecutive from baseGUID: a base of 100 with three lines gives 100, 101 and 102. The
		// first line without '=' ends the block; the caller copies it.
		Map<String, Integer> attrs = new HashMap<String, Integer>();
		Map<String, Integer> vnts = new HashMap<String, Integer>();
		String line;
		while ((line = bufferedReader.readLine()) != null)
		{
			// variable name
			int eqIndex = line.indexOf('=');
			if (eqIndex < 0) { break; }
			bufferedWriter.write(line);
			bufferedWriter.newLine();
			bufferedWriter.flush();
			
			String vn = line.substring(0, eqIndex).trim();
			
			// variable name tag
			int begVNT = line.indexOf('"', eqIndex + 1) + 1;
			int endVNT = line.indexOf('"', begVNT);
			String vnt = line.substring(begVNT, endVNT);
			
			attrs.put(vn, new Integer(baseGUID));
			vnts.put(vnt, new Integer(baseGUID));
			baseGUID++;
		}
		// Try matching by the quoted name tags first
		if (!PopulateGUIDVector(vnts, vars, pars))
		{
			// Then try matching by the plain names
			if (!PopulateGUIDVector(attrs, vars, pars))
			{
				throw new RtException(new IString(CLASS, -1, "Unable to calculate fmi2ValueReference values for parameters"));
			}
		}
		return line;
	}

	/**
	 * Walks from the last name down and stops at the first name not found. Entries already written
	 * stay written. An empty vars array returns true.
	 */
	private boolean PopulateGUIDVector(Map<String, Integer> attrs, String[] vars, int[] pars)
	{
		for (int i = vars.length; --i >= 0;)
		{
			if (!attrs.containsKey(vars[i]))
			{
				return false;
			}
			pars[i] = attrs.get(vars[i]).intValue();
		}
		return true;
	}

	//
	// TypeToGUID initialization code
	//
	static
	{
		// Two model types share the same GUID string.
		TypeToGUID.put("Response Surface Model", "fmi2_Dassault_RSM");
		TypeToGUID.put("RBF Model", "fmi2_Dassault_RBF");
		TypeToGUID.put( "Universal Kriging Model", "fmi2_Dassault_RSM" );
	}	

}
