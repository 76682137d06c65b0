/*
 * Runtime counterpart of the component, whose execute method ignores its RuntimeEnv and returns
 * without doing anything.
 */
package com.elranex.component.b2b;

import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RuntimeEnv;

public class B2BRuntime extends AbstractComponent 
{
	
   public B2BRuntime() 
	{
      super();
    }

    public void execute(RuntimeEnv env) 
	{
		// Do nothing.
    }
}
