// Stand-in for the host's user-interface part of a visual.
package com.elranex.sdk.visual;

public interface VisualComponent {
}
