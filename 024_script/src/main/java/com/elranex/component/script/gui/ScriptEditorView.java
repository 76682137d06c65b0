/*
 * A Swing panel for editing a Java script together with the table of component parameters that the
 * script can use. Each parameter can be bound to a Java variable name and type, and those bindings
 * live in a Mappings object. The constructor builds the widgets, but open must run before the
 * table, its editors or parseScript are used, because they all read mappings; close or dispose
 * detaches it again. Table add and remove events keep Mappings in step, and the plus button
 * inserts the selected variable's name at the caret. Check Syntax parses the text, reports the
 * result in the status bar and highlights the error range, and Details shows the last message with
 * its stack trace.
 */
package com.elranex.component.script.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.EMenuItem;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.StatusIndicator;
import com.elranex.common.gui.helpers.AbstractVariableRenderEditor;
import com.elranex.common.gui.helpers.SortFilterConfig;
import com.elranex.common.i18n.IString;
import com.elranex.component.script.ScriptMapper;
import com.elranex.component.script.ScriptParser;
import com.elranex.component.script.ScriptParserException;
import com.elranex.component.script.ScriptTreeInterpreter;
import com.elranex.component.script.VariableVisitor;
import com.elranex.component.script.util.Mappings;
import com.elranex.component.script.util.ScriptUtil;
import com.elranex.desktop.sdk.gui.VariableAddDeleteBean;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceDeletor;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelEventListener;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VarIllegalArgumentException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import koala.dynamicjava.interpreter.InterpreterException;
import koala.dynamicjava.interpreter.error.CatchedExceptionError;

/**
 * Script editor view for the script component.
 */
public class ScriptEditorView extends JPanel implements DtModelEventListener
{

	/********************************************************************************
	 *                            CLASS METHODS AND VARS
	 ********************************************************************************/

	private static final transient Class CLASS = ScriptEditorView.class;
    
	/********************************************************************************
	 *                                   VARIABLES
	 ********************************************************************************/

	private Mappings					mappings;
	/**
	 * Check Syntax button; its clicks go through buttonHandler to parseScript.
	 */
	private EButton						parseButton;
	private ETextArea					scriptArea;
	/**
	 * These four items are placeholders only: makePopupMenu replaces all of them each time a popup
	 * opens, and ButtonHandler compares event sources against whatever instances the fields hold
	 * at that moment.
	 */
	private EMenuItem					cutMenuItem         = new EMenuItem( );
	private EMenuItem					copyMenuItem        = new EMenuItem( );
	private EMenuItem					pasteMenuItem       = new EMenuItem( );
	private EMenuItem					clearMenuItem       = new EMenuItem( );
	/**
	 * Enabled only while a table row is selected (see the selection listener in jbinit and
	 * setPlusDisabled).
	 */
	private EButton						btnPlus             = new EButton( );
	private EButton						detailsBtn          = new EButton( ResMgr.getMessage( ScriptEditorView.CLASS, 76221, "Details..." ) );
	/**
	 * Built lazily by the first showErrorDialog call and reused after that; dispose releases the
	 * dialog.
	 */
	private EDialog						errorDialog         = null;
	private ETextArea					errorTA             = null;
	private JSplitPane					mainSplitPane       = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
	private StatusIndicator				statIndicator       = new StatusIndicator( 10 );
	private VariableAddDeleteBean		addDeleteBean       = null;
	private VariableBean				variableBean        = null;
	private JTable						parameterBeanTable  = new JTable( );
	private TableColumn					varNameColumn       = null;
	private TableColumn					varTypeColumn       = null;
	private ButtonHandler				buttonHandler       = new ButtonHandler( );
	private PopupListener				popupListener       = new PopupListener( );
	/**
	 * Kept in a field so dispose can unregister the same instance that jbinit registered.
	 */
	private VariableListListener		listListener        = new ListListener( );
	/**
	 * True only while an error highlight set by highlightError is in place, so scriptChanged
	 * touches the highlighter only on the first edit after an error.
	 */
	private boolean						isPink              = false;
	/**
	 * Status text and its cause as last set: setStatusMessage clears lastError, setStatusError
	 * sets both, and showErrorDialog reads both.
	 */
	private String						lastMessage         = null;
	private Throwable					lastError           = null;
    /**
     * Passed to ScriptUtil's exit check and to ScriptParser in parseScript.
     */
    protected MetaModel metaModel;

	/********************************************************************************
	 *                                CONSTRUCTORS
	 ********************************************************************************/

	public ScriptEditorView( MetaModel metaModel )
	{
	    this.metaModel = metaModel;
		// Only builds widgets; mappings stays null until open is called.
		jbinit( );
	}


	/********************************************************************************
	 *                               PUBLIC METHODS
	 ********************************************************************************/

