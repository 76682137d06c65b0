/*
 * Builds the mail-body editor as a Swing panel: a text-and-parameter pane in a scroll pane above a
 * control row with a variable chooser, an insert button and a name-value button. The insert button
 * turns the chooser's selection, or a typed name, into parameter placeholders in the pane. Arrays
 * are expanded element by element and aggregates recursively with tab indentation. The name-value
 * button opens a DisplayParamDialog, and insertSelectedParamsNV later writes "name = value" lines
 * for the names checked in that dialog. Callers fill the chooser through setParameterLists and
 * move body content in and out as parallel string and style arrays.
 */
package com.elranex.component.mail.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.TextAndParameterPaneBean;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * Encapsulates the mail body text pane and parameter chooser to select
 * parameters to be inserted into the body
 */
public class MessageBody extends EPanel
{
    /**
     * Key passed to every ResMgr message lookup and IString error title in this class.
     */
    private static final transient Class CLASS =
        MessageBody.class;

    /**
     * Owning component; jbInit reads it for the chooser's parent, so it must be assigned before
     * jbInit runs. Variables used in the body are registered through it.
     */
    private Main     main;
    /**
     * Holds the body text with embedded parameter placeholders; dispose sets it to null, after
     * which no insert or body method can run.
     */
    private TextAndParameterPaneBean tapp =
        new TextAndParameterPaneBean();
    private VariableChooserAddBean parameterChooser =
        new VariableChooserAddBean();
    private EButton buttonAddNV = new EButton();
    /**
     * Dialog opened most recently by addNVToMessage; insertSelectedParamsNV reads its selection,
     * so it must not be called before a dialog has been opened.
     */
    private DisplayParamDialog dialog;
    private EPanel panelControls = new EPanel();
    /**
     * Kept as a field so dispose can detach exactly this listener from the chooser.
     */
    private VariableListListener varListListener;

