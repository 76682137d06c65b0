package com.elranex.component.matlab.utils;

import com.elranex.common.i18n.IString;
import com.elranex.component.matlab.MatlabChannel;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Matlab channel that talks to the MATLAB engine through the JMatLink native library.
 * The JMatLink engine is loaded once and shared; each channel opens its own engine session.
 */
class NativeCodeChannel implements MatlabChannel {

	/**
	 * Used by the IString data structure to identify where localizable strings
	 * come from.
	 */
	private static final transient Class<NativeCodeChannel> CLASS = NativeCodeChannel.class;

	/**
	 * Variables used after initialization
	 */
	private static JMatLink engine = null;
	/**
	 * This is the engine session handle for this instance. The value 0 means no session is open,
	 * and every method relies on that.
	 */
	private int sessionID;
	boolean runVisible = true;
	
	
	
	/**
	 * Used to load the JMatLink class in a background thread.
	 */
	private static final class JMatLinkLoader extends Thread
	{
		/**
		 * The constructor reads these only after join(), which makes the writes done in run()
		 * visible to it.
		 */
		public JMatLink engine = null;
		public Throwable linkError = null;
		@Override
		public void run()
		{
			// Throwable is caught so that link errors reach the constructor instead of ending with
			// this thread.
			try { engine = new JMatLink(); }
			catch (Throwable e) { linkError = e; }
		}
	}

	/*********************************************************************
	 * Opens a MATLAB engine session.<P>
	 * If the JMatLink engine is not loaded yet, the environment variables MATLAB and MATLAB_SHLIB
	 * and the engine shared library are checked first, and JMatLink is then loaded in a background
	 * thread with a 30 second timeout.
	 *
	 * @param env The runtime environment of the calling component.
	 * @param visible {@code true} to show the MATLAB user interface; otherwise the engine session is hidden.
	 *
	 * @throws RtException If the configuration is invalid, JMatLink cannot be loaded, or the
	 *   engine session cannot be opened.
	 *******************************************************************************************************/

