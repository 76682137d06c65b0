/*
 * A named series whose x and y values come from two data sources, so its data reflects whatever
 * those sources return. Construction rejects a null name or source. It links each
 * AbstractDataSource back to this series and sorts the arrays the sources return by x. The series
 * name is the identity used by equals, hashCode and compareTo. The display name is a separate
 * value that the user can change.
 */
package com.elranex.component.datamatching.model.series;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.model.source.AbstractDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;

/**
 * DataSeries implementation, used for original model (based on datamatching
 * data sources).
 */
public class DataSeriesFromSource extends AbstractDataSeries implements
		DataSeries, Comparable<DataSeriesDescription> {
	
	private static final transient Class<DataSeriesFromSource> CLASS = DataSeriesFromSource.class;

	private final DataSource xDataSource;

	private final DataSource yDataSource;

	private final String seriesName;

	/*
	 * This value is displayed by the UI. It can be changed by the user.
	 * The seriesName value serves as the unique identifier.
	 */
	
	private String seriesDisplayName;

	private volatile int hashCode;

	public DataSeriesFromSource(String seriesName, String displayName,
			DataSource xDataSource, DataSource yDataSource) throws SDKException {

		if (seriesName == null) {
			throw new SDKException(ResMgr.getMessage(
					CLASS, 
					60354,
					"The name for this data set cannot be null"));
		}

		if (xDataSource == null) {
			throw new SDKException(ResMgr.getMessage(
					CLASS, 
					35280,
					"The X data source cannot be null"));
		}
		if (yDataSource == null) {
			throw new SDKException(ResMgr.getMessage(
					CLASS, 
					55729,
					"The Y data source cannot be null"));
		}


		this.xDataSource = xDataSource;
		this.yDataSource = yDataSource;

		// Each source that is an AbstractDataSource is told which series it belongs to.
		if (this.xDataSource instanceof AbstractDataSource) {
			((AbstractDataSource) this.xDataSource).setParentSeries(this);
		}

		if (this.yDataSource instanceof AbstractDataSource) {
			((AbstractDataSource) this.yDataSource).setParentSeries(this);
		}

		this.seriesName = seriesName;
		// Without a display name, the series name is shown.
		this.seriesDisplayName = displayName == null ? seriesName : displayName;

		init();
	}

	/**
	 * @return {@inheritDoc}
	 */
	public double[] getDataX() throws SDKException {
		return xDataSource.getData();
	}

	/**
	 * @return {@inheritDoc}
	 */
	public double[] getDataY() throws SDKException {
		return yDataSource.getData();
	}

	/**
	 * @return {@inheritDoc}
	 */
	public String getNameX() {
		return xDataSource.getDataName();
	}

	/**
	 * @return {@inheritDoc}
	 */
	public String getNameY() {
		return yDataSource.getDataName();
	}

	/**
	 * @return {@inheritDoc}
	 */
	public String getSeriesName() {
		return seriesName;
	}

	/**
	 * @return {@inheritDoc}
	 */
	public String getSeriesDisplayName() {
		return seriesDisplayName;
	}

	/**
	 * @param seriesDisplayName {@inheritDoc}
	 */
	public void setSeriesDisplayName(String seriesDisplayName, NameValueMgr defaultValuesMgr) 
	throws SDKException {
		// A null display name is rejected, and the message names the current display name for
		// context.
		if (seriesDisplayName == null) {
			throw new SDKException(
					new IString( CLASS,
							19860,
							"{0} is an invalid display name for the data set {1}",
							new Object[] {
								seriesDisplayName,
								this.seriesDisplayName}));
		}
		this.seriesDisplayName = seriesDisplayName;
		// The new display name is also saved in the defaults manager under the key "seriesName".
		defaultValuesMgr.putString(
                "seriesName", 
                this.seriesDisplayName);
	}

	/**
	 * @return {@inheritDoc}
	 */
	public DataSource getDataSourceX() {
		return xDataSource;
	}

	/**
	 * @return {@inheritDoc}
	 */
	public DataSource getDataSourceY() {
		return yDataSource;
	}

	/**
	 * Triggers the sort of the x,y vectors based on the value of the x vector.
	 */
	private void init() throws SDKException {
		// The two getData arrays are sorted together in place, so x ends up ascending with each y
		// still beside its x.
		sort(xDataSource.getData(), yDataSource.getData());
	}

	@Override
	public boolean equals(Object obj) {

		// Two series are equal when their series names and both data names match. Display names
		// and data values are not compared.
		if (obj instanceof DataSeriesFromSource) {
			DataSeriesFromSource series = (DataSeriesFromSource) obj;

			String name = series.getSeriesName();
			String nameX = series.getNameX();
			String nameY = series.getNameY();

			if (!getSeriesName().equals(name)) {
				return false;
			}
			
			if (!getNameX().equals(nameX)) {
				return false;
			}
			if (!getNameY().equals(nameY)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash comes from the series name alone, so equal series always share a hash: 31*17 =
		// 527, times the name's hash code.
		int h = hashCode;
		if (h == 0) {
            final int magic = 17;
            h = 31 * magic;
            h = (h * getSeriesName().hashCode());
		}
		return h;
	}

	public int compareTo(DataSeriesDescription o) {
		// Orders by series name, so any DataSeriesDescription can be compared with this series.
		return getSeriesName().compareTo(o.getSeriesName());
	}			
}
