// Stand-in for the host's path of a component in a model (only passed to variable filters here).
package com.elranex.sdk.model;

public class DtComponentPath {
}
