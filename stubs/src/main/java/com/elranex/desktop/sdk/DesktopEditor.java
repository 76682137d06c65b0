// Stand-in for the host's desktop component editor contract, as the launcher drives an editor.
package com.elranex.desktop.sdk;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;

public interface DesktopEditor extends com.elranex.sdk.component.ComponentEditor {
    void initEditor(DtComponent component, ProgressRange range) throws SDKException;

    void open() throws SDKException;

    void apply(boolean isModal) throws SDKException;

    void cancel() throws SDKException;

    CloseRequestDescriptor closeRequest() throws SDKException;

    void close() throws SDKException;
}
