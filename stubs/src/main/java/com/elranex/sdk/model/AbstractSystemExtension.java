// Stand-in for the host's base of system extensions (post-processors and the like).
package com.elranex.sdk.model;

public abstract class AbstractSystemExtension {
}
