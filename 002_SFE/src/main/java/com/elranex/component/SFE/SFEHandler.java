package com.elranex.component.SFE;

import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.component.PluginAPI;
import com.elranex.sdk.component.PluginHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.util.LinkedList;
import java.util.List;

/**
 * Component Handler for SFE
 * 
 * Extends to the default component handler which provides default implementations
 * of most methods defined in the interface ComponentHandler
 * 
 */
public class SFEHandler extends DefaultComponentHandler implements ComponentHandler
{
  // class for accessing resource bundle
  private final static transient Class CLASS = SFEHandler.class;

  protected DtComponent myComponent = null;
  
  private SFEEditor editor;
  
  private boolean pluginCreated;  
  
  /**
   * Plugin for OS Command Component Plugin Handler
   */
  private PluginHandler oscmdHandler;
  

  /** List of error messages */
  private LinkedList errorList = new LinkedList();
  /** Corresponding messages */
  private LinkedList msgList = new LinkedList();
  
  /** Number of errors currently being tracked */
  private int len = 0;
 
  /**
   * Called when the component is first created to perform any Handler level initialization.  At the time of this
   * call the component is not yet members of the current model so methods like getModelManager() will return
   * null and access to the current model in this method is discouraged.
   * 
   * @param comp the component owning this handler
   * @throws SDKException throw if an error occurs in the initialization
   */
  @Override
  public void initHandler(DtComponent comp) throws SDKException
  {
    // Kept for the later callbacks and as the owner of every ValidationResult built in addErrMsg.
    myComponent = comp;
    try
    {
      // metaModel is inherited. addedToModel uses it as the parent scope when it looks up the
      // OSCommand meta model.
      metaModel = comp.getMetaModel();
    } catch (DtModelException e)
    {
      throw new SDKException(e);
    }
  }

