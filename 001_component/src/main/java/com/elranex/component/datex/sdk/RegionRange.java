package com.elranex.component.datex.sdk;

/**
 * A region swiped in a viewer.
 */
public abstract class RegionRange {
}