	public NativeCodeChannel(
		RuntimeEnv			env,
		boolean	visible )
		throws RtException
	{
		final String os		= System.getProperty("os.name", null).toLowerCase();
		// This is true for any os.name containing "windows". It selects both the library name and
		// the engine open call.
		final boolean isW64	= (os.indexOf ("windows") >= 0);

		// create the internal instance of JMatLink in a separate thread with a 30 second timeout so we don't hang while loading the native library

		if( engine == null){
			// RtExceptions thrown in this block are caught by the Throwable handler below and
			// wrapped. Their specific message becomes the cause of the generic one.
			try
			{

				final String env_MATLAB           = java.lang.System.getenv("MATLAB");
				final String env_MATLAB_SHLIB = java.lang.System.getenv("MATLAB_SHLIB");

				if( env_MATLAB == null) throw new RtException(new IString(CLASS, 41193, "Environment variable MATLAB is not defined."));
				if( env_MATLAB_SHLIB == null) throw new RtException(new IString(CLASS, 17043, "Environment variable MATLAB_SHLIB is not defined."));

				final File matlabShlibDir = new File(env_MATLAB_SHLIB);

				if( !matlabShlibDir.exists()) throw new RtException(new IString(CLASS, 95288, "Environment variable MATLAB_SHLIB: \"{0}\" does not exist.", env_MATLAB_SHLIB));	
				if( !matlabShlibDir.isDirectory()) throw new RtException(new IString(CLASS, 91821, "Environment variable MATLAB_SHLIB: \"{0}\" exists but is not a directory.", env_MATLAB_SHLIB));

				// "MATLAB" env variable must be parent directory of "MATLAB_SHLIB" env variable

				if( !(new File(env_MATLAB)).equals(matlabShlibDir.getParentFile())) throw new RtException(new IString(CLASS, 86590, "Environment variable MATLAB: \"{0}\" is not the parent directory of \"{1}\".", new Object[]{env_MATLAB,env_MATLAB_SHLIB}));

				final String requiredLib;

			 	// Windows is tested first, then "aix", then any os.name containing "hp".
			 	// Everything else gets the .so library.
			 	if(isW64) requiredLib = "libeng.dll";
				else if( os.indexOf("aix") >= 0) requiredLib = "libeng.a";
				else if( os.indexOf("hp") >= 0) requiredLib = "libeng.sl";
				else requiredLib = "libeng.so";
				if( !(new File( matlabShlibDir, requiredLib)).exists()) throw new RtException(new IString(CLASS, 76338, "Environment variable MATLAB_SHLIB: The directory \"{0}\" does not contain the shared library \"{1}\".", new Object[]{env_MATLAB_SHLIB, requiredLib}));


				final JMatLinkLoader loader = new JMatLinkLoader();
				loader.setPriority( Thread.MAX_PRIORITY );
				loader.start();
				// The load can block inside native code, so the wait is bounded. On timeout the
				// thread is interrupted and left behind, and the static engine stays null.
				loader.join(30000);	// half a minute
				if( loader.isAlive())
				{
					loader.interrupt();
					throw new RtException(new IString(CLASS, 19877, "The system became blocked while attempting to load the Isight shared library 'JMatLink'."));
				}
				else if( loader.linkError != null)
				{
					// An UnsatisfiedLinkError raised while loading goes to the handler below,
					// where it is logged before being wrapped.
					throw loader.linkError;
				}
				else if( loader.engine == null)
				{
					throw new RtException(new IString(CLASS, 76070, "The system was unable to load the Isight shared library 'JMatLink' but failed to throw an exception."));
				}
				// The engine is set only after a successful load. A failed attempt leaves it null,
				// so the next channel repeats the whole check.
				engine = loader.engine;

			}
			catch( UnsatisfiedLinkError e)
			{
				env.getStationLog().log(2, e, new IString(CLASS, 97618, "Could not load the Isight shared library 'JMatLink'.  This error occurs if Isight cannot locate a required MATLAB shared-library, or if either shared-library is not installed correctly."));
				throw new RtException(e,new IString(CLASS, 73631, "Unable to create a Matlab native-code channel."));
			}
			catch( Throwable e)
			{
				throw new RtException(e,new IString(CLASS, 73631, "Unable to create a Matlab native-code channel."));
			}

		}
		
		// The MATLAB engine API offers single-use sessions only on Windows. There they keep each
		// channel from sharing one MATLAB process.
		if( isW64) sessionID = engine.engOpenSingleUse();
		else sessionID = engine.engOpen();
		// 0 is the engine's failure value and also this class's closed marker.
		if( sessionID == 0)   throw new RtException(new IString(CLASS, 43984, "Failed to open the Matlab engine for component {0}.", env.getComponentPath()));
		
		if (!visible){
			engine.engSetHidden( sessionID );
		}
	}



	//----------------------------- public interface

	/*******************************************************************************************************************
	 * <STRONG>Communicate Matlab commands to the interpreter.</STRONG>
	 *
	 * @throws RtException If the channel is not open.
	 *******************************************************************************************************************/

	@Override
	public void evaluateCommands(
		String	commands ) //delimitedMatlabCommands
		throws RtException
	{
		// Only the channel state matters here. The placeholder name just satisfies the name check.
		verifyChannelAndMatlabVariable("dummy");

		engine.engEvalString( sessionID, commands );
	}
	

	//--------------------------------------- get/set numeric scalar

	/*******************************************************************************************************************
	 * <STRONG>Get a Matlab double-precision scalar.</STRONG>
	 *
	 * @return The <CODE>double</CODE> value.<P>
	 *
	 * @throws RtException If the channel is not open or no variable name is given.
	 *******************************************************************************************************************/