	public void open( DtComponent currComp, Mappings mappings )
	{
		// Stored before the bean is filled, because the deletor, the edit filter and both custom
		// column editors installed in jbinit dereference this field.
		this.mappings = mappings;
		variableBean.setCurrentComponent( currComp );
		variableBean.setVariableList( mappings.getRootParamList( ) );
        // Registration lets modelChanged drop variables from the table; a DtModelException is only
        // logged, and the view stays open without those updates.
        try {
            currComp.getModelManager( ).addModelEventListener( this );
        } catch (DtModelException e) {
            SysLog.log( 3, e, "Unexpected Error" );
        }
	}


	/**
	 * Reverses open. clear() is called on the caller's Mappings object before the reference is
	 * dropped, so parseScript and the column editors need a new open afterwards.
	 */
	public void close( )
	{
        try {
            // Assumes open ran first; getCurrentComponent is dereferenced without a null check.
            variableBean.getCurrentComponent( ).getModelManager( ).removeModelEventListener( this );
        } catch (DtModelException e) {
            SysLog.log( 3, e, "Unexpected Error" );
        }
		variableBean.setCurrentComponent( null );
		variableBean.setVariableList( Collections.EMPTY_LIST );
		mappings.clear( );
		mappings = null;
	}


	public Mappings getMappings( )
	{
		return mappings;
	}


