package com.elranex.component.mail.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.i18n.IString;
import com.elranex.component.mail.MailUtility;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ComponentParameterUtil;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * This is the main panel of the Mail GUI, used to specify the Addresses
 * contents of the mail to be sent out.
 */
public class Main extends EPanel 
{
    /** Static class name */
	private static final transient Class CLASS = Main.class;
	
	/** Constant indicating Gui space */	
	public final static int GUI_SPACING = 5;

	/** Model object that this GUI represents */
	private DtComponent component;

	/** List of all the parameters the user has chosen for the mail body/attachments */
	private ArrayList parametersAddedList = new ArrayList();

	/** All parameters including standard ones to be displayed with body text */
	private ArrayList allParameterList = new ArrayList();
	
	/** Map containing pairs of path to parameters User has added or set */
	private HashMap parametersAddedMap = new HashMap();
	
	/** Mail server, From and Subject fields */
	private ETextField textServer = new ETextField();
	private ETextField textFrom = new ETextField();
	private ETextField textSubject = new ETextField();

	/**
	 * Recipients GUI
	 */	
	private Recipients recipients = new Recipients();
	
	/**
	 * Attachments GUI
	 */
	private Attachments attachments = new Attachments( this );
		
	/**
	 * Message Body GUI
	 */	
	private MessageBody messageBody = new MessageBody( this );
	
	/**
	 * To and Attachments tabbed pane
	 */
	private JTabbedPane tabsToAndAttachments = new JTabbedPane();
	
	/** Send Now button */
	private EButton btnSendNow = new EButton();
	
	/** Panel for Server, From and Subject fields */
	private EPanel panelFromServerAndSubject = new EPanel();
	private EPanel panelSendNow = new EPanel();
	

	/**
	 * Initializes the components of this GUI.
	 * 
	 * @throws Exception On error in building GUI.
	 */
	private void jbInit() throws Exception
	{
        ELabel labelServer = new ELabel( ResMgr.getMessage( CLASS,34098,"Mail Server:" ) );
		ELabel labelFrom = new ELabel( ResMgr.getMessage( CLASS,53719,"From:" ) );
        ELabel labelSubject = new ELabel( ResMgr.getMessage( CLASS,39282,"Subject:" ) );

        // All three fields accept at most 100 characters.
        textFrom.setMaxLength(100);
        textServer.setMaxLength(100);
        textSubject.setMaxLength(100);

		this.setLayout( new GridBagLayout() );	
		//
		// Panel for FROM and SUBJECT
		//
		this.add( panelFromServerAndSubject,
				  new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
				  						  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				                          new Insets( GUI_SPACING, GUI_SPACING, 0, GUI_SPACING ), 0, 0) );
		panelFromServerAndSubject.setLayout( new GridBagLayout() );

		panelSendNow.setLayout(new GridBagLayout());

		//
		// Send Now Button
		//
		btnSendNow.setIcon( new ImageIcon( getClass().getResource( "envelope.gif" ) ) );
		// The preferred and minimum sizes are both set, so the layout never shrinks the button
		// below 90 by 20.
		Dimension buttonSize = new Dimension( 90, 20 );
		btnSendNow.setPreferredSize( buttonSize );
		btnSendNow.setMinimumSize( buttonSize );
		btnSendNow.setBorderPainted( true );
		btnSendNow.setToolTipText( ResMgr.getMessage( CLASS,98126,"Send this e-mail to the specified recipient(s) right now" ) );
		btnSendNow.setText( ResMgr.getMessage( CLASS,77639,"Send Now" ) );
		btnSendNow.addActionListener
				( new ActionListener() 
						{
							public void actionPerformed( ActionEvent event ) 
							{	try
								{	sendMailNow();
								}
								catch( Exception f )
								{}
							}
						}
				);

