package com.elranex.component.datamatching.api;

import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

/**
 * Interfaces representing the objects which can be stored.
 */
public interface Storable {

    /**
     * Stores the object
     * 
     * @param parent
     *            parent component
     * @param propsMgr
     *            properties manager providing access to underlying data storage
     * @throws SDKException
     */
    void store(DtComponent parent, NameValueMgr propsMgr) throws SDKException;
}
