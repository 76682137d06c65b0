// Stand-in for the host's progress range handed to long editor and model operations; progress is not shown.
package com.elranex.sdk.gui;

public class ProgressRange {
    public void setProgress(int percent) {
    }
}
