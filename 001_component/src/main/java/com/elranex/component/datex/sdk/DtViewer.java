package com.elranex.component.datex.sdk;

import com.elranex.plugin.datex.fileExchanger.FileExchanger;

/**
 * A view of an exchanger's file in which the user swipes the data to read.
 */
public interface DtViewer {

    /** Shows the exchanger's file. */
    void init(FileExchanger exchanger);

    void addViewerListener(DtViewerListener listener);

    /** The text of the last swipe, or null. */
    String getSwipedText();
}
