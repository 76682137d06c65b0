package com.elranex.component.matlab;

import com.elranex.sdk.runtime.RtException;

/**
 * Connection to one MATLAB engine or session. Values are exchanged by variable name as numeric,
 * logical or string scalars or as two-dimensional double arrays. Every evaluate, get and put call
 * reports failure as RtException. closeChannel declares no exception, and its flag chooses whether
 * the engine or session itself is terminated as well. isChannelOpen reports whether the channel is
 * still connected.
 */
public interface MatlabChannel {




  /**
   * Evaluate MATLAB commands in the engine or session to which this MatlabChannel is connected.
   *
   * @param commands List of commands to be evaluated
   * @exception  RtException  Failed to evaluate MATLAB commands
   */
  public void evaluateCommands(String commands) throws RtException;

  /**
   * Get numeric scalar
   *
   * @param scalarName Name of the scalar
   * @return Numeric scalar
   * @exception  RtException  Failed to retrieve scalar
   */
  public double getNumericScalar(String scalarName) throws RtException;

  /**
   * Put numeric scalar
   *
   * @param scalarName Name of the scalar
   * @param scalar Numeric scalar
   * @exception  RtException  Failed to put scalar
   */
  public void putNumericScalar(String scalarName, double scalar) throws RtException;

  /**
   * Get logical scalar
   *
   * @param scalarName Name of the scalar
   * @return Logical scalar
   * @exception  RtException  Failed to retrieve scalar
   */
  public boolean getLogicalScalar(String scalarName) throws RtException;

  /**
   * Put logical scalar
   *
   * @param scalarName Name of the scalar
   * @param scalar Logical scalar
   * @exception  RtException  Failed to put scalar
   */
  public void putLogicalScalar(String scalarName, boolean scalar) throws RtException;

  /**
   * Get string scalar
   *
   * @param scalarName Name of the scalar
   * @return String scalar
   * @exception  RtException  Failed to retrieve scalar
   */
  public String getStringScalar(String scalarName) throws RtException;

  /**
   * Put string scalar
   *
   * @param scalarName Name of the scalar
   * @param scalar String scalar
   * @exception  RtException  Failed to put scalar
   */
  public void putStringScalar(String scalarName, String scalar) throws RtException;

  /**
   * Get 2D numeric array
   *
   * @param arrayName Name of the array
   * @return Two-dimensional numeric array
   * @exception  RtException  Failed to retrieve array
   */
  public double[][] getNumericArray(String arrayName) throws RtException;

  /**
   * Put 2D numeric array
   *
   * @param arrayName Name of the array
   * @param array Two-dimensional numeric array
   * @exception  RtException  Failed to put array
   */
  public void putNumericArray(String arrayName, double[][] array) throws RtException;

  /**
   * Close engine or session to which this MatlabChannel is connected.
   *
   * @param terminate Signifies whether to terminate
   *                  the MATLAB engine or session.
   *
   */
  public void closeChannel(boolean terminate);

  /**
   * Determine whether this MatlabChannel is connected to a MATLAB engine or session.
   *
   * @return True if channel is open and connected to a MATLAB engine or session, and false
   *         otherwise.
   */
  public boolean isChannelOpen();
}