  /**
   * Called after the component is added to a model allowing the handler to perform actions that require
   * the component to be part of the model.
   * 
   * @throws SDKException throw if an error occurs in the initialization or if canceled by the component
   */
  @Override
  public void addedToModel() throws SDKException
  {    
    // try to get the OSCommand plugin
    DtPlugin oscmdMetaModel;
    try
    {
      // An existing "oscmd" plugin is reused. A lookup failure is treated the same as having no
      // plugin.
      oscmdMetaModel = myComponent.getPlugin( "oscmd" );
    } catch (DtModelException e1)
    {
      oscmdMetaModel = null;
    }
    
    // This is true only when this call created and added the plugin. The defaults below are
    // applied only then, so a reused plugin keeps its settings.
    pluginCreated = false;

    if ( oscmdMetaModel == null )
    {
      // if there is none - create it
      try
      {
        MetaModelManager mCache = MetaModelManager.instance();
        // The newest OSCommand version is resolved within the model's loaded version scope.
        oscmdMetaModel = DtModelManager.createPlugin( mCache.lookupMetaModel( "com.elranex.plugin.OSCommand", Version.LATEST, metaModel, myComponent.getModelManager().getLoadedVersionScope() ), "oscmd");
        myComponent.addPlugin( oscmdMetaModel);
        pluginCreated = true;
      } catch (MetaModelException e)
      {
        e.printStackTrace();
      } catch (DtModelException e)
      {
        e.printStackTrace();
      }
      
      if ( pluginCreated )
      {
        try
        {
          PluginAPI api = oscmdMetaModel.getAPI();
          // Both output streams are logged, but output on stderr does not fail the run.
          api.set( "LogStdOutput", true );
          api.set( "LogStdError", true );
          api.set( "FailWhenStdError", false );
          api.apply();
        } catch (DtModelException e)
        {
          e.printStackTrace();
        }
      }
    }

    // Forward the add to the OSCommand plugin handler.
    DtPlugin plugin = oscmdMetaModel;
    if ( plugin == null )
    {
      return;
    }
    // Forwards the lifecycle to the plugin's own handler. modelLoaded and validate pass calls to
    // it only once it has been set here.
    try
    {
      oscmdHandler = (PluginHandler)plugin.getMetaModel().getHandlerClassInstance(
          PluginHandler.class );
      oscmdHandler.initHandler( plugin );
      oscmdHandler.addedToModel();
    } catch (DtModelException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Called after an existing component is loaded from a model, allowing the handler to perform actions.
   * This method is not called for newly added components.
   * 
   * @param range ProgressRange to update while processing.
   * @throws SDKException throw if an error occurs in the initialization or if canceled by the component
   * 
   */
  @Override
  public void modelLoaded(ProgressRange range) throws SDKException
  {
    // Forward the load to the OSCommand plugin handler.
    if ( oscmdHandler != null )
    {
      oscmdHandler.modelLoaded( range );
    }

  }

  /**
   * Called before the component is removed from a model allowing the handler to perform actions that require
   * the component to be part of the model.
   * 
   * @throws SDKException throw if an error occurs or if canceled by the component
   */
  @Override
  public void removedFromModel() throws SDKException
  {
  }

  /**
   * Called when the component is being destroyed and no longer belongs to a mode.  At the time of this
   * call the component is not members of the any model so methods like getModelManager() will return
   * null and access to a model in this method is discouraged.
   * 
   * @param range ProgressRange to be used as progress bar in operation
   * @throws SDKException throw if an error occurs
   */
  @Override
  public void destroy(ProgressRange range) throws SDKException
  {
    myComponent = null;
  }

  /**
   * Called when the component is part of a model that is changed
   * 
   *  @param event Model change event 
   */
  @Override
  public void modelChanged(DtModelEvent event) throws DtModelException, VariableException 
  {
  }

  /**
   * Called to validate the configuration of a component owned by this 
   * handler.  This method will always be called after the above 
   * methods. Hence, it is legal invoke this method from within 
   * any of the above callbacks. 
   * 
   * This method should reflect current validation status.
   *
   * @param validationResults list passed in to hold any results
   * 
   * @throws SDKException
   */
  @Override
  public void validate(List validationResults) throws SDKException
  {
    // Forward the validation to the OSCommand plugin handler.
    //---------------------------------------------------------	
    if (oscmdHandler != null)
      oscmdHandler.validate(validationResults); 
    
    //---------------------------------------------------------
    // Error: if no model is selected, report the problem
    //---------------------------------------------------------
    if (editor != null)
    { 
    	// A file counts as selected only when it is set, exists and is not a directory.
    	if (editor.getFile() != null && (editor.getFile().exists() && !editor.getFile().isDirectory()))
    	{
    		// The message text itself is the key, so the removal must use exactly the same string
    		// that was added.
    		removeErrMsg(ResMgr.getMessage(CLASS, 0, "No model file selected."));
    	} 
    	else 
    	{
    		// The error is passed with validation result type 3.
    		addErrMsg(ResMgr.getMessage(CLASS, 0, "No model file selected."), 3);
    	}
    }  
    validationResults.addAll(errorList);
  } 

  /**
   * Return the total number of subflow runs that will be executed by this component.  The 
   * workflow editor can use this information to show the model developer how long this component
   * will take to execute.
   */
  public int getEstimatedSubflowRuns() throws SDKException
  {
    return 0;
  }
  
  public void setEditor(SFEEditor editor)
  {
	  this.editor = editor;	  
  }
  
  /**
   * Method used to keep an updated list of errors for display
   * 
   * @param msg message to add
   * @param errType validation result type
   */	
  public void addErrMsg(String msg, int errType)
  {
   	// see if the message already exists
	for ( int i=0; i<len; i++ ) 
	{
	  // Messages are compared by their original text, so repeated validation never adds the same
	  // error twice.
	  if ( ( (String) msgList.get(i) ).equals( msg ) )
	  {
	    return;
      }
    }
	
    //------------------
   	// new -- clear all
	//------------------
	if( msg.equals( ResMgr.getMessage( CLASS, 0, "No model file selected.") ) )
	{
	  // This message clears every other tracked error first, so afterwards it is the only entry.
	  errorList.clear();
	  msgList.clear();
	  len = 0;
	}
	
	try {
		// The displayed text is "<component name>: <msg>". msgList keeps the bare msg, and that is
		// what the searches match against.
		errorList.add(len,new ValidationResult(errType,myComponent,
		    ResMgr.getMessage(CLASS, 0, "{0}: "+msg , myComponent.getName() ),msg ));
		msgList.add(len, msg); // save with original message
		// len equals the size of both lists. errorList and msgList must stay aligned by index.
		len++;
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
  
  public void removeErrMsg(String msg)
  {
   	// see if the message is in the list
	for ( int i=0; i<len; i++ ) 
	{
	  if ( ( (String) msgList.get(i) ).equals( msg ) )
	  {
		// The entry is removed from both lists at the same index. Stepping i back rechecks the
		// element that moved into slot i, so matches next to each other are all removed.
		msgList.remove(i);
		errorList.remove(i);
		len--;
		i--;
	  }
    }
  }
  
  public void removeErrMsgStartingWith(String msg)
  {
   	// see if the message is in the list
	for ( int i=0; i<len; i++ ) 
	{
	  // This uses a prefix match, so one call can remove a whole family of messages.
	  if ( ( (String) msgList.get(i) ).startsWith( msg ) )
	  {
		msgList.remove(i);
		errorList.remove(i);
		len--;
		i--;
	  }
    }
  }  
  
  public void removeAllErrMsg()
  {
    // Both lists and len are reset together to keep them aligned.
    msgList.clear();
    errorList.clear();
    len = 0;
  }    
}
