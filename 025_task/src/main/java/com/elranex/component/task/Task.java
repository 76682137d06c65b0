package com.elranex.component.task;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtCancelledException;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtSubflowFailedException;
import com.elranex.sdk.runtime.RtUtils;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.SubflowResults;

/**
 * Handles the default TASK component for executing.
 */
public class Task extends AbstractComponent
{
    // Storage of class for logger and internationalization.
    private static final transient Class CLASS = Task.class;

    /**
     * Default constructor
     */
    public Task()
    {
    }

    /**
     * All components' "go" method that encapsulates component functionality (the "main").
     *
     * @param env  the Runtime Environment the "go" method might need for it's job
     * @throws  RtException  if the "go" method fails
     */
    public void execute( RuntimeEnv env ) throws RtException
    {
        // Any Throwable other than an RtException is wrapped in an RtException by the last catch,
        // so callers only ever see RtException.
        try {
            Context childContext = env.getSubflowContext();
            childContext.copyMetaData( env.getContext() ); // copy meta-data to the child context

            // Just launch one child...

            // start the child, get my assigned ID, wait for child to return
            String srId = env.getExecutor().runSubflow( childContext );

            // Blocks until the single child subflow finishes; the returned completion code alone
            // decides the outcome.
            SubflowResults sr = env.getExecutor().waitForSubflow( srId );

            // What was the subflow completion code?
            try {
                switch( sr.getCc() )
                {
                    // Codes 0 and 10 both succeed, but only 10 maps the child's output context back
                    // into this context.
                    case 0:
                    case 10:
                        // Map the output context onto my context
                        if( sr.getCc() == 10 ) {
                            RtUtils.mapContext( env.getContext(), sr.getOutputContext() );
                        }
                        break;
                    case 20:
                        throw new RtCancelledException
                                ( new IString( CLASS, 71160, "Subflow {0} cancelled.", sr.getSubflowId() ) );
                    default:
                        throw new RtSubflowFailedException
                                ( new IString( CLASS, 68677, "Subflow {0} failed.", sr.getSubflowId() ) );
                }
            } finally {
                // dispose of subflow's output data
                sr.discardResultContexts();
                env.getExecutor().discardSubflowResults( srId );
            }
        } catch( RtException e ) {
            // Rethrown unchanged so the Throwable handler below does not wrap it a second time.
            throw e;
        } catch( Throwable t ) {
            throw new RtException( t, "Failed executing task." );
        }
    }
}
