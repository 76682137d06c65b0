package com.elranex.component.com;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

/**
 * A component handler for the COM component.
 */
public class COMHandler extends DefaultComponentHandler
{
    /**
     * Used as the message owner for IString.
     */
    private static final transient Class CLASS = COMHandler.class;

    /**
     * We override initHandler so that we can check if 
     * the major version is at least 3. Older releases
     * of the system do not support the COM component.
     * 
     */
    @Override
    public void initHandler(DtComponent component) throws SDKException
    {
    	super.initHandler(component);
    	
    	// The base handler initializes first. The component is then rejected on any build whose
    	// major version is below 3.
    	int majorVersion = (new BuildInfo()).getMajorVersion();
    	
    	if (majorVersion < 3)
    	{
    		IString iStr = new IString(CLASS,
                    66788, // @# This component is not supported in this release of the system.
                    "This component is not supported in this release of the system." );
    		
			// Throwing here stops the component from initializing.
			throw new SDKException(iStr);    		
    	}
    }

}
