/*
 * Subclass of DefaultComponentHandler that adds only a class constant and inherits all of its
 * behaviour.
 */
package com.elranex.component.b2b;

import com.elranex.sdk.component.DefaultComponentHandler;

public class B2BEditor extends DefaultComponentHandler {

	private static final transient Class CLASS = B2BEditor.class;
	
}
