package com.elranex.component.datamatching.model.series;

import com.elranex.component.datamatching.api.series.DataSeriesContent;

public class DataSeriesFromValues extends AbstractDataSeries implements DataSeriesContent {

	private final double[] altX;
	private final double[] altY;

	/**
	 * The given arrays are sorted in place by x and kept without copying.
	 */
	public DataSeriesFromValues(double[] x, double[] y) {
		sort(x, y);
		altX = x;
		altY = y;
	}

	public double[] getDataX() {
		return altX;
	}

	public double[] getDataY() {
		return altY;
	}

}
