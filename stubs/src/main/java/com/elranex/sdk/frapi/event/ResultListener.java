// Stand-in for the host's listener of results as they arrive.
package com.elranex.sdk.frapi.event;

import com.elranex.sdk.frapi.exception.ResultException;

public interface ResultListener {
    void resultEvent(ResultEvent event) throws ResultException;

    /** True when the listener wants its events on the Swing thread; the stand-in calls it on the caller's. */
    boolean isSwingListener() throws ResultException;

    void resultSetStructureChanged() throws ResultException;

    void resultStatusEvent(ResultStatusEvent event) throws ResultException;
}
