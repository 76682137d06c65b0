// Stand-in for the JMatLink native link to the MATLAB engine: its JNI library does not ship, so creating one fails with UnsatisfiedLinkError.
package com.elranex.component.matlab.utils;

public class JMatLink {
    public JMatLink() {
        System.loadLibrary("JMatLink");
    }

    public native int engOpen();

    public native int engOpenSingleUse();

    public native void engSetHidden(int session);

    public native void engEvalString(int session, String commands);

    public native double engGetScalar(int session, String name);

    public native void engPutArray(int session, String name, double value);

    public native void engPutArray(int session, String name, double[][] values);

    public native double[][] engGetArray(int session, String name);

    public native void engClose(int session, boolean reportErrors);
}
