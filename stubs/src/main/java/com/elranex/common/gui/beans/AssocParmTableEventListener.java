// Stand-in for the host's listener to a parameter association table.
package com.elranex.common.gui.beans;

import com.elranex.sdk.exception.IException;

public interface AssocParmTableEventListener {
    void assocParmTableEvent(AssocParmTableEvent e) throws IException;
}
