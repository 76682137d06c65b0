// Stand-in for the host's options of a new visual.
package com.elranex.sdk.visual;

public class VisualOptions {
}
