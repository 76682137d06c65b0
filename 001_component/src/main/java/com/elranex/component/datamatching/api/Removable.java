package com.elranex.component.datamatching.api;

import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

/**
 * Interfaces representing the objects which can removed.
 */
public interface Removable {

    /**
     * Removes the object
     * 
     * @param parent
     *            parent component
     * @param propsMgr
     *            properties manager providing access to underlying data storage
     * @throws SDKException
     */
    void remove(DtComponent parent, NameValueMgr propsMgr) throws SDKException;
}
