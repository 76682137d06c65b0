/*
 * Component handler whose validate only delegates to DefaultComponentHandler.validate, adding no
 * checks of its own.
 */
package com.elranex.component.cst;

import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;

import java.util.List;

public class CSTHandler extends DefaultComponentHandler {

    private static final transient Class<CSTHandler> CLASS = CSTHandler.class;

    @Override
    public void validate(List vars) throws SDKException {
        super.validate(vars);

    }
}
