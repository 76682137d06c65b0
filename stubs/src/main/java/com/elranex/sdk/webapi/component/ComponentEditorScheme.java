// Stand-in for the host's rendering scheme of a web component editor: the client type and the property page shown.
package com.elranex.sdk.webapi.component;

public class ComponentEditorScheme {
    /** The HTML client. */
    public static final int CLIENT_HTML = 1;

    private final int clientType;
    private final int propertyPageIndex;

    public ComponentEditorScheme(int clientType, int propertyPageIndex) {
        this.clientType = clientType;
        this.propertyPageIndex = propertyPageIndex;
    }

    public int getClientType() {
        return clientType;
    }

    public int getPropertyPageIndex() {
        return propertyPageIndex;
    }
}
