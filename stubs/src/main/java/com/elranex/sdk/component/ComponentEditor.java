// Stand-in for the host's component editor role, as a component hands out its editor.
package com.elranex.sdk.component;

public interface ComponentEditor {
}
