/*
 * Declares Java entry points for FMI slave calls implemented in the SMAFMMfmuC native library, and
 * loads that library once when the class initializes. Every native method is synchronized, so
 * calls on one wrapper instance never overlap.
 */
package com.elranex.component.fmuserver;

import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;

public class FmuWrapper
{
	/**
	 * Passed to ResMgr as the owner of the message ids used in the library load log entries.
	 */
	private static final transient Class<FmuWrapper> CLASS = FmuWrapper.class;
	private static final String WRAPPER_NATIVE_LIB = "SMAFMMfmuC";
	
	// Native handles
	public long _ptr_fmu_component;
	public long _fmu;
	
	// Native FMI calls in the SMAFMMfmuC library

	public synchronized native void fmiInstantiateSlave(int slaveId, String instanceName, String fmuType, String guid, String resourceLocation, String libraryPath, String wsLabel, boolean b);
	public synchronized native void fmiInitializeSlave();
	public synchronized native void fmiEnterInitializationMode();
	public synchronized native void fmiExitInitializationMode();
	public synchronized native void fmiTerminateSlave();
	public synchronized native void fmiFreeSlaveInstance();
	public synchronized native void fmiSetupExperiment(boolean b, double tolerance, double start, boolean b1, double stop);
	public synchronized native void fmiSetTime(double time);
	public synchronized native void fmiSetReal(int fmuId, int vr, double value);
	public synchronized native double fmiGetReal(int fmuId, int vr);
	public synchronized native void fmiSetBoolean(int fmuId, int vr, boolean value);
	public synchronized native boolean fmiGetBoolean(int fmuId, int vr);
	public synchronized native void fmiSetInteger(int fmuId, int vr, int value);
	public synchronized native int fmiGetInteger(int fmuId, int vr);
	
	/**
	 * A load failure is logged at level 3 rather than thrown, so the class still initializes, and
	 * a later native call would then throw UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary(WRAPPER_NATIVE_LIB);
		}
		catch (UnsatisfiedLinkError e)
		{
			SysLog.log(3, ResMgr.getMessage(CLASS, 15, "Failed to load Library {0}", WRAPPER_NATIVE_LIB));
		}
		SysLog.log(1, ResMgr.getMessage(CLASS, 16, "Library {0} loaded...", WRAPPER_NATIVE_LIB));
	}
	
}
