package com.elranex.component.datamatching.parser;

/**
 * Enum that dictates what kind of parsed data will be handled by the wrappers.
 */
public enum ParserType {
	/**
	 * One constant per wrapper kind in this package: table data or time series data.
	 */
	TABLE, TIME_SERIES;
}
