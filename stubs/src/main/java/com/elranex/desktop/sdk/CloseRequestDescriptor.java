// Stand-in for the host's answer of an editor to a close request.
package com.elranex.desktop.sdk;

public class CloseRequestDescriptor {
    private final boolean canClose;

    public CloseRequestDescriptor(boolean canClose) {
        this.canClose = canClose;
    }

    public CloseRequestDescriptor(boolean canClose, boolean apply) {
        this(canClose);
    }

    public CloseRequestDescriptor(boolean canClose, Object message, boolean apply) {
        this(canClose);
    }

    public boolean canClose() {
        return canClose;
    }

    public boolean isClosePermitted() {
        return canClose;
    }
}
