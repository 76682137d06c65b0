/*
 * Declares what a Pause action panel provides: an option map and description, design-time and
 * run-time panels once the component and parameters are set, button labels, the chosen result
 * parameters, result handling, and an optional custom resume check.
 */
package com.elranex.component.pause.gui;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JPanel;

public interface PausePanelIfc {
   public HashMap getActionOptions();
   public void setActionOptions(HashMap actionOptions);

   public String getDescription();

   public void setComponent(DtComponent comp);
   public JPanel getConfigPanel() throws SDKException;
   public JPanel getRuntimePanel() throws SDKException;

   public String[] getButtonLabels();
   public ArrayList getResultParameters();

   public void setParameters(Collection<? extends Variable> params);
   public void setResult(Object obj, RuntimeEnv env) throws RtException;
   /**
    * ParameterPanel answers false, 0 and false to these three.
    */
   public boolean hasCustomResume();
   public int getCustomResumeInterval();
   public boolean checkResume() throws RtException;
   public void setRuntimeEnv(RuntimeEnv env);
}