	@Override
	public double getNumericScalar(
		String	matlabVariable )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);
		return engine.engGetScalar( sessionID, matlabVariable );
	}


	/*******************************************************************************************************************
	 * <STRONG>Set a Matlab double-precision scalar value.</STRONG>
	 *
	 * @throws RtException If the channel is not open or no variable name is given.
	 *******************************************************************************************************************/

	@Override
	public void putNumericScalar(
		String	matlabVariable,
		double	value )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);
		engine.engPutArray( sessionID, matlabVariable, value );
	}


	//--------------------------------------- get/set logical scalar

	/*******************************************************************************************************************
	 * <STRONG>Get a Matlab logical (boolean) scalar.</STRONG>
	 *
	 * @return {@code true} if the value is non-zero.<P>
	 *
	 * @throws RtException If the channel is not open or no variable name is given.
	 *******************************************************************************************************************/

	@Override
	public boolean getLogicalScalar(
		String	matlabVariable )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);

		// Any non-zero value, NaN included, reads as true.
		return (engine.engGetScalar(sessionID,matlabVariable) != 0.0);
	}


	/*******************************************************************************************************************
	 * <STRONG>Set a Matlab logical (boolean) scalar value.</STRONG>
	 *
	 * @throws RtException If the channel is not open or no variable name is given.
	 *******************************************************************************************************************/

	@Override
	public void putLogicalScalar(
		String	matlabVariable,
		boolean	value )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);

		final StringBuilder sb = new StringBuilder();

		sb.append(matlabVariable);
		sb.append(" = ");
		if( value ) sb.append("true");
		else sb.append("false");
		sb.append(';');

		// The name is inserted as written, giving "flag = true;". The semicolon keeps MATLAB from
		// echoing the result.
		engine.engEvalString( sessionID, sb.toString() );
	}


	//--------------------------------------- get/set string scalar

	/**************************************************************************

	 * <STRONG>Get the value of a Matlab string variable.</STRONG><P>

	 * Currently, a Matlab string MUST be a single-quote-delimited row vector, such as
	 * {@code 'hello, world'}, NOT a double-quoted string such as {@code "hello, world"}.
	 *
	 * @param matlabVariable This string identifies the Matlab variable to be read.<P>
	 *
	 * @return The String value is returned from Matlab.
	 *
	 * @throws RtException If the channel is not open, no variable name is given,
	 *   or no value could be read.
	 *
	 **************************************************************************/

	@Override
	public String getStringScalar(
		String	matlabVariable )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);

		// Read the string as UTF-8 bytes in a double array, since JMatLink returns arrays as doubles.
		// A trailing space is appended so that an empty string still yields data.

		engine.engEvalString( sessionID, "engGetCharArrayD=double(unicode2native(["+matlabVariable+",' '],'UTF-8'));" );
		final double[][] result2D = engine.engGetArray( sessionID, "engGetCharArrayD" );
		// This removes the helper variable so that repeated reads leave nothing behind in the
		// workspace.
		engine.engEvalString( sessionID, "clear engGetCharArrayD;" );


		// verify returned result is non-empty
		int byte_count = 0;
		if( result2D != null)
		{
			for( int r=0; r < result2D.length; r++)
			{
				if( result2D[r] != null)
				{
					byte_count += result2D[r].length;
				}
			}

		}


		// The appended space guarantees at least one byte, so a count of zero means the variable
		// could not be read.
		if( byte_count > 0)
		{

			// there are characters to get;  convert their values to one byte-array
			final byte[] byte_array = new byte[ byte_count ];
			int b = 0;
			for( int r=0; r < result2D.length; r++)
			{
				if( result2D[r] != null)
				{
					for( int c=0; c < result2D[r].length; c++)
					{
						// Values range over 0..255. The int-to-byte cast wraps 195 to -61, which
						// restores the signed UTF-8 byte.
						byte_array[b++] = (byte) (int) result2D[r][c];
					}
				}
			}

			// convert the bytes to a UTF-8 String, stripping off the trailing space added above
			try
			{

				// The appended space is one UTF-8 byte, so dropping the last byte removes exactly
				// that space.
				return new String( byte_array, 0, byte_count-1, "UTF8" );
			}
			catch( UnsupportedEncodingException e)
			{
				throw new RtException(e,new IString(CLASS, 72484, "Matlab variable {0} does not contain a valid String.", matlabVariable));
			}
		}
		else throw new RtException(new IString(CLASS, 23106, "Unable to get Matlab variable {0} as String.", matlabVariable));

	}


	/***************************************************************************

	 * <STRONG>Send values to a Matlab string variable.</STRONG><P>

	 * Currently, a Matlab string MUST be a single-quote-delimited row vector, such as
	 * {@code 'hello, world'}, NOT a double-quoted string such as {@code "hello, world"}.<P>

	 * @param matlabVariable This string identifies the Matlab variable to be written.<P>

	 * @param value The string assigned to the Matlab variable.
	 * 
	 * @throws RtException If the channel is not open or no variable name is given.
	 **************************************************************************/
	@Override
	public void putStringScalar(
		String	matlabVariable,
		String	value )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);

		final StringBuilder sb = new StringBuilder();
		sb.append(matlabVariable);
		// An empty value is assigned as the literal '' rather than as an empty byte list.
		if( value.length() > 0)
		{
			sb.append( " = native2unicode([");
			final byte[] byte_array;
			try
			{
				byte_array = value.getBytes("UTF-8");
			}
			catch( UnsupportedEncodingException e)
			{
				throw new RtException(e,new IString(CLASS, 68535, "Unable to assign string value to Matlab variable \"{0}\".", matlabVariable));
			}
			for( int i=0; i < byte_array.length; i++)
			{
				// byte has signed values of -128 to +127 but we want unsigned (0-255)
				int val = byte_array[i];
				// For example, "é" encodes as bytes -61 -87 and is sent as 195 169, giving "s =
				// native2unicode([ 195 169 ],'UTF-8');".
				if( val < 0) val += 256;
				sb.append(' ');
				sb.append(val);
			}
			sb.append(" ],'UTF-8');");

		}
		else
		{
			sb.append(" = '';");
		}

		engine.engEvalString( sessionID, sb.toString() );
	}


	/***************************************************************************

	 * <STRONG>Get the value of a Matlab double-precision variable.</STRONG><P>

	 * @param matlabVariable This string identifies the Matlab variable to be read.<P>

	 * @return The values of the Matlab array as a two-dimensional array.<P>
	 * 
	 * @throws RtException If the channel is not open, no variable name is given,
	 *   or the returned array is empty.
	 **************************************************************************/
	@Override
	public double[][] getNumericArray(
		String	matlabVariable )
		throws RtException
	{
		verifyChannelAndMatlabVariable( matlabVariable );

		final double[][] result = engine.engGetArray( sessionID, matlabVariable );

		// verify returned result is legitimate
		if( result == null || result.length < 1 || result[0].length < 1) throw new RtException(new IString(CLASS, 75191, "Unable to get value of variable \"{0}\" from Matlab - variable is empty.", matlabVariable));

		return result;
	}


	/*******************************************************************************************************************
	 * <STRONG>Set a Matlab double-precision array from a two-dimensional 0-based array.</STRONG><P>

	 * @throws RtException If the channel is not open or no variable name is given.
	 * 
	 *******************************************************************************************************************/
	@Override
	public void putNumericArray (
		String		matlabVariable,
		double[][]	value )
		throws RtException
	{
		verifyChannelAndMatlabVariable(matlabVariable);

		engine.engPutArray( sessionID, matlabVariable, value );
	}

	
	//----------------------------- private methods

	/***************************************************************************

	 * A simple convenience method to check that there is a valid link to a Matlab session and that
	 * the given Matlab variable is not null or empty.

	 * @throws RtException If there is no open Matlab session, or the
	 *   {@code variableName} value is invalid.
	 **************************************************************************/
	private void verifyChannelAndMatlabVariable(
		String	variableName)
		throws RtException
	{
		// The checks run in this order, so a missing engine is reported before a closed session.
		if( NativeCodeChannel.engine == null) throw new RtException(new IString(CLASS, 30739, "No connection to Matlab was established."));		
		if( sessionID == 0) throw new RtException(new IString(CLASS, 60159, "Matlab socket channel is closed."));
		if( variableName == null || variableName.length() < 1) throw new RtException(new IString(CLASS, 68067, "No Matlab variable was given."));
	}



	@Override
	public void closeChannel( boolean reportErrors)
	{
		// The engine is shared, so only this channel's session is closed. Resetting the ID makes a
		// second call a no-op.
		if( NativeCodeChannel.engine != null && sessionID != 0)
		{
			engine.engClose( sessionID, reportErrors);
			sessionID = 0;
		}
	}



	@Override
	public boolean isChannelOpen()
	{
		// This reflects only this session. The shared engine stays loaded after close.
		return sessionID != 0;
	}

}
