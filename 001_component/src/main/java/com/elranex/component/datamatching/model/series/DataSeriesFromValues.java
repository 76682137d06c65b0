/*
 * Holds the given x and y arrays as a series. At construction they are sorted together in place by
 * x, so the caller's own arrays end up reordered.
 */
package com.elranex.component.datamatching.model.series;

import com.elranex.component.datamatching.api.series.DataSeriesContent;

public class DataSeriesFromValues extends AbstractDataSeries implements DataSeriesContent {

	private final double[] dataX;
	private final double[] dataY;

	public DataSeriesFromValues(double[] x, double[] y) {
		sort(x, y);
		dataX = x;
		dataY = y;
	}

	public double[] getDataX() {
		return dataX;
	}

	public double[] getDataY() {
		return dataY;
	}

}
