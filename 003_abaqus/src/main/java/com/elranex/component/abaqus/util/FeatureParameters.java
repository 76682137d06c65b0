/*
 * Holds two separate lists of AbaqusInputParameter, one for sketch parameters and one for all
 * others. The constructor starts both lists empty. The getters hand out the live lists, so
 * anything a caller adds changes this object. The setters store whatever reference they are given,
 * null included.
 */
package com.elranex.component.abaqus.util;

import java.util.ArrayList;

public class FeatureParameters {

	private ArrayList<AbaqusInputParameter> sketchParamsList;
	private ArrayList<AbaqusInputParameter> nonsketchParamsList;

	public FeatureParameters() {
		sketchParamsList = new ArrayList<AbaqusInputParameter>();
		nonsketchParamsList = new ArrayList<AbaqusInputParameter>();
	}

	/**
	 * @return the sketchParamsList
	 */
	public ArrayList<AbaqusInputParameter> getSketchParamsList() {
		return sketchParamsList;
	}

	/**
	 * @param sketchParamsList the sketchParamsList to set
	 */
	public void setSketchParamsList(ArrayList<AbaqusInputParameter> sketchParamsList) {
		this.sketchParamsList = sketchParamsList;
	}

	/**
	 * @return the nonsketchParamsList
	 */
	public ArrayList<AbaqusInputParameter> getNonsketchParamsList() {
		return nonsketchParamsList;
	}

	/**
	 * @param nonsketchParamsList the nonsketchParamsList to set
	 */
	public void setNonsketchParamsList(ArrayList<AbaqusInputParameter> nonsketchParamsList) {
		this.nonsketchParamsList = nonsketchParamsList;
	}

}