    /**
     * Lays out row 0 as the scroll pane and row 1 as the control strip (label, chooser, insert
     * button, name-value button), then wires the chooser listener and both button actions.
     */
    private void jbInit() throws Exception
    {
        JScrollPane scrollPane = new JScrollPane();
        ELabel labelParamsToInsert = new ELabel();
        EButton buttonAddParameter = new EButton();
        setLayout( new GridBagLayout() );
        setBorder( new TitledBorder( "" ) );
        // Weights of 1.0 in both directions give all spare space to the text area; the control row
        // below has weighty 0, so it keeps its preferred height.
        add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0
                                                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH
                                                , new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        scrollPane.getViewport().add( tapp );
        add( panelControls,   new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        panelControls.setLayout( new GridBagLayout() );
        panelControls.add( labelParamsToInsert, new GridBagConstraints( 0, 0, 1, 1
                                                                       , 0.0, 0.0, GridBagConstraints.WEST
                                                                       , GridBagConstraints.NONE
                                                                       , new Insets( 0, 0, 0, 5 )
                                                                       , 0, 0 ) );
        labelParamsToInsert.setText( ResMgr.getMessage(CLASS,4569,"Parameter to insert:") );
        panelControls.add( parameterChooser
        					, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        							,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        parameterChooser.setViewOptionsPreferenceKey("com.elranex.component.Mail");
        parameterChooser.setViewOptionsEnable(true);
        parameterChooser.showAddButton(false);
		// For events of type 0 the event's variable is registered with main, and the name-value
		// button is switched on once the chooser shows at least one variable.
		varListListener = new VariableListListener()
		{
			public void variableListChanged(VariableListEvent event)
			{
				// Make sure the Insert button is enabled
				if (event.getEventType() == 0)
				{
					addNewParameter(event.getVariable());
					// This path only enables the button; switching it off again happens only in
					// setParameterLists.
					if((buttonAddNV.isEnabled() == false) && 
							(parameterChooser.getVariableBean().getDisplayedVariableList().size() > 0))
						buttonAddNV.setEnabled(true);
				}
			}
		};
		parameterChooser.addVariableListListener(varListListener);
        parameterChooser.getVariableBean().setEditMode( 1 );
        // With a null main this throws, the constructor's catch reports it, and the remaining
        // chooser and button setup is skipped.
        parameterChooser.setParentComponent( main.getFIPERComponent());
        // Gives the chooser a configuration that always reports mode 1 and does not let the user
        // change that mode.
        parameterChooser.setNewVariableConfiguration( new NewVariableConfiguration()
        {
            public int getMode()
            {
                return 1; 
            }

            public boolean isModeEditable()
            {
                return false;
            }
        } );
        parameterChooser.setAllowFiles( false );
        panelControls.add( buttonAddParameter, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
                                                                      , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
                                                                      , new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        buttonAddParameter.setToolTipText( ResMgr.getMessage(CLASS,45701,"Insert this parameter into the message") );
        buttonAddParameter.setIcon( new ImageIcon( getClass().getResource( "addParameter.gif" ) ) );
        buttonAddParameter.setMargin( new Insets( 2, 2, 2, 2 ) );
        buttonAddParameter.setBorderPainted( false );
        // Shows a wait cursor while inserting; the saved cursor is restored only when
        // addParameterToMessage returns normally, which it does because it catches its own
        // exceptions.
        buttonAddParameter.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Cursor currentCursor = MessageBody.this.getCursor();
                MessageBody.this.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                MessageBody.this.addParameterToMessage();
                MessageBody.this.setCursor( currentCursor );
            }
        } );
        panelControls.add( buttonAddNV, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE
              , new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Starts disabled; it is enabled only once the chooser displays at least one variable.
        buttonAddNV.setEnabled(false);
        buttonAddNV.setToolTipText(ResMgr.getMessage(CLASS,75678,"Insert a set of name-value pairs for selected parameters"));
        buttonAddNV.setIcon( new ImageIcon( getClass().getResource( "addNV.gif" ) ) );
        buttonAddNV.setMargin( new Insets( 2, 2, 2, 2 ) );
        buttonAddNV.setBorderPainted( false );
        buttonAddNV.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Cursor currentCursor = MessageBody.this.getCursor();
                MessageBody.this.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                addNVToMessage();
                MessageBody.this.setCursor( currentCursor );
            }
        } );
    }

    
    /**
     * Handles three cases: nothing chosen, a typed name with no matching variable, or a chosen
     * variable. Placeholders are built from the chooser's typed name text, not from the variable's
     * own name.
     */
    private void addParameterToMessage()
    {
        // Get user-selected name, or create a new one if it doesn't exist.
        VariableReference vRef = parameterChooser.getSelectedVariable();
        String varName = parameterChooser.getVariableName().trim();
        // With no selection and only blank text, an error dialog is shown and nothing is inserted.
        if( vRef == null  &&  varName.equals( "" ) )
        {
            JOptionPane.showMessageDialog(tapp, ResMgr.getMessage(CLASS,95211,"A parameter must be selected")
                                          , ResMgr.getMessage(CLASS,75508,"Insert Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An unmatched typed name becomes a new String-typed scalar variable, which is registered
        // with main before its placeholder is inserted; if creation or registration throws,
        // nothing is inserted.
        if( vRef == null  &&  !varName.equals( "" ) )
        {
            try
            {
                DtScalarVariable newVar = DtModelManager.createScalarVariable( varName,
                                                                              "com.elranex.datatype.String",
                                                                              1,
                                                                              1, null, null );
                main.addNewParameter( newVar );
            }
            catch( Exception e )
            {
                // If creating or registering the variable fails, nothing is inserted and the
                // error is shown.
                ExceptionHandler.showSystemError( tapp, e,
                                                  new IString(CLASS,70319
                                                   		,"Error adding parameter to message body") );
                return;
            }
            tapp.insertParameter( varName );
        }
        else if( vRef != null )
        {
            // Structure codes are dispatched as follows: 1 inserts one placeholder, 2 is expanded
            // as an array (insertArrayNV casts to DtArrayVariable), and 3 as an aggregate
            // (insertAggregateNV casts to DtAggregateVariable).
            DtVariable var = (DtVariable) vRef.getVariable();
            try
            {
                int varStructure = var.getStructure();
                String varType = var.getType();
                if( varStructure == 1 )
                {
                	// File-typed variables are rejected with a dialog before anything is inserted
                	// or registered; the type test ignores case.
                	if ( varType.equalsIgnoreCase("com.elranex.datatype.File"))
                	{
                		JOptionPane.showMessageDialog(tapp, ResMgr.getMessage(CLASS,2957,"Cannot add file parameter to body.\nFile parameters can be added as attachments.")
                									, ResMgr.getMessage(CLASS,75508,"Insert Error"), JOptionPane.ERROR_MESSAGE);
                		return;
                	}
                    tapp.insertParameter( varName );
                }
                else if( varStructure == 2 )
                {
                	if ( varType.equalsIgnoreCase("com.elranex.datatype.File"))
                	{
                		JOptionPane.showMessageDialog(tapp, ResMgr.getMessage(CLASS,2957,"Cannot add file parameter to body.\nFile parameters can be added as attachments.")
                									, ResMgr.getMessage(CLASS,75508,"Insert Error"), JOptionPane.ERROR_MESSAGE);
                		return;
                	}
                    // A "[" in the name means the chooser already named a single element, so only
                    // that placeholder goes in.
                    if( varName.indexOf( "[" ) != -1 )
                    {
                        // Index is specified so add the element
                        tapp.insertParameter( varName );
                    }
                    else
                    {
                        // Add all the array elements as parameters
                        int pos = varName.lastIndexOf( '.' );
                        // Example: "Agg.arr" gives pos 3, so the heading "Agg" goes on its own
                        // line, desc becomes "Agg.", and each element line is indented one tab
                        // with placeholder "Agg.arr[i]". Without a dot, desc is "" and the indent
                        // is 0.
                        String desc = "";
                        int nIndent = 0;
                        if( pos != -1 )
                        {
                            tapp.insertText( "\n" );
                            tapp.insertText( varName.substring( 0, pos ) );
                            desc = varName.substring( 0, pos + 1 );
                            nIndent = 1;
                        }
                        tapp.insertText( "\n" );
                        insertArrayNV( var, desc, nIndent );
                    }
                }
                else if( varStructure == 3 )
                {
                    // Add all the members of this variable
                    int pos = varName.lastIndexOf( '.' );
                    // Example: "Outer.Inner" writes "Outer." here, and insertAggregateNV appends
                    // "Inner" on the same line to complete the title. Its members then use the
                    // prefix "Outer.Inner.". An indent of 0 keeps that title unindented.
                    String desc = "";
                    tapp.insertText( "\n" );
                    if( pos != -1 )
                    {
                        desc = varName.substring( 0, pos + 1 );
                        tapp.insertText( desc );
                    }
                    insertAggregateNV( var, desc, 0 );  // desc already inserted before title
                }
                // Registration happens only after insertion succeeded; the File-type returns above
                // skip it, while unknown structure codes still register the variable with nothing
                // inserted.
                addNewParameter( vRef);
            }
            catch( Exception e )
            {
                ExceptionHandler.showSystemError( tapp, e,
                                                  new IString(CLASS,70319
                                                   		,"Error adding parameter to message body") );
            }
        }
        varName = null;
    }


	/**
	 * Returns level tab characters, e.g. 2 gives two tabs; zero or negative levels give the empty
	 * string.
	 */
	private String getIndent(int level)
	{
		String sIndent = "";
		String sTab = "\t";
		for (int t=0; t<level; t++)
		{
			sIndent += sTab;
		}
		return sIndent;
	}


    /**
     * Creates a fresh dialog on each click, replacing any earlier one in the field, and hands it
     * this panel along with the frame found through Main.getFrame.
     */
    private void addNVToMessage()
    {

		dialog = new DisplayParamDialog(Main.getFrame(this), ResMgr.getMessage(CLASS,32413,"Select Parameters"), true, this );

		dialog.show();
    }

    /**
     * Walks the chooser's displayed variables in their own order, so the output follows chooser
     * order, not selection order, and duplicate selections add nothing extra. Returns false with
     * an info message when nothing is selected; otherwise returns true, even if individual items
     * failed.
     */
    public boolean insertSelectedParamsNV()
    {
		ArrayList paramsToAdd = dialog.getSelectedParams( );
		List varList = parameterChooser.getVariableBean().getDisplayedVariableList();

		if( paramsToAdd.isEmpty() )
		{
			JOptionPane.showMessageDialog( this, ResMgr.getMessage(CLASS,9096,"No parameters selected."),
										   ResMgr.getMessage(CLASS,20500,"Info"), JOptionPane.INFORMATION_MESSAGE );
			return false;
		}
		else
		{
			tapp.insertText( "\n" );
	
			for( int i=0; i<varList.size(); i++)
			{
				try
				{
					DtVariable var = (DtVariable) varList.get(i);
					int varStructure = var.getStructure();
					String varType = var.getType();
					// Selected entries are matched as trimmed name strings, so the dialog's list
					// must hold names in that form for anything to match.
					if( paramsToAdd.contains( var.getName().toString().trim() ) )
					{
						//Send name-value pairs of the selected parameter to the message body.
						if( varStructure == 1 )
						{
		                	// File-typed scalars and arrays are skipped here without any message
		                	// and are not registered, unlike the error shown in
		                	// addParameterToMessage.
		                	if ( !varType.equalsIgnoreCase("com.elranex.datatype.File"))
		                	{ 
								insertScalarNV( var, "",0 );
								main.addNewParameter(var );
							}
						}
						else if( varStructure == 2 )
						{
		                	if ( !varType.equalsIgnoreCase("com.elranex.datatype.File"))
		                	{ 
								insertArrayNV( var, "",0 );
								main.addNewParameter(var );
							}
						}
						else if( varStructure == 3 )
						{
							insertAggregateNV( var, "",0);
							main.addNewParameter(var );
						}
					}
				}
				catch( Exception e )
				{
					// A failure on one variable is reported and the loop continues with the next
					// one.
					ExceptionHandler.showSystemError( tapp, e,
													  new IString(CLASS,86123
														,"Error inserting name-value item") );
				}
			}
			varList.clear();
			varList = null;
			return true;
		}
	}

	
	/**
	 * Returns the same displayed-variable list that the chooser shows and that
	 * insertSelectedParamsNV iterates.
	 */
	public List getbeanParameterList()
	{
		return parameterChooser.getVariableBean().getDisplayedVariableList();
	}

    /**
     * Writes one line "<tabs>name = " followed by the placeholder desc+name. Example: desc "Agg.",
     * name "x", indent 1 gives a tab, "x = ", then placeholder "Agg.x".
     */
    private void insertScalarNV( DtVariable var, String desc, int nIndent )
    {
        try
        {
            tapp.insertText( getIndent(nIndent) + var.getName() + " = " );
            tapp.insertParameter( desc + var.getName() );
            tapp.insertText( "\n" );
        }
        catch( Exception e )
        {
            ExceptionHandler.showSystemError( tapp, e,
                                              new IString(CLASS,86123
                                               ,"Error inserting name-value item") );
        }
    }


    /**
     * Writes one line per entry of the array's name list. Example: entries 0 and 1 of "arr" give
     * "arr[0] = " with placeholder "arr[0]", then the same for 1. A failure part way through
     * leaves the lines already written in the pane.
     */
    private void insertArrayNV( DtVariable var, String desc, int nIndent )
    {
        try
        {
            DtArrayVariable aVar = (DtArrayVariable) var;
            Object[] indexes = aVar.getNameList().toArray();
            String varName = aVar.getName();
            for( int i = 0; i < indexes.length; i++ )
            {
                tapp.insertText( getIndent(nIndent) + varName + "[" + indexes[i] + "] = " );
                tapp.insertParameter( desc + varName + "[" + indexes[i] + "]" );
                tapp.insertText( "\n" );
            }
        }
        catch( Exception e )
        {
            ExceptionHandler.showSystemError( tapp, e,
                                              new IString(CLASS,86123
                                               ,"Error inserting name-value item") );
        }
    }

    /**
     * Writes the aggregate's name as a title line, then each member one indent level deeper with
     * the prefix extended by "name.". Nested aggregates recurse. Example: Agg{x, Sub{y}} gives
     * "Agg", "\tx = Agg.x", "\tSub", "\t\ty = Agg.Sub.y".
     */
    private void insertAggregateNV(DtVariable var, String desc, int nIndent )
    {
		try
		{
			DtAggregateVariable memVar = (DtAggregateVariable) var;
			tapp.insertText( getIndent(nIndent) + memVar.getName() + "\n" );
			String newVarName = desc + memVar.getName() + ".";   // save parent's string

			// Raises only the local level, so sibling members share the same depth and the
			// caller's indent is unchanged.
			nIndent ++;
			List memberList = memVar.getMemberList();
			for ( int m=0; m < memberList.size(); m++ )
			{
				DtVariable var1 = (DtVariable) memberList.get( m );
				int varStructure = var1.getStructure();
				String varType = var1.getType();
				if( varStructure == 1 )
				{
                	// File-typed scalar and array members are skipped silently, and members with
                	// any other structure code are ignored.
                	if ( !varType.equalsIgnoreCase("com.elranex.datatype.File"))
                	{
						insertScalarNV( var1, newVarName, nIndent );
					}
				}
				else if( varStructure == 2 )
				{
                	if ( !varType.equalsIgnoreCase("com.elranex.datatype.File"))
                	{
						insertArrayNV( var1, newVarName, nIndent );
					}
				}
				else if( varStructure == 3 )
				{
					insertAggregateNV( var1, newVarName, nIndent );
				}
			}

		}
		catch ( Exception e )
		{
			ExceptionHandler.showSystemError( tapp, e, new IString(CLASS
								,86123,"Error inserting name-value item") );
		}
	}

    /**
     * Strings and styles come out as parallel arrays from the pane; setBodyText takes such a pair
     * back.
     */
    public String[] getBodyStrings()
    {
        return tapp.getTextStrings();
    }

    public String[] getBodyStyles()
    {
        return tapp.getTextStyles();
    }

    /**
     * Empties the pane before loading the pair, so the previous body is replaced rather than
     * extended.
     */
    public void setBodyText( String[] strings, String[] styles )
    {
        tapp.clear();
        tapp.setText( strings, styles );
    }

    /**
     * Registers the variable behind a chooser reference with main.
     */
    private void addNewParameter(VariableReference vRef )
    {
        main.addNewParameter( (DtVariable) vRef.getVariable() );
    }
    
    /**
     * Builds the candidate list from the component's potential parameters (codes 1 and 3), its own
     * parameters filtered by modes 1, 3 and 4, and reservedParams, with no duplicate removal.
     * Afterwards the name-value button is enabled exactly when the chooser displays variables,
     * even if building the list failed.
     */
    public void setParameterLists( DtComponent comp, Collection reservedParams
                                   , DtComponent FIPERVarComp)
    {
        try
        {
            // Add potential parameters of the component
            ArrayList pvList = DtUtils.getPotentialParameters( comp, 
                                     new int[]{ 
                                            1
                                            ,3
                                    }.clone(), null );

            // Add the component's own parameters filtered by mode
            int[] modes = new int[] {
                             1
                            ,3
                            ,4
                        };
            pvList.addAll( VariableUtil.filterMode( comp.getParameterList()
                    ,modes ) );
            
            // Add any other variables passed in
            pvList.addAll( reservedParams );
            parameterChooser.clearSelection();
            try
            {
                // Any failure while setting the active component is ignored, so the variable list
                // is still handed to the chooser.
                parameterChooser.getVariableBean().
                setActiveParameterComponent(comp.getName());
            }
            catch(Throwable t)
            {
                
            }
            parameterChooser.setVariableList( pvList );
        }
        catch( Exception e )
        {
            ExceptionHandler.showSystemError( tapp, e,
                                              new IString(CLASS,11280,
                                              "Error setting parameters in parameter chooser") );
        }
        // Make sure the Insert becomes enabled after variables are set in
        if(parameterChooser.getVariableBean().getDisplayedVariableList().
        		size() > 0) buttonAddNV.setEnabled(true);
        else 
            buttonAddNV.setEnabled(false);

    }

    /**
     * main is stored before jbInit because the layout code reads it; a failure while building is
     * reported and leaves the panel partly built.
     */
    public MessageBody( Main main )
    {
        try
        {
            this.main = main;
            jbInit();
        }
        catch( Exception e )
        {
            ExceptionHandler.showSystemError( tapp, e,
                                              new IString(CLASS,57568
                                               ,"Error initializing message body GUI") );
        }
    }

	/**
	 * Detaches the listener, configuration and filter from the chooser and drops every held
	 * reference; no other method may be called afterwards, since the fields they use become null.
	 */
	public void dispose()
	{
		tapp = null;
        if ( parameterChooser != null)
        {
        	parameterChooser.removeVariableListListener(varListListener);
        	parameterChooser.setNewVariableConfiguration(null);
        	parameterChooser.getVariableBean().setVariableFilter(null);
        	parameterChooser.removeAll();
        	parameterChooser = null;
        }
        varListListener = null;
        buttonAddNV = null;
        dialog = null;
        main = null;
		panelControls.removeAll();
		panelControls = null;
		removeAll();
        
	}
	
	
}