		// The server field shares a sub-panel with Send Now. The field takes all extra width
		// (weightx 1.0) while the button keeps its fixed size.
		panelSendNow.add(textServer, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
		   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		   new Insets( 0, 0, 0, 0 ), 0, 0) );		
		panelSendNow.add(btnSendNow, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, 
		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		new Insets( 0, GUI_SPACING, 0, 0 ), 0, 0) );
		
		//
		// Server field
		//
		panelFromServerAndSubject.add( labelServer, 
		                            new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, 
		                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
		                                                    new Insets( 0, 0, GUI_SPACING, GUI_SPACING ), 0, 0) );
		labelServer.setForeground( Color.black );
		// This font is reused below to make the From and Subject labels bold at the same size.
		Font f = labelServer.getFont();
		labelServer.setFont( new Font( f.getName(), Font.BOLD, f.getSize() ) );

		panelFromServerAndSubject.add( panelSendNow, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, 
		                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
		                                                    new Insets( 0, 0, GUI_SPACING, 0 ), 0, 0) );
		
		//
		// From field
		//
		panelFromServerAndSubject.add( labelFrom, 
		                            new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, 
		                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
		                                                    new Insets( 0, 0, GUI_SPACING, GUI_SPACING ), 0, 0) );
		labelFrom.setForeground( Color.black );
		labelFrom.setFont( new Font( f.getName(), Font.BOLD, f.getSize() ) );
		
		panelFromServerAndSubject.add( textFrom, 
		                            new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, 
		                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
		                                                    new Insets( 0, 0, GUI_SPACING, 0 ), 0, 0) );
		textFrom.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				String fromText = textFrom.getText().trim();
				// The server is filled in only when it is still blank and From has text, so a
				// server the user typed is never overwritten.
				if (textServer.getText().trim().equals("") && !fromText.equals("")) {
					//Default TextServer;
					int index = fromText.indexOf("@");
					if (index != -1) {
						// The text after the first '@' in From becomes the argument of "mail.{0}".
						// With no '@' the server stays blank.
						textServer.setText(ResMgr.getMessage(CLASS,7418,"mail.{0}",new Object[]{fromText.substring(index+1,fromText.length())}));
					}
				}
			}
			
			public void focusGained( FocusEvent e )
            {}

		});
		
		textFrom.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Moving focus on Enter also fires focusLost above, so Enter applies the server
				// default too.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					//Transfer focus
					textFrom.transferFocus();
				}
			}
		});
		
		//
		// Subject field
		//
		panelFromServerAndSubject.add( labelSubject, 
		                            new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, 
		                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
		                                                    new Insets( 0, 0, 0, GUI_SPACING ), 0, 0) );
		labelSubject.setForeground( Color.black );
		labelSubject.setFont( new Font( f.getName(), Font.BOLD, f.getSize() ) );
		
		panelFromServerAndSubject.add( textSubject, 
		                new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, 
					                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
					                    new Insets( 0, 0, 0, 0 ), 0, 0) );
		//
		// To / Attachments tabs
		//
		this.add(tabsToAndAttachments, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, 
		                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
		                                                    new Insets( GUI_SPACING, GUI_SPACING, 0, GUI_SPACING ), 0, 0) );
		tabsToAndAttachments.setTabPlacement(JTabbedPane.LEFT);
		
		//
		// To panel
		//
		tabsToAndAttachments.add("", recipients);
		
		//
		// Attachments panel
		//
		tabsToAndAttachments.add("", attachments);
		
		// Icons and tooltips are set by index, which relies on recipients being added first and
		// attachments second.
		tabsToAndAttachments.setIconAt(0, new ImageIcon( this.getClass().getResource( "recipients.gif" ) ));
		tabsToAndAttachments.setToolTipTextAt(0, ResMgr.getMessage( CLASS,94661,"Recipients" ) );
		tabsToAndAttachments.setIconAt(1, new ImageIcon( this.getClass().getResource( "attachment.gif" ) ));
		tabsToAndAttachments.setToolTipTextAt(1, ResMgr.getMessage( CLASS,89674,"Attachments" ) );
		// A width of 0 leaves width to the BOTH fill. The height of 100 keeps the tab area fixed,
		// because its weighty is 0.
		Dimension prefSize = new Dimension(0,100);
		tabsToAndAttachments.setPreferredSize(prefSize);
		tabsToAndAttachments.setMinimumSize(prefSize);

		//
		// Body panel
		//
		this.add( messageBody,
				  new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, 
				  						  GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
				  						  new Insets( 2 * GUI_SPACING, 2 * GUI_SPACING, 2 * GUI_SPACING, 2 * GUI_SPACING ), 0, 0 ) );
		
		this.setPreferredSize( new Dimension( 1024, 768 ) );
	}

	/**
	 * Get From Address
	 * 
	 * @return String
	 */
	public String getAddressFrom()
	{
		return( textFrom.getText() );
	}

	/**
	 * Set From Address
	 * 
	 * @param addressFrom
	 */	
	public void setAddressFrom( String addressFrom )
	{
		textFrom.setText( addressFrom );
	}
	
	/**
	 * Get the Mail server 
	 */
	public String getAddressMailServer() {
		return textServer.getText();
	}
	
	/**
	 * Set the mail server
	 */
	public void setAddressMailServer( String mailServer )
	{
		textServer.setText(mailServer);
	}

	/**
	 * Get Subject
	 * 
	 * @return String
	 */
	public String getSubject () 
	{
		return ( textSubject.getText() );
	}

	/**
	 * Set Subject
	 * 
	 * @param subject
	 */	
	public void setSubject( String subject )
	{
		textSubject.setText( subject );
	}
	
	/**
	 * Get recipients list, ArrayList of Strings representing
	 * paths in model to parameters with e-mail addresses 
	 * 
	 * @return ArrayList
	 */
	public ArrayList getRecipients() 
	{
		return ( recipients.getRecipients() );
	}

	/**
	 * Set list of recipients, taking a ArrayList of Strings, representing path
	 * of parameter in model contining e-mail addresses.
	 * 
	 * @param recipientList
	 */		
	public void setRecipients( ArrayList recipientList )
	{
		recipients.setRecipients(recipientList);
	}

	/**
	 * Get attachments list - a list of Strings representing path to Parameters
	 * which may hold files to remotely attached.
	 * 
	 * @return ArrayList
	 */
	public ArrayList getAttachments() 
	{
		return ( attachments.getAttachments() );
	}

	/**
	 * Set attachments list - a list of Strings representing path to Parameters
	 * which may hold files.
	 * 
	 * @param attachmentsList
	 */
	public void setAttachments( ArrayList attachmentsList )
	{	
		ArrayList attachmentsDisplayList = new ArrayList();
		
		for ( int i = 0; i < attachmentsList.size(); i++ )
		{
			String strPath = attachmentsList.get(i).toString();
			String strDisplayValue = "";
			
			try
			{
				DtVariable var = null;
				
				if ( strPath.indexOf("[") == -1 )
					var = (DtVariable) ComponentParameterUtil.getDtParameter( strPath, this.component );
				else
				{
					// An array element path such as "p[2,3]" splits into the array name "p" and
					// the index list {2,3}. The text before the first '[' names the array
					// parameter, and the text between '[' and the first ']' holds the indexes.
					DtArrayVariable varArray = (DtArrayVariable) ComponentParameterUtil.getDtParameter( strPath.substring(0, strPath.indexOf("[")), this.component );
					String dimensions = strPath.substring( strPath.indexOf("[") + 1, strPath.indexOf("]") );
					StringTokenizer st = new StringTokenizer( dimensions, "," );
					int nArrayIndexes[] = new int[ st.countTokens() ];
		            int i1 = 0;
		 
		            while ( st.hasMoreTokens() )
		            {
		                String sIndex = st.nextToken();
		                // A non-numeric index throws here. The catch below then leaves the display
		                // value empty, so the entry still shows as "(path)".
		                nArrayIndexes[ i1 ] = Integer.parseInt( sIndex );
		                i1++;
		            }
		            
					// Get array element
					var = varArray.getElement( nArrayIndexes );

				}
				
				ScalarVariable svVar = (ScalarVariable) var;
				// A parameter whose value is not a file fails this cast. The catch then keeps the
				// path-only display entry.
				DataHandler dataHandler = ((FileValueType)svVar.getValueObj()).getHandler();
				if( dataHandler != null )
				{
					String strConfigDisplay = dataHandler.getConfigDisplayString() + "   ";
					File parFile = new File( strConfigDisplay );
					// getName keeps only the last element of the configured path, so the list
					// shows a file name rather than a full path.
					strDisplayValue = parFile.getName();
				}
				
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			// Every path yields exactly one display entry, even when resolution fails, so the
			// display list stays the same size and order as attachmentsList.
			strDisplayValue = strDisplayValue + "(" + strPath + ")";
			attachmentsDisplayList.add( strDisplayValue );
		}
		
		// Both lists are passed together and must stay index-aligned.
		attachments.setAttachments( attachmentsList, attachmentsDisplayList );
	}

	/**
     * Get the contents of the body.
     * 
     * @return contents of body
	 */
	public String[] getBodyStrings() 
	{
		return( messageBody.getBodyStrings() );
	}

	/**
	 * Get styles of document.
	 * 
	 * @return styles of body
	 */
	public String[] getBodyStyles() 
	{
		return( messageBody.getBodyStyles() );
	}
	
	/**
	 * Set information in the main GUI (used when edit is called after
	 * configuration)
	 * 
	 * @param bodyStrings contents of message body.
	 * @param bodyStyles styles of document.
	 */
	public void setBodyText( String[] bodyStrings, String[] bodyStyles )
	{
		messageBody.setBodyText( bodyStrings, bodyStyles );
	}

	/**
	 * @return Returns the allParameterList.
	 */
	public ArrayList getAllParameterList()
	{
		return allParameterList;
	}
	
	/**
	 * Displays an error dialog.
	 * 
	 * @param messageStr message text.
	 */
	public void showError( String messageStr )
	{
		JOptionPane.showMessageDialog
			( this, 
				messageStr,
				ResMgr.getMessage( CLASS,40169,"Error" ),
				JOptionPane.ERROR_MESSAGE );
	}
	
	/**
	 * Set the parameters in the lists so that user may add them to
	 * GUI.
	 * 
	 * @param FIPERComponent Model component
	 */
	public void setFIPERComponent( DtComponent FIPERComponent )
	{
		this.component = FIPERComponent;

        try
        {
    		// The parent component is passed so the body can offer its parameters as well as this
    		// component's.
    		messageBody.setParameterLists( FIPERComponent, parametersAddedList, FIPERComponent.getParentComponent() );
        }
        catch( Exception e )
        {
      		ExceptionHandler.showSystemError( this, e, new IString( CLASS, 60729, "Error setting parameters in GUI" ) );
        }
	}
    
    public DtComponent getFIPERComponent()
    {
        return this.component;
    }
    
    public void addNewParameter( DtVariable param )
    {
        try
        {
		    // Parameters owned by this component and ones already added are skipped, so repeated
		    // adds are harmless.
		    if ( param.getParentComponent() == this.component || parametersAddedList.contains( param ) )
			    return;
		    else
		    {
			    parametersAddedList.add( param ); 		
			    addVariableToHashMap( param );
			    
			    // Update All Parameters
			    if ( !allParameterList.contains( param ) )
			        allParameterList.add( param );
		    }
        }
        catch( Exception e )
        {
            ExceptionHandler.showSystemError( this, e, new IString( CLASS, 54479, "Error adding new parameter" ) );
        }
    }
    
    public void clearNewParameters()
    {
        // Only the list is cleared. Entries already put in parametersAddedMap stay until updateGUI
        // rebuilds it.
        parametersAddedList.clear();
    }
    
    public void addNewParameters()
    {
        try
	    {
            // This runs before the loop below, so the added parameters exist on the component
            // before their paths are resolved.
            DtUtils.addPotentialParameters( getFIPERComponent(), parametersAddedList );
	    }
		catch ( Exception e )
		{
			ExceptionHandler.showSystemError( this, e, new IString( CLASS, 18784, "Error adding new parameters" ) );
		}
        
	    //
	    // For all User-added parameters, parametersAddedList, set up the parameter
	    // and each of its parent paths: mode, file settings and mapping.
	    //
	    for ( int i = 0; i < parametersAddedList.size(); i++ )
	    {
		    // Errors are caught per added parameter, so one failure reports a dialog but does not
		    // stop the rest from being set up.
		    try
		    {
			    DtVariable addedP = (DtVariable) parametersAddedList.get( i );
			    
			    // Walk the path from the top-level parent down to the parameter
			    String splitArr[] = VariableUtil.splitVariablePath( VariableUtil.getVariablePathAsString( addedP ) );
			    String strParentPath = "";
			    
			    // Each prefix of the parameter path is visited from the top down. For "a.b.c" this
			    // visits "a", then "a.b", then "a.b.c", so every enclosing aggregate is set up
			    // along with the parameter itself.
			    for ( int j = 0; j < splitArr.length; j++ )
			    {
			        if ( j == 0 )
			            strParentPath = splitArr[j];
			        else
			            strParentPath = strParentPath + "." + splitArr[j];

					DtVariable param = ComponentParameterUtil.getDtParameter( strParentPath, this.component );

					// Change the mode of the parameter
					param.setMode( 1 );

					// Correct the File Settings
			        DtUtils.correctFileSettings( param );

					// Map the parameter only if the auto-map preference is set
			        boolean mapValue = PreferencesMgr.getBoolean( "fiper", "GUI_AutoMap", true );
					// The auto-map preference is read on every pass and defaults to true when
					// unset.
					if ( mapValue )
						DtUtils.mapAddedParameter( param, getFIPERComponent() );
			    }
			}
			catch ( Exception e )
			{
				ExceptionHandler.showSystemError( this, e, new IString( CLASS, 95406, "Error mapping the newly added parameters" ) );
			}
	    }

    }
    
	/**
	 * @param panel
	 * @return The JFrame in which this GUI resides. If the JFrame is not found,
	 * a new on will be returned.
	 */
	public static JFrame getFrame( Component panel ) 
	{
		// A JFrame is returned as is. Otherwise the parent chain is walked upward.
		if ( panel instanceof JFrame){
			return (JFrame) panel;
		}

		Container parent = panel.getParent();

		if ( parent == null )
		{
			// With no enclosing JFrame, a new frame is returned that is not attached to this
			// panel.
			return new JFrame();
		}
  		
		while ( !( parent instanceof JFrame ) )
		{
			parent = parent.getParent();
			
			if ( parent == null || !(parent instanceof Container))
			{
				return new JFrame();
			}
		}
		
		if(parent == null){
			return new JFrame();
		}
		else{
			return (JFrame) parent;
		}
	}
	
	/**
	 * Create a new Mail GUI
	 */
	public Main()
	{
		super();
		
		try
		{ 
			// A failure while building the panel is reported in a dialog rather than thrown, so
			// construction always completes.
			jbInit();
		}
		catch ( Exception e )
		{
			ExceptionHandler.showSystemError( this, e, new IString( CLASS, 28345, "Error creating Mail GUI" ) );
		}
	}


	
	/**
	 * Updates the mail GUI to add all of the FIPER component's
	 * parameters to the list of potential parameters.
	 */
	public void updateGUI() 
    {
		try
		{
			// This needs setFIPERComponent to have been called first. With no component this
			// throws, and the error dialog below is shown.
			messageBody.setParameterLists( this.component, this.parametersAddedList, this.component.getParentComponent() );
			
			// The list and map are rebuilt from scratch, so entries from earlier calls do not
			// linger. The list holds potential parameters first, then the component's own.
			allParameterList.clear();
			allParameterList.addAll( DtUtils.getPotentialParameters( getFIPERComponent(), 1, null ) );
			allParameterList.addAll( getFIPERComponent().getParameterList() );
			
			// Aggregates are flattened into their leaf members, so the map is keyed only by paths
			// of non-aggregate variables.
			parametersAddedMap.clear();
			for ( int i = 0; i < allParameterList.size(); i++ )
            {
                DtVariable var = (DtVariable) allParameterList.get(i);
                
                addVariableToHashMap( var );
            }
			
			// Force Focus to be on "To" view
			tabsToAndAttachments.setSelectedIndex(0);
		}
		catch ( Exception e )
		{
			ExceptionHandler.showSystemError( this, e, new IString( CLASS, 60729, "Error setting parameters in GUI" ) );
		}
	}
    
    /**
     * Adds the variables to a HashMap, for easy and faster reference. In Addition, checks if the variable is an Aggregate in which case
     * it recurses into its members to accomplish the same goal. 
     *  
     * @param var
     * @throws VariableException
     * @throws DtModelException
     */
    private void addVariableToHashMap( DtVariable var ) throws VariableException, DtModelException
    {
        // Structure 3 is an aggregate
        if ( var.getStructure() == 3 )
        {
            List children = ((DtAggregateVariable)var).getMemberList();
            for ( int j = 0; j < children.size(); j++ )
                addVariableToHashMap( (DtVariable) children.get( j ));
        }
        else
        {
	        // A later variable with the same path string replaces the earlier entry.
	        parametersAddedMap.put( VariableUtil.getVariablePathAsString( var ), var );
        }
    }
	
	/**
	 * Dispose of memory.
	 */
	public void dispose()
	{
		// Fields are nulled here, so this panel must not be used after dispose. Most getters and
		// setters would then throw a NullPointerException.
		component = null;
		
		if( parametersAddedList != null )
		{
			parametersAddedList.clear();
			parametersAddedList = null;
		}
		
		if( allParameterList != null )
		{
			allParameterList.clear();
			allParameterList = null;
		}

		if ( this.parametersAddedMap != null )
		{
			this.parametersAddedMap.clear();
			this.parametersAddedMap = null;
		}
		textServer = null;
		textFrom = null;
		textSubject = null;
		btnSendNow = null;
		
		if( panelSendNow != null )
		{
		    panelSendNow.removeAll();
		    panelSendNow = null;
		}
		
		if( panelFromServerAndSubject != null )
		{
			panelFromServerAndSubject.removeAll();
			panelFromServerAndSubject = null;
		}
		
		if( tabsToAndAttachments != null )
		{
		    tabsToAndAttachments.removeAll();
			tabsToAndAttachments = null;
		}
		
		if( recipients != null )
		{
			// Child panels get their own dispose calls before their references are dropped.
			recipients.dispose();
			recipients = null;
		}
		
		if( attachments != null )
		{
			attachments.dispose();
			attachments = null;
		}
		
		if( this.messageBody != null )
		{
			this.messageBody.dispose();
			this.messageBody = null;
		}
		
		// This runs last so child panels are disposed before they are detached from this panel.
		this.removeAll();
	}
	
	
	/**
	 * Prepares the Mail sending by checking for validity of all data fields.
	 */
	private void sendMailNow()
	{
        
		try
        {
        	String addressFrom = getAddressFrom();
        	String addressMailServer = getAddressMailServer();
            String subject = getSubject();
            ArrayList recipients = getRecipients();
            ArrayList attachments = getAttachments();
            String bodyTextStrings[] = getBodyStrings();
            String bodyTextStyles[] = getBodyStyles();

            // Checks run in this order: server, then From, then recipients. Only the first failure
            // is reported, and nothing is sent. Subject, body and attachments may be empty.
            if (addressMailServer.trim().equals("")) {
                showError( ResMgr.getMessage( CLASS,20361,"Mail server not specified. Mail cannot be sent." ) );
                return;
            }
            if (addressFrom.trim().equals("")) {
                showError( ResMgr.getMessage( CLASS,71340,"From Address not specified. Mail cannot be sent." ) );
                return;
            }
            if ( recipients.size() == 0 ) {
                showError( ResMgr.getMessage( CLASS,68411,"No Recipients specified. Mail cannot be sent." ) );
                return;
            }
            
			// Parameter paths in the body and attachments are looked up through
			// parametersAddedMap, so it must be current. updateGUI refreshes it.
			String bodyText = MailUtility.getBodyText( bodyTextStrings, bodyTextStyles, null, parametersAddedMap );
			ArrayList attachmentsList = MailUtility.getAttachmentList( attachments, null, parametersAddedMap );
            
            MailUtility.sendMail( addressMailServer, addressFrom, subject, recipients, bodyText, attachmentsList );
            
            JOptionPane.showMessageDialog
		      ( this, 
		        ResMgr.getMessage( CLASS,14744,"Mail sent successfully." ),
		        ResMgr.getMessage( CLASS,20500,"Info" ),
		        JOptionPane.INFORMATION_MESSAGE );
			
        }
        catch ( Exception e )
        {
			// Any failure from building or sending the mail ends here as one error dialog carrying
			// the exception message.
			showError( ResMgr.getMessage( CLASS,99522,"Failure running Mail component. \"{0}\"",e.getMessage()));
        }
    }
}
