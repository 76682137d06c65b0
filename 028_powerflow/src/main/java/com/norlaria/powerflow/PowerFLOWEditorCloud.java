/*
 * Editor variant that differs only by reporting IsCloud() as true.
 */
package com.norlaria.powerflow;

public class PowerFLOWEditorCloud extends PowerFLOWEditor
{
    public PowerFLOWEditorCloud()
    {
    	super();
    }

    @Override
    public boolean IsCloud()
    {
    	return true;
    }
}