	/**
	 * Layout: a vertical split with the parameter table and its buttons on top and the script area
	 * below, plus a bottom row holding Check Syntax, the status indicator and Details.
	 */
	private void jbinit( )
	{
		setLayout( new BorderLayout( 5, 5 ) );

		addDeleteBean = new VariableAddDeleteBean( );
		variableBean = addDeleteBean.getVariableBean( );
		// Pseudo variables, as Mappings judges them, cannot be deleted; containers are never
		// deletable.
		variableBean.setVariableDeletor( new VariableReferenceDeletor( ) {
        public boolean isDeletable(VariableReference var, VariableContainer varCont) {
            DtVariable dtVar = (DtVariable)var.getVariable( );
            if (mappings.isPseudoVariable( dtVar )) {
                return false;
            }

            return true;
        }

          public boolean isDeletable( VariableContainer container )
        {
            return false;
        }
    });

		// Pseudo variables are hidden by this filter, while every container is displayable.
		variableBean.setVariableEditFilter( new VariableReferenceFilter( ) {
        public boolean isDisplayable( VariableReference var, VariableContainer container, DtComponentPath componentPath )
        {
            DtVariable dtVar = (DtVariable)var.getVariable( );
            if ( mappings.isPseudoVariable( dtVar ) )
            {
                return false;
            }

            return true;
        }
          public boolean isDisplayable( VariableContainer container )
          {
              return true;
          }
    });

		// Replaces the JTable created at field initialisation with the bean's own table, so later
		// selection and header calls act on the table actually shown.
		parameterBeanTable = variableBean.getTable( );
		// Both new columns get the custom render-editors below, which read and write the Mappings
		// entry of a row rather than the table model.
		varNameColumn = new TableColumn( 0, 100 );
		varTypeColumn = new TableColumn( 0, 100 );
		varNameColumn.setMinWidth( 80 );
		varTypeColumn.setMinWidth( 80 );
		varNameColumn.setHeaderValue( ResMgr.getMessage( CLASS, 18760, "Java Variable" ) );
		varTypeColumn.setHeaderValue( ResMgr.getMessage( CLASS, 90279, "Java Type" ) );

		VarNameRenderEditor nameEditor = new VarNameRenderEditor( );
		VarTypeRenderEditor typeEditor = new VarTypeRenderEditor( );

		varNameColumn.setCellRenderer( nameEditor );
		varNameColumn.setCellEditor( nameEditor );
		varTypeColumn.setCellRenderer( typeEditor );
		varTypeColumn.setCellEditor( typeEditor );

		// Resulting order: bean name, Java variable, value, mode, Java type.
		TableColumn[] cols = new TableColumn[] {
				variableBean.getNameColumn( ),
				varNameColumn,
				variableBean.getValueColumn( ),
				variableBean.getModeColumn( ),
				varTypeColumn
		};
		variableBean.setColumns( cols );
		// After setColumns, position 1 is the Java variable column.
		parameterBeanTable.getColumnModel( ).getColumn( 1 ).setMinWidth( 65 );
		// Keeps btnPlus enabled exactly while some variable reference is selected.
		variableBean.addListSelectionListener( new ListSelectionListener( ) {
        public void valueChanged( ListSelectionEvent e )
        {
            if ( variableBean.getSelectedVariableReference( ) != null )
            {
                btnPlus.setEnabled( true );
            }
            else
            {
                btnPlus.setEnabled( false );
            }
        }
    });

		// The config has one slot per table column. Positions 0 and 3 get a sort flag, and the
		// order array lists position 3 before position 0.
		SortFilterConfig config = new SortFilterConfig( variableBean.getTable( ).getColumnCount( ) );
		int[] sortInfo = config.getSortInfo( );
		sortInfo[0] = 1; // sort on name
		sortInfo[3] = 1;
		int[] columnOrder = config.getSortOrder( );
		columnOrder[0] = 3;
		columnOrder[1] = 0;
		variableBean.setSortFilterConfig( config );

		// The fixed column positions used above (min width at index 1, sort slots) depend on this
		// order staying put.
		parameterBeanTable.getTableHeader( ).setReorderingAllowed( false );    //make sure that user can't reorder the columns
		// Single selection, so displayParameterToScript always acts on one reference.
		parameterBeanTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		parseButton = new EButton( ResMgr.getMessage( CLASS, 23902, "Check Syntax" ) );
		addDeleteBean.setButtonLocation( BorderLayout.EAST );
		addDeleteBean.setButtonProperties( 0 );

		btnPlus.setToolTipText( ResMgr.getMessage( CLASS, 84543, "Add parameter to Script" ) );
		btnPlus.setIcon( IconMgr.getIcon( CLASS, "images/add.gif" ) );
		btnPlus.setMargin( new Insets( 2, 2, 2, 2 ) );
		btnPlus.setBorderPainted( false );
		// Inserts the selected parameter's Java name into the script at the caret.
		btnPlus.addActionListener( new ActionListener( ) {
        public void actionPerformed( ActionEvent e )
        {
            displayParameterToScript( );
        }
    });
		addDeleteBean.addComponentToButtonPanel( btnPlus );
		addDeleteBean.setBorder( BorderFactory.createTitledBorder( ResMgr.getMessage( CLASS, 98886, "Available Parameters" ) ) );
		// Table adds and removes are mirrored into Mappings by ListListener.
		addDeleteBean.addVariableListListener( listListener );
		addDeleteBean.setPreferredSize( new Dimension( 100, 100 ) );
		mainSplitPane.setTopComponent( addDeleteBean );

		scriptArea = new ETextArea( );
		// Fixed-width font from the UI defaults, so offsets line up visually with columns.
		scriptArea.setFont( UIManager.getFont( "ESIFont.fixed" ));
		scriptArea.addMouseListener( popupListener );
		// Every kind of document change funnels into scriptChanged, so the first edit after a
		// failed check removes the pink error highlight.
		scriptArea.getDocument( ).addDocumentListener( new DocumentListener( ) {
        public void insertUpdate( DocumentEvent e )
        {
            scriptChanged( e );
        }
        
        public void removeUpdate( DocumentEvent e )
        {
            scriptChanged( e );
        }   
        
        public void changedUpdate( DocumentEvent e )
        {
            scriptChanged( e );
        }
    });

		JScrollPane spane = new JScrollPane( scriptArea );
		spane.setBorder( BorderFactory.createTitledBorder( ResMgr.getMessage( CLASS, 24311, "Enter your Java script here:" ) ) );
		spane.setMinimumSize( new Dimension( 100, 50 ) );
		spane.setPreferredSize( new Dimension( 100, 100 ) );

		parseButton.addActionListener( buttonHandler );

		mainSplitPane.setBottomComponent( spane );
		// 40% of any extra height goes to the parameter table and 60% to the script.
		mainSplitPane.setResizeWeight( .4 );

		EPanel bottomPanel = new EPanel( new GridBagLayout( ) );
		statIndicator.setMessage( ResMgr.getMessage( CLASS, 6410, "No errors" ), 0 );
		// Only the status indicator has a nonzero weightx and BOTH fill, so it absorbs the row's
		// extra width while the two buttons keep their preferred size.
		bottomPanel.add( parseButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 2, 2, 0, 0 ), 0, 0 ) );
		bottomPanel.add( statIndicator, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 2, 0, 0 ), 0, 0 ) );
		bottomPanel.add( detailsBtn, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 2, 2, 0, 0 ), 0, 0 ) );
		detailsBtn.addActionListener( new ActionListener( ) {
        public void actionPerformed( ActionEvent e )
        {
            showErrorDialog( );
        }
    });
		// A double click on the status text opens the same dialog as Details.
		statIndicator.addMouseListener( new MouseAdapter( ) {
        public void mouseClicked( MouseEvent me )
        {
            if ( me.getClickCount( ) == 2 )
            {
                showErrorDialog( );
            }
        }
    });
		add( mainSplitPane, BorderLayout.CENTER );
		add( bottomPanel, BorderLayout.SOUTH );
	}


	/**
	 * One handler serves the parse button and the popup items, dispatching on the identity of the
	 * event source.
	 */
	private final class ButtonHandler implements ActionListener
	{

		public void actionPerformed( ActionEvent e )
		{
			if ( e.getSource( ) == cutMenuItem )
			{
				scriptArea.cut( );
			}
			else if ( e.getSource( ) == copyMenuItem )
			{
				scriptArea.copy( );
			}
			else if ( e.getSource( ) == pasteMenuItem )
			{
				scriptArea.paste( );
			}
			else if ( e.getSource( ) == clearMenuItem )
			{
				// Setting empty text fires document events, which also clear any error highlight.
				scriptArea.setText( "" );
			}
			else if ( e.getSource( ) == parseButton )
			{
				parseScript( );
			}
		}
	}


	/**
	 * Returns null when the script is blank or parses cleanly, otherwise the message that was also
	 * put in the status bar. For example, "x = 1;" becomes "x = 1;\n", passes the exit check, is
	 * parsed, and on success the status reads the correct-syntax message with icon index 1.
	 */
	public String parseScript( )
	{
		// Commits an open Java name or type edit into Mappings before the interpreter is built
		// from it.
		stopCellEditing( );
		removeHighlight( );
		// Resets the status and, through setStatusMessage, clears lastError; a blank script
		// returns with this blank status.
		setStatusMessage( " ", 0 );
		try
		{
			ScriptTreeInterpreter interpreter = new ScriptTreeInterpreter( mappings, variableBean );
			String txtstr = scriptArea.getText( );
			// Whitespace-only text is treated as empty and is not parsed.
			if ( ( txtstr == null ) || ( txtstr.trim( ).length( ) <= 0 ) )
			{
				return null;
			}

			// Guarantees a trailing line terminator before the text is checked and parsed.
			if ( !txtstr.endsWith( "\n" ) )
			{
				txtstr += "\n";
			}

			// This check runs before any parsing. It goes through setStatusMessage, so lastError
			// is null and Details shows only this message.
			if ( ScriptUtil.ifSystemExitInScript( txtstr, metaModel ) )
			{
				String msg = ResMgr.getMessage( CLASS,
											    57075,
											    "Fatal Error: System.exit() or Runtime.getRuntime().exit() present in the script");
				setStatusMessage( msg, 3 );
				return msg;
			}

			//adding import statements into ScriptTreeInterpreter
			ScriptMapper.interpretImportStatements( interpreter );
			// The same interpreter that received the imports is handed to ScriptParser below.
			VariableVisitor visitor = new VariableVisitor( );
			try
			{
				// Parses under the name "script" with a fresh VariableVisitor.
				new ScriptParser( interpreter, metaModel ).parseAndVisit( txtstr, "script", visitor );
				setStatusMessage( ResMgr.getMessage( CLASS, 9894, "Script has correct syntax." ), 1 );
				return null;
			}
			catch ( ScriptParserException se )
			{
				// Falls back to the parser message when there is no child exception or it is some
				// other kind.
				String msg = se.getMessage( );
				if ( se.getChildException( ) != null )
				{
					Throwable t = se.getChildException( );
					if ( t instanceof CatchedExceptionError )
					{
						// report the exception wrapped by the interpreter error
						msg = ( (CatchedExceptionError)t ).getException( ).toString( );
					}
				}

				// Highlights first, which moves the caret to the error start; setStatusError then
				// keeps se so Details can print its stack trace.
				highlightError( se.getStartoffset( ), se.getEndoffset( ) );
				setStatusError( msg, se );
				return msg;
			}
		}
		catch ( InterpreterException e )
		{
			// Interpreter failures outside parseAndVisit have no offsets, so nothing is
			// highlighted.
			String msg = e.getMessage( );
			setStatusError( msg, e );
			return msg;
		}
		catch ( Exception e )
		{
			// getMessage may be null here; setStatusError then uses the exception's toString.
			String msg = e.getMessage( );
			setStatusError( msg, e );
			return msg;
		}
	}


	/**
	 * Plain status: any earlier error is forgotten, so Details will show this text alone.
	 */
	public void setStatusMessage( String msg, int iconidx )
	{
		lastMessage = msg;
		lastError = null;
		statIndicator.setMessage( msg, iconidx );
	}


	/**
	 * A null message with a throwable shows th.toString(); the icon index is always 3 for errors.
	 */
	public void setStatusError( String msg, Throwable th )
	{
		if ( ( msg == null ) && ( th != null ) )
		{
			msg = th.toString( );
		}

		lastMessage = msg;
		lastError = th;
		statIndicator.setMessage( msg, 3 );
	}


	private void handleException( Throwable t, IString msg )
	{
		ExceptionHandler.showSystemError( this, t, msg );
	}


	/**
	 * Built anew on each popup trigger, replacing the four item fields and registering
	 * buttonHandler on each. On exactly empty text only Paste remains; whitespace-only text still
	 * shows all four items.
	 */
	private JPopupMenu makePopupMenu( )
	{
		JPopupMenu popupMenu = new JPopupMenu( ResMgr.getMessage( CLASS, 37553, "Edit" ) );
		cutMenuItem = new EMenuItem( ResMgr.getMessage( CLASS, 34745, "Cut" ) );
		cutMenuItem.addActionListener( buttonHandler );
		popupMenu.add( cutMenuItem );

		copyMenuItem = new EMenuItem( ResMgr.getMessage( CLASS, 70644, "Copy" ) );
		copyMenuItem.addActionListener( buttonHandler );
		popupMenu.add( copyMenuItem );

		pasteMenuItem = new EMenuItem( ResMgr.getMessage( CLASS, 67609, "Paste" ) );
		pasteMenuItem.addActionListener( buttonHandler );
		popupMenu.add( pasteMenuItem );

		clearMenuItem = new EMenuItem( ResMgr.getMessage( CLASS, 79945, "Clear" ) );
		clearMenuItem.addActionListener( buttonHandler );
		popupMenu.add( clearMenuItem );

		if ( scriptArea.getText( ).equals( "" ) )
		{
			popupMenu.remove( cutMenuItem );
			popupMenu.remove( copyMenuItem );
			popupMenu.remove( clearMenuItem );
		}

		return popupMenu;
	}


	/**
	 * Both press and release are checked because, depending on the look and feel, isPopupTrigger
	 * is true on one or the other.
	 */
	private final class PopupListener extends MouseAdapter
	{
		public void mousePressed( MouseEvent me )
		{
			// Ignores events from any component that is not an ETextArea.
			if ( me.getComponent( ) instanceof ETextArea )
			{
				showPopup( me );
			}
		}


		public void mouseReleased( MouseEvent me )
		{
			if ( me.getComponent( ) instanceof ETextArea )
			{
				showPopup( me );
			}
		}


		private void showPopup( MouseEvent me )
		{
			if ( me.isPopupTrigger( ) )
			{
				JPopupMenu menu = makePopupMenu( );
				menu.show( me.getComponent( ), me.getX( ), me.getY( ) );
			}
		}
	}


	/**
	 * Mirrors table changes into Mappings: event type 0 adds an entry for the variable and type 1
	 * removes it, and all other types are ignored.
	 */
	private class ListListener implements VariableListListener
	{
		public void variableListChanged( VariableListEvent vcl )
		{
			if ( vcl.getEventType( ) == 0 )
			{
				VariableReference vc = vcl.getVariable( );
				DtVariable vi;
				try
				{
					if ( vc != null )
					{
						vi = (DtVariable)vc.getVariable( );
						// The hasParam check keeps a second add of an already mapped parameter
						// from creating a duplicate entry; the new entry gets null as its second
						// argument.
						if ( !mappings.hasParam( vi ) )
						{
							mappings.add( vi, null );
						}
					}
				}
				catch ( Exception ex )
				{
					// Only the add path catches exceptions, reporting them through the system
					// error dialog.
					handleException( ex, new IString( CLASS, 72932, "Unexpected exception processing parameter selection." ) );
				}
			}
			else if ( vcl.getEventType( ) == 1 )
			{
				VariableReference vc = vcl.getVariable( );
				DtVariable vi;
				if ( vc != null )
				{
					vi = (DtVariable)vc.getVariable( );
					// Removal runs without a hasParam check or a catch.
					mappings.remove( vi );
				}
			}
		}
	}


	/**
	 * Replacing the text fires document events, which clear any error highlight; the caret at 0
	 * scrolls the view to the top.
	 */
	public void setScript( String text )
	{
		scriptArea.setText( text );
		scriptArea.setCaretPosition( 0 );
	}


	public String getScript( )
	{
		return scriptArea.getText( );
	}


	private void showError( IString msg )
	{
		JOptionPane.showMessageDialog( this, msg, ResMgr.getMessage( CLASS, 23407, "Error" ), JOptionPane.ERROR_MESSAGE );
	}


	/**
	 * Reads the caret first, checks that a row is selected and mapped (showing an error dialog and
	 * stopping otherwise), then inserts the name, with indexes when the row is indexed.
	 */
	private void displayParameterToScript( )
	{
		int pos = scriptArea.getCaretPosition( );
		VariableReference vi = variableBean.getSelectedVariableReference( );
		if ( vi == null )
		{
			showError( new IString( CLASS, 68773, "Please select the row to add to the script" ) );
			return;
		}

		DtVariable var = (DtVariable)vi.getVariable( );
		if ( !mappings.hasParam( var ) )
		{
			showError( new IString( CLASS, 97794, "The selected parameter does not have a Variable name." ) );
			return;
		}

		try
		{
			Mappings.Entry entry = mappings.getByParam( var );
			String varname = entry.getVarName( );
			int scriptVarType = ScriptMapper.getVarType( entry.getVarType( ) );
			// Example: name "arr", indexes {2, -1} and script type other than 2 give "arr[2][]"; a
			// negative index leaves its brackets empty. Without indexes, or with type 2, the bare
			// name is inserted.
			int[] indexes = vi.getIndexes( );
			if ( ( indexes != null ) && ( scriptVarType != 2 ) )
			{
				StringBuffer sb = new StringBuffer( varname );
				for ( int i = 0; i < indexes.length; i++ )
				{
					sb.append( '[' );
					if ( indexes[i] >= 0 )
					{
						sb.append( indexes[i] );
					}
					sb.append( ']' );
				}
				varname = sb.toString( );
			}

			// Inserted at the caret position saved before any dialog, then focus returns to the
			// script.
			scriptArea.insert( varname, pos );
			scriptArea.requestFocus( );
			// Clears the selection, so btnPlus stays off until the user picks another row.
			setPlusDisabled( );
		}
		catch ( Exception e )
		{
			handleException( e, new IString( CLASS, 62354, "Error adding parameter to the script." ) );
		}
	}


	public void setPlusDisabled( )
	{
		parameterBeanTable.clearSelection( );
		btnPlus.setEnabled( false );
	}


	/**
	 * Shows and edits the Java variable name of a row; only non-indexed references with a Mappings
	 * entry have a value.
	 */
	private final class VarNameRenderEditor extends AbstractVariableRenderEditor
	{
		public void initEditor( )
		{
			super.initEditor( );
			// Every typed character that cannot be part of a Java identifier beeps and is
			// consumed, so for example a space or '-' never reaches the field.
			defaultEditor.addKeyListener( new KeyListener( ) {
        public void keyPressed( KeyEvent e )
        {
        }


        public void keyReleased( KeyEvent e )
        {
        }


        public void keyTyped( KeyEvent e )
        {
            if ( !Character.isJavaIdentifierPart( e.getKeyChar( ) ) )
            {
                Toolkit.getDefaultToolkit( ).beep( );
                e.consume( );
            }
        }
    });
		}


		public Object getValue( VariableReference vr )
		{
			DtVariable var;
			if ( vr == null )
			{
				return null;
			}

			// Indexed references (single elements) get null; the name belongs to the whole
			// variable.
			if ( vr.getIndexes( ) != null )
			{
				return null;
			}

			var = (DtVariable)vr.getVariable( );
			if ( !mappings.hasParam( var ) )
			{
				return null;
			}

			try
			{
				return mappings.getByParam( var ).getVarName( );
			}
			catch ( VarElementNotFoundException e )
			{
				return null;
			}
		}


		public void setValue( VariableReference vr, Object value )
		{
			// Non-String values are ignored; blank strings are rejected with an error dialog and
			// the entry is left unchanged.
			if ( ( value != null ) && ( value instanceof String ) )
			{
				String strValue = (String)value;
				if ( strValue.trim( ).length( ) == 0 )
				{
					showError( new IString( CLASS, 35654, "You cannot set the Java Variable name to the empty string." ) );
					return;
				}

				DtVariable var = (DtVariable)vr.getVariable( );
				try
				{
					// When setVarName rejects the name with VarIllegalArgumentException, the
					// editor text is reset to the stored name and a warning naming the rejected
					// value is shown.
					mappings.getByParam( var ).setVarName( strValue );
				}
				catch ( VarIllegalArgumentException e )
				{
					try
					{
						defaultEditor.setText( mappings.getByParam( var ).getVarName( ) );
					}
					catch ( Exception ee )
					{
						handleException( ee, new IString( CLASS, 64837, "Error restoring old Java Variable Name." ) );
					}
					JOptionPane.showMessageDialog(
							  ScriptEditorView.this,
							  ResMgr.getMessage( CLASS,
											     3486,
											     "The new Java Variable name \"{0}\" is invalid or is a duplicate of an existing variable name",
											     strValue ),
							  ResMgr.getMessage( CLASS, 74119, "Invalid Java Variable Name" ),
							  JOptionPane.WARNING_MESSAGE
							  );
				}
				catch ( Exception e )
				{
					handleException( e, new IString( CLASS, 60054, "Error setting new Java Variable Name." ) );
				}
			}
		}
		
		public JComponent getEditorComponent( VariableReference vr, Object value )
		{
		    // Pseudo variables get no editor component, so their name cannot be edited.
		    if ( mappings.isPseudoVariable( (DtVariable)vr.getVariable( ) ) ) {
		        return null;
		    }
		    
		    return super.getEditorComponent( vr, value );
		}
	}


	/**
	 * Edits the Java type through a non-editable combo whose choices come from
	 * ScriptUtil.getVarType for the row's variable.
	 */
	private final class VarTypeRenderEditor extends AbstractVariableRenderEditor
	{
		private EComboBox	typeEditor;


		/**
		 * Does not call super.initEditor; the combo is the only editor this column uses.
		 */
		public void initEditor( )
		{
			typeEditor = new EComboBox( );
			typeEditor.setEditable( false );
			typeEditor.setBorder( null );
		}


		public Object getValue( VariableReference vr )
		{
			DtVariable var;

			if ( vr == null )
			{
				return null;
			}

			if ( vr.getIndexes( ) != null )
			{
				return null;
			}

			var = (DtVariable)vr.getVariable( );
			if ( !mappings.hasParam( var ) )
			{
				return null;
			}

			try
			{
				return mappings.getByParam( var ).getVarType( );
			}
			catch ( VarElementNotFoundException e )
			{
				return null;
			}
		}


		public void setValue( VariableReference vr, Object value )
		{
			if ( ( value != null ) && ( value instanceof String ) )
			{
				String strValue = (String)value;
				DtVariable var = (DtVariable)vr.getVariable( );
				try
				{
					mappings.getByParam( var ).setVarType( strValue );
				}
				catch ( Exception e )
				{
					handleException( e, new IString( CLASS, 75391, "Error setting new Java Variable Type." ) );
				}
			}
		}


		public JComponent getEditorComponent( VariableReference vr, Object value )
		{
			DtVariable var = (DtVariable)vr.getVariable( );

            if ( mappings.isPseudoVariable( var ) ) {
                return null;
            }
            
            // The shared combo is refilled for every edit, so its choices always belong to the
            // variable being edited, and the current value is preselected.
            typeEditor.removeAllItems( );
			ArrayList types = ScriptUtil.getVarType( var );
			Iterator i = types.iterator( );
			while ( i.hasNext( ) )
			{
				String type = (String)i.next( );
				typeEditor.addItem( type );
			}

			typeEditor.setSelectedItem( value );
			// Paired with the removal in getEditorValue, so each completed edit leaves the shared
			// combo with no leftover registration.
			typeEditor.addActionListener( actionListener );

			return typeEditor;
		}


		public Object getEditorValue( JComponent editor )
		{
			// Reads the typeEditor field; the editor argument is not used.
			String value = (String)typeEditor.getSelectedItem( );
			typeEditor.removeActionListener( actionListener );
			return value;
		}
	}


	/**
	 * Clamps endoffset to the document's end position and treats (0, 0) as the whole document. The
	 * highlight spans startoffset through endoffset + 1, e.g. offsets 10 and 14 paint 10 up to 15.
	 * It then scrolls, moves the caret and sets isPink.
	 */
	public void highlightError( int startoffset, int endoffset )
	{
		try
		{
			int length = scriptArea.getDocument( ).getEndPosition( ).getOffset( );
			if ( endoffset > length )
			{
				endoffset = length;
			}

			if ( ( startoffset == 0 ) && ( endoffset == 0 ) )
			{
				endoffset = length;
			}

			Highlighter hl = scriptArea.getHighlighter( );
			// Only one error highlight exists at a time.
			hl.removeAllHighlights( );
			hl.addHighlight(
					  startoffset,
					  endoffset + 1,
					  new DefaultHighlighter.DefaultHighlightPainter( Color.pink )
					  );

			// modelToView can return null before the area is laid out; scrolling is then skipped,
			// but the caret still moves.
			Rectangle startrect = scriptArea.modelToView( startoffset );
			if ( startrect != null )
			{
				Rectangle endrect = scriptArea.modelToView( endoffset - 1 );
				startrect.add( endrect );

				scriptArea.scrollRectToVisible( startrect );
			}

			scriptArea.setCaretPosition( startoffset );
			scriptArea.requestFocus( );

			isPink = true;
		}
		catch ( BadLocationException be ) {}
	}


	/**
	 * Removes every highlight in the area, not only the error one.
	 */
	public void removeHighlight( )
	{
		Highlighter hl = scriptArea.getHighlighter( );

		hl.removeAllHighlights( );

		isPink = false;
	}


	private void scriptChanged( DocumentEvent e )
	{
		// Editing with no error highlight costs nothing.
		if ( isPink )
		{
			removeHighlight( );
		}
	}


	/**
	 * Builds the dialog on first use, owned by the top-level JFrame or EDialog, or otherwise by a
	 * new JFrame. Later calls only refresh the text from lastMessage and lastError.
	 */
	private void showErrorDialog( )
	{
		if ( errorDialog == null )
		{
			Container parent = this.getTopLevelAncestor( );
			if ( parent instanceof JFrame )
			{
				errorDialog = new EDialog( (JFrame)parent, ResMgr.getMessage( CLASS, 75950, "Parsing Error" ), true );
			}
			else if ( parent instanceof EDialog )
			{
				errorDialog = new EDialog( (EDialog)parent, ResMgr.getMessage( CLASS, 75950, "Parsing Error" ), true );
			}
			else
			{
				errorDialog = new EDialog( new JFrame( ), ResMgr.getMessage( CLASS, 75950, "Parsing Error" ), true );
			}

			errorTA = new ETextArea( );
			errorTA.setEditable( false );
			errorDialog.setSize( 600, 250 );
			JScrollPane scroller = new JScrollPane( );
			scroller.getViewport( ).add( errorTA );
			// Both closing and OK dispose the dialog, but the field keeps it, so the next call
			// shows the same instance again.
			errorDialog.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
			errorDialog.getContentPane( ).setLayout( new BorderLayout( ) );
			errorDialog.getContentPane( ).add( scroller );
			EPanel buttonPanel = new EPanel( );

			EButton okButton = new EButton( ResMgr.getMessage( CLASS, 11643, "Ok" ) );
			okButton.addActionListener( new ActionListener( ) {
        public void actionPerformed( ActionEvent ae )
        {
            errorDialog.dispose( );
        }
    });

			buttonPanel.add( okButton );
			errorDialog.getContentPane( ).add( buttonPanel, BorderLayout.SOUTH );
			Dimension dsize = getSize( );
			Point dloc = getLocation( );
			int x = dsize.width;
			int y = dsize.height;
			// getLocation is relative to this panel's parent, so the offset of half the panel size
			// is applied in parent coordinates.
			errorDialog.setLocation( dloc.x + x / 2, dloc.y + y / 2 );
		}

		// Text layout: message, then a blank line and the stack trace when an error exists; with
		// no message, only the trace (or nothing) is shown.
		if ( lastMessage != null )
		{
			errorTA.setText( lastMessage );
			if ( lastError != null )
			{
				errorTA.append( "\n\n" );
			}
		}
		else
		{
			errorTA.setText( "" );
		}

		if ( lastError != null )
		{
			StringWriter sw = new StringWriter( );
			PrintWriter pw = new PrintWriter( sw );
			lastError.printStackTrace( pw );
			pw.close( );
			errorTA.append( sw.toString( ) );
		}

		// Caret at 0 so the dialog opens scrolled to the message.
		errorTA.setCaretPosition( 0 );

		errorDialog.setVisible( true );
	}


	/**
	 * Commits any edit in progress through its editor and then removes the editor; does nothing
	 * when no cell is being edited.
	 */
	public void stopCellEditing( )
	{
		JTable table = variableBean.getTable( );
		TableCellEditor editor = table.getCellEditor( );
		if ( editor != null )
		{
			editor.stopCellEditing( );
			table.removeEditor( );
		}
	}


	/**
	 * Releases the dialog, the model listener, the bean, the list listener, the plus button and
	 * the mappings. Each step is guarded by a null check, so a second call skips the parts already
	 * released.
	 */
	public void dispose( )
	{
		if ( errorDialog != null )
		{
			errorDialog.dispose( );
			errorDialog = null;
		}

		if ( variableBean != null )
		{
			if ( variableBean.getCurrentComponent( ) != null )
			{
				try {
					// Unregisters only when a component is still set, unlike close, which assumes
					// one.
					variableBean.getCurrentComponent( ).getModelManager( ).removeModelEventListener( this );
				} catch (DtModelException e) {
					SysLog.log( 3, e, "Unexpected Error" );
				}
			}
			variableBean.setCurrentComponent( null );
			variableBean.setVariableList( null );
			variableBean = null;
		}

		if ( addDeleteBean != null )
		{
			addDeleteBean.removeVariableListListener( listListener );
			addDeleteBean.removeComponentFromButtonPanel( btnPlus );
			addDeleteBean = null;
		}

		if ( mappings != null )
		{
			mappings.clear( );
			mappings = null;
		}
	}

    /**
     * Compound events (type 10) are unpacked by calling this method once per accumulated event.
     * Otherwise only sources of type 2 whose variable has role 1 are considered, and only event
     * type 2 acts, by removing that variable from the table.
     */
    public void modelChanged( DtModelEvent event )
            throws DtModelException, VariableException
    {
        // compound event: handle each accumulated event
        if (event.getEventType( ) == 10) {
            Iterator i = event.getAccumulatedEvents( ).iterator( );
            while (i.hasNext( )) {
                DtModelEvent ev = (DtModelEvent)i.next( );
                modelChanged( ev );
            }
            return;
        }

        // Checked before the cast below, so only type-2 sources are treated as DtVariable.
        if (event.getSourceType( ) != 2) {
            return;
        }

        DtVariable var = (DtVariable)event.getModelElement( );
        if (var.getRole() != 1) {
            // only variables with role 1 are of interest
            return;
        }

        switch (event.getEventType( )) {
        case 2:
            variableBean.removeVariable( var );
            break;
        default:
            break;
        }
    }

    /**
     * Returns null after dispose.
     */
    public VariableBean getVariableBean( ) {
        return variableBean;
    }
}
