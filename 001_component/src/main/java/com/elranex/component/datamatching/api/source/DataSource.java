package com.elranex.component.datamatching.api.source;

import com.elranex.component.datamatching.api.Removable;
import com.elranex.component.datamatching.api.Storable;
import com.elranex.sdk.exception.SDKException;

/**
 * Data source provider.
 *
 * Allows access to the data from source on demand.
 */
public interface DataSource extends Storable, Removable {

    /**
     * Get data array
     * @return an array
     */
    double[] getData() throws SDKException;

    /**
     * Get name of data source for user, might not be the same as name of the varable in the model
     * @return name
     */
    String getDataName();

    /**
     * Get data source axis.
     * @return axis.
     */
    DataSourceAxis getSourceAxis();

    /**
     * Provides one of data source implementations, depending on user selection
     * @return data source type
     */
    DataSourceType getSourceType();
}
