// Stand-in for the host's design-time handler of a plug-in: the hooks of a component handler, on the plug-in.
package com.elranex.sdk.component;

public interface PluginHandler extends ComponentHandler {
}
