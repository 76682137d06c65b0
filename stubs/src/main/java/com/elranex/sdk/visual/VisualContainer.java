// Stand-in for the host's container that result views are shown in.
package com.elranex.sdk.visual;

public interface VisualContainer {
}
