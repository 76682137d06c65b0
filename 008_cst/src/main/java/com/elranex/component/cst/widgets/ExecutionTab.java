/*
 * Builds a scrollable Swing editor tab with three titled panels (environment, execution and
 * logging options) whose widgets are kept in step with scalar properties on the inherited clone.
 * Each widget has its own anonymous listener that writes its value straight into one named
 * property when the widget is clicked or loses focus. update() goes the other way and loads every
 * widget from the properties. On its first run it instead seeds the executable options from the
 * component preferences and sets a flag property so that later runs read the stored values. The
 * widgets exist from the constructor onward, but listeners and update() dereference clone, so it
 * must be set before update() is called or the user edits anything.
 */
package com.elranex.component.cst.widgets;

import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.component.cst.uitemplates.EditorAdaptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings( { "serial" })
public class ExecutionTab extends EditorAdaptor implements ActionListener
{
    // Scope passed to every ResMgr.getMessage call together with a numeric message id and English
    // text; id 27 is shared by all "Failed to update" messages, with the property name filling the
    // {0} slot.
    private static final transient Class<ExecutionTab> CLASS =
        ExecutionTab.class;

    // Wraps container so that the three stacked panels can be scrolled when the tab is shorter
    // than their combined height.
    private JScrollPane           scroll;
    private JPanel                container;
    // When selected, the executable is found through the CST_EXEPATH variable, and the path field,
    // its label and the Browse button are disabled together by enableCSTExePathSelectionWidgets.
    private JCheckBox             useCSTExeVar;
    // Holds the executable path shown to the user; it is written to propCSTExePath on focus loss
    // and after a Browse selection.
    private JTextField            txtCSTExe;
    private JLabel                lblLocateCSTExe;
    private JButton               btnLocateCSTExe;
    // Shows the timeout in seconds while the timeout property holds milliseconds; the conversion
    // happens in its focus listener and in update().
    private IntegerTextField      txtTimeout;
    private JCheckBox             showCST;
    // Built, wired and loaded from propUpdateGeometry like the other boxes, but kept disabled and
    // invisible, so the user never sees or changes it.
    private JCheckBox             updateGeometry;
    private JCheckBox             logStdOut;
    private JCheckBox             logStdErr;
    // Enabled only while at least one of logStdOut or logStdErr is selected; both box listeners
    // and update() recompute this.
    private IntegerTextField      numLinesToLog;

    // Each panel gets its title border first and is then filled by its own init method, which also
    // creates the matching fields and attaches their listeners; only after that are the panels
    // stacked in the container.
    public ExecutionTab()
    {
        JPanel environmentPanel = new JPanel();
        environmentPanel.setBorder( BorderFactory.createTitledBorder( ResMgr.getMessage( CLASS, 45, "Environment Options" ) ) );
        initEnvironmentOptionsPanel( environmentPanel );

        JPanel executionPanel = new JPanel();
        executionPanel.setBorder( BorderFactory.createTitledBorder( ResMgr.getMessage( CLASS, 46, "Execution Options" ) ) );
        initExecutionOptionPanel( executionPanel );

        JPanel logPanel = new JPanel();
        logPanel.setBorder( BorderFactory.createTitledBorder( ResMgr.getMessage( CLASS, 47, "Logging Options" ) ) );
        initLogOptionsPanel( logPanel );

        container = new JPanel();
        scroll = new JScrollPane( container );

        GroupLayout layout = new GroupLayout( container );
        container.setLayout( layout );
        layout.setAutoCreateContainerGaps( true );
        layout.setAutoCreateGaps( true );

        // Every panel may stretch to Short.MAX_VALUE horizontally, so all three fill the full
        // width of the container instead of keeping their preferred widths.
        layout.setHorizontalGroup( layout.createParallelGroup( Alignment.LEADING ).
                                       addComponent( environmentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).
                                       addComponent( executionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).
                                       addComponent( logPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )  );

        // A sequential vertical group places the panels top to bottom in the order environment,
        // execution, logging.
        layout.setVerticalGroup( layout.createSequentialGroup().
                                     addComponent( environmentPanel ).
                                     addComponent( executionPanel ).
                                     addComponent( logPanel ) );

        // The scroll pane takes the CENTER slot so it fills the whole tab whenever the tab is
        // resized.
        this.setLayout( new BorderLayout() );
        this.add( scroll, BorderLayout.CENTER );
    }


    // Only delegates to the base class; widgets are not filled here, that happens in update().
    @Override
    public void init( DtComponent component ) throws SDKException
    {
        super.init( component );
    }

    // Lays out the checkbox on its own row and, below it, the label, path field and Browse button
    // on one baseline row, then attaches the listeners that write the path options into
    // properties.
    private void initEnvironmentOptionsPanel( JPanel panel )
    {
        useCSTExeVar = new JCheckBox( ResMgr.getMessage( CLASS, 22, "Use {0} Variable", "CST_EXEPATH" ) );
        useCSTExeVar.setToolTipText( ResMgr.getMessage( CLASS, 23, 
                                                        "If this option is selected, 'CST DESIGN ENVIRONMENT.exe' will be located using " +
                                                        "the {0} environment variable, otherwise it will be located by the user " +
                                                        "selected path.", "CST_EXEPATH" ) );

        txtCSTExe = new JTextField( 25 );
        txtCSTExe.setToolTipText( ResMgr.getMessage( CLASS, 24, "This path will be saved in a property and will be used for run time launching of 'CST DESIGN ENVIRONMENT.exe'" ) );
        lblLocateCSTExe = new JLabel( ResMgr.getMessage( CLASS, 25, "Locate 'CST DESIGN ENVIRONMENT.exe':" ) );
        btnLocateCSTExe = new JButton( ResMgr.getMessage( CLASS, 26, "Browse..." ) );
        // Invisible spacer; the layout still reserves its space so the label is indented
        JCheckBox cb = new JCheckBox();
        cb.setVisible( false );

        GroupLayout layout = new GroupLayout( panel );
        panel.setLayout( layout );
        layout.setAutoCreateContainerGaps( true );
        layout.setAutoCreateGaps( true );
        // Applies to the whole panel, so any component added here later and made invisible would
        // still take up space.
        layout.setHonorsVisibility( false );

        // Three columns: the first holds the checkbox above the spacer-plus-label pair, the second
        // the text field, the third the button; the checkbox shares the first column, so a long
        // checkbox text widens it.
        layout.setHorizontalGroup( layout.createSequentialGroup().
                                       addGroup( layout.createParallelGroup( Alignment.LEADING ).
                                                     addComponent( useCSTExeVar ).
                                                     addGroup( layout.createSequentialGroup().
                                                                   addComponent( cb ).
                                                                   addComponent( lblLocateCSTExe ) ) ).
                                       addGroup( layout.createParallelGroup( Alignment.LEADING ).
                                                     addComponent( txtCSTExe, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE ) ).
                                       addGroup( layout.createParallelGroup( Alignment.LEADING ).
                                                     addComponent( btnLocateCSTExe ) ) );

        layout.setVerticalGroup( layout.createSequentialGroup().
                                     addComponent( useCSTExeVar ).
                                     addGroup( layout.createParallelGroup( Alignment.BASELINE ).
                                                   addComponent( cb ).
                                                   addComponent( lblLocateCSTExe ).
                                                   addComponent( txtCSTExe ).
                                                   addComponent( btnLocateCSTExe ) )
                               );

        // Selecting the box disables manual path entry and stores the new boolean in
        // propUseCSTExeVar; deselecting re-enables it. Failures are shown in a dialog and the
        // widgets keep their new state.
        useCSTExeVar.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        try
                        {
                            boolean b = useCSTExeVar.isSelected();
                            enableCSTExePathSelectionWidgets( !b );
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propUseCSTExeVar" );
                            prp.getValueObj().setValue( b );
                        }
                        catch( VariableException ex )
                        {
                            ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propUseCSTExeVar" ), null );
                        }
                        catch( DtModelException ex )
                        {
                            ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propUseCSTExeVar" ), null );
                        }
                    }
                }
        );
        // The path is committed when the field loses focus, not on each keystroke; the text is
        // stored as typed, including an empty string, and nothing is written while the field is
        // disabled.
        txtCSTExe.addFocusListener( new FocusAdapter()
                {
                    @Override
                    public void focusLost( FocusEvent e )
                    {
                        if( txtCSTExe.isEnabled() )
                        {
                            try
                            {
                                DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propCSTExePath" );
                                prp.getValueObj().setValue( txtCSTExe.getText() );
                            }
                            catch( VariableException ex )
                            {
                                ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propCSTExePath" ), null );
                            }
                            catch( DtModelException ex )
                            {
                                ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propCSTExePath" ), null );
                            }
                        }
                    }
                }
        );
        // One chooser is created per tab and reused on every click, so it keeps the last browsed
        // directory between uses; the exe filter is both added to the list and made the active
        // one.
        final JFileChooser cstExeChooser = new JFileChooser();
        cstExeChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        FileNameExtensionFilter f = new FileNameExtensionFilter( ResMgr.getMessage( CLASS, 28, "Executable Files" ), "exe" );
        cstExeChooser.addChoosableFileFilter( f );
        cstExeChooser.setFileFilter( f );
        btnLocateCSTExe.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        // The chooser starts in the parent folder of the current text when that
                        // folder exists; for example "D:\\tools\\run.exe" opens in "D:\\tools",
                        // while a bare "run.exe" has no parent and the chooser keeps its own
                        // current directory.
                        String txt = txtCSTExe.getText();
                        if( ( txt != null ) && ( txt.trim().length() != 0 ) )
                        {
                            File file = new File( txt.trim() );
                            file = file.getParentFile();
                            if( ( file != null ) && file.exists() )
                            {
                                cstExeChooser.setCurrentDirectory( file );
                            }
                        }
                        // The dialog has no parent component; cancelling or closing it leaves both
                        // the field and the property unchanged.
                        int returnVal = cstExeChooser.showOpenDialog( null );
                        if( returnVal == JFileChooser.APPROVE_OPTION )
                        {
                            // setText does not fire the focus listener, so the property is written
                            // here directly to stay in step with the field.
                            String path = cstExeChooser.getSelectedFile().getAbsolutePath();
                            txtCSTExe.setText( path );
                            try
                            {
                                DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propCSTExePath" );
                                prp.getValueObj().setValue( txtCSTExe.getText() );
                            }
                            catch( VariableException ex )
                            {
                                ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propCSTExePath" ), null );
                            }
                            catch( DtModelException ex )
                            {
                                ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propCSTExePath" ), null );
                            }
                        }
                    }
                } );
    }

    // Builds the timeout row and the two option checkboxes and attaches the listeners that store
    // them; unlike the environment listeners, these first check that clone exists and has the
    // property.
    private void initExecutionOptionPanel( JPanel panel )
    {
        txtTimeout = new IntegerTextField( 2, false );
        txtTimeout.setToolTipText( ResMgr.getMessage( CLASS, 48, "Time in seconds, this component is allowed to execute.\n" +
                                                                      "After this time the component will be interrupted and either \nretried or the workflow will be failed." ) );
        JLabel lblTimeout = new JLabel( ResMgr.getMessage( CLASS, 49, "Time Out:" ) );
        JLabel lblSeconds = new JLabel( ResMgr.getMessage( CLASS, 50, "seconds" ) );

        showCST = new JCheckBox( ResMgr.getMessage( CLASS, 51, "Show CST during execution" ) );
        showCST.setToolTipText( ResMgr.getMessage( CLASS, 52, "If this option is selected, CST application Window" +
                                                               " will be visible when the component launches CST software." +
                                                               " Otherwise, CST application window will remain iconified." ) );
        updateGeometry = new JCheckBox( ResMgr.getMessage( CLASS, 53, "Update geometry" ) );
        updateGeometry.setToolTipText( ResMgr.getMessage( CLASS, 54, "If this option is selected, geometry refresh will be executed at runtime." ) );
        // updateGeometry is both disabled and hidden, and this panel keeps the default visibility
        // handling, so it takes no space in the layout.
        updateGeometry.setEnabled( false );
        updateGeometry.setVisible( false );

        // Only the maximum width is capped at 150 pixels, keeping the preferred height, so the
        // field does not stretch across the row in the horizontal layout.
        Dimension d = txtTimeout.getPreferredSize();
        d.width = 150;
        txtTimeout.setMaximumSize( d );

        GroupLayout layout = new GroupLayout( panel );
        panel.setLayout( layout );
        layout.setAutoCreateContainerGaps( true );
        layout.setAutoCreateGaps( true );

        layout.setHorizontalGroup( layout.createParallelGroup( Alignment.LEADING ).
                                       addGroup( layout.createSequentialGroup().
                                                     addComponent( lblTimeout ).
                                                     addComponent( txtTimeout ).
                                                     addComponent( lblSeconds ) ).
                                       addComponent( showCST ).
                                       addComponent( updateGeometry ) );

        layout.setVerticalGroup( layout.createSequentialGroup().
                                     addGroup( layout.createParallelGroup( Alignment.BASELINE ).
                                                   addComponent( lblTimeout ).
                                                   addComponent( txtTimeout ).
                                                   addComponent( lblSeconds ) ).
                                     addComponent( showCST ).
                                     addComponent( updateGeometry )
                               );

        // On focus loss the seconds value is multiplied by 1000 into a Long, e.g. 45 becomes
        // 45000; when the field yields no value the property is left unchanged.
        txtTimeout.addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusLost( FocusEvent e )
                {
                    try
                    {
                        if( clone != null && clone.hasProperty( "timeout" ) )
                        {
                            // The property holds milliseconds, the field shows seconds
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "timeout" );
                            if( txtTimeout.getValue() != null )
                                prp.getValueObj().setValue( new Long( txtTimeout.getValue().longValue() * 1000 ) );
                        }
                    }
                    catch( Exception ex )
                    {
                        ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "timeout" ), null );
                    }
                }
            }
        );
        // Writes the checkbox state to propShowCST on every click; any exception is caught and
        // shown as a dialog.
        showCST.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    try
                    {
                        if( clone != null && clone.hasProperty( "propShowCST" ) )
                        {
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propShowCST" );
                            prp.getValueObj().setValue( showCST.isSelected() );
                        }
                    }
                    catch( Exception ex )
                    {
                        ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propShowCST" ), null );
                    }
                }
            }
        );
        // Same pattern as showCST for propUpdateGeometry; it only runs if the box is ever shown
        // and enabled.
        updateGeometry.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    try
                    {
                        if( clone != null && clone.hasProperty( "propUpdateGeometry" ) )
                        {
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propUpdateGeometry" );
                            prp.getValueObj().setValue( updateGeometry.isSelected() );
                        }
                    }
                    catch( Exception ex )
                    {
                        ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "propUpdateGeometry" ), null );
                    }
                }
            }
        );
    }

    // Builds the two stream checkboxes and the line-count row, and attaches listeners that store
    // them and keep the line-count field enabled only while a stream is logged.
    private void initLogOptionsPanel( JPanel panel )
    {
        logStdOut = new JCheckBox( ResMgr.getMessage( CLASS, 55, "Log Standard Output" ) );
        logStdOut.setToolTipText( ResMgr.getMessage( CLASS, 56, "If this option is selected, standard output stream will be logged." ) );

        numLinesToLog = new IntegerTextField( 2, false );
        numLinesToLog.setToolTipText( ResMgr.getMessage( CLASS, 57, "The maximum number of lines to be logged from each of the standard output and error streams." ) );

        logStdErr = new JCheckBox( ResMgr.getMessage( CLASS, 58, "Log Standard Error" ) );
        logStdErr.setToolTipText( ResMgr.getMessage( CLASS, 59, "If this option is selected, standard error stream will be logged." ) );

        // Caps the line-count field at 50 pixels wide so the "Log at most ... lines" row stays
        // compact.
        Dimension d = numLinesToLog.getPreferredSize();
        d.width = 50;
        numLinesToLog.setMaximumSize( d );

        JLabel lblLog = new JLabel( ResMgr.getMessage( CLASS, 60, "Log at most" ) );
        JLabel lblLines = new JLabel( ResMgr.getMessage( CLASS, 61, "lines" ) );

        GroupLayout layout = new GroupLayout( panel );
        panel.setLayout( layout );
        layout.setAutoCreateContainerGaps( true );
        layout.setAutoCreateGaps( true );

        layout.setHorizontalGroup( layout.createParallelGroup( Alignment.LEADING ).
                                       addComponent( logStdOut ).
                                       addComponent( logStdErr ).
                                       addGroup( layout.createSequentialGroup().
                                                     addComponent( lblLog ).
                                                     addComponent( numLinesToLog ).
                                                     addComponent( lblLines ) ) );

        layout.setVerticalGroup( layout.createSequentialGroup().
                                     addComponent( logStdOut ).
                                     addComponent( logStdErr ).
                                     addGroup( layout.createParallelGroup( Alignment.BASELINE ).
                                                   addComponent( lblLog ).
                                                   addComponent( numLinesToLog ).
                                                   addComponent( lblLines ) )
                               );

        // The property write and the enablement update are independent: numLinesToLog is
        // re-enabled or disabled after the try block even when storing logSTDOut failed.
        logStdOut.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        try
                        {
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "logSTDOut" );
                            prp.getValueObj().setValue( Boolean.valueOf( logStdOut.isSelected() ) );
                        }
                        catch( Exception ex )
                        {
                            ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "logSTDOut" ), null );
                        }
                        // For example, with logStdErr unchecked, unchecking logStdOut leaves both
                        // false and disables the line-count field; checking either one enables it
                        // again.
                        numLinesToLog.setEnabled( logStdOut.isSelected() || logStdErr.isSelected() );
                    }
                }
        );
        // Mirror of the logStdOut listener for logSTDErr, with the same enablement rule
        // afterwards.
        logStdErr.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        try
                        {
                            DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "logSTDErr" );
                            prp.getValueObj().setValue( Boolean.valueOf( logStdErr.isSelected() ) );
                        }
                        catch( Exception ex )
                        {
                            ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "logSTDErr" ), null );
                        }
                        numLinesToLog.setEnabled( logStdOut.isSelected() || logStdErr.isSelected() );
                    }
                }
        );
        // Stores the count as a Long on focus loss; the generic catch reports any exception from
        // reading the field or looking up numLinesToLog in one dialog.
        numLinesToLog.addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusLost( FocusEvent e )
                {
                    try
                    {
                        DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "numLinesToLog" );
                        prp.getValueObj().setValue( new Long( numLinesToLog.getValue().longValue() ) );
                    }
                    catch( Exception ex )
                    {
                        ExceptionHandler.showError( null, ex, ResMgr.getMessage( CLASS, 27, "Failed to update '{0}' property", "numLinesToLog" ), null );
                    }
                }
            }
        );
    }

    // The class-level ActionListener method does nothing; every widget has its own anonymous
    // listener instead.
    public void actionPerformed( ActionEvent e )
    {
    }

    // Title shown for this tab, message id 62.
    public String getTitle()
    {
        return ResMgr.getMessage( CLASS, 62, "Execution" );
    }

    // Reuses message id 46, the same text as the execution panel border.
    public String getTooltip()
    {
        return ResMgr.getMessage( CLASS, 46, "Execution Options" );
    }

    // Keeps the path field, its label and the Browse button in one enabled state; callers pass the
    // opposite of useCSTExeVar.
    private void enableCSTExePathSelectionWidgets( boolean b )
    {
        txtCSTExe.setEnabled( b );
        lblLocateCSTExe.setEnabled( b );
        btnLocateCSTExe.setEnabled( b );
    }

    // Returns a fixed constant, so every instance of this tab reports the same id.
    @Override
    public String getUniqueID()
    {
        return "~!@#$*_Execution_Tab_~!@#$*_";
    }

    // Loads every widget from clone. Widgets set here do not trigger the action or focus
    // listeners, so the first-run branch writes its seeded values back to the properties itself.
    // Any VariableException or DtModelException stops the load partway and is reported with this
    // tab as the dialog parent.
    public void update()
    {
        try
        {
            // This flag property is false until executable options have been stored once; the
            // first update() seeds them from preferences and then sets it true.
            ScalarVariable var = ( ScalarVariable ) clone.getProperty( "propIsCSTExeOptionsSpecified" );
            if( !var.getValueObj().getAsBoolean() )
            {
                // First time: seed the executable options from the component preferences
                metaModel = MetaModelManager.instance().lookupMetaModel( "com.elranex.component.CST", Version.LATEST );
                PreferenceSet prefs = metaModel.getPreferences();
                Preference pref1 = prefs.getPreference( "prefUseCSTExeVar" );
                Preference pref2 = prefs.getPreference( "prefCSTExePath" );
                // The checkbox is set first and the property is then copied from it, so widget and
                // propUseCSTExeVar end up holding the same preference value.
                useCSTExeVar.setSelected( pref1.getAsBoolean() );
                DtScalarVariable prp = ( DtScalarVariable ) clone.getProperty( "propUseCSTExeVar" );
                prp.getValueObj().setValue( useCSTExeVar.isSelected() );

                txtCSTExe.setText( pref2.getAsString() );
                prp = ( DtScalarVariable ) clone.getProperty( "propCSTExePath" );
                prp.getValueObj().setValue( txtCSTExe.getText() );
                // Setting the flag last means a failure in any earlier step leaves it false, so
                // the next update() tries the seeding again.
                var.getValueObj().setValue( true );
            }
            else
            {
                // Later runs read the stored values back into the two executable widgets instead
                // of the preferences.
                useCSTExeVar.setSelected( ( ( DtScalarVariable ) clone.getPropertyByTag( "propUseCSTExeVar" ) ).getValueObj().getAsBoolean() );
                txtCSTExe.setText( ( ( DtScalarVariable ) clone.getPropertyByTag( "propCSTExePath" ) ).getValueObj().getAsString() );
            }
            // Runs after either branch, so the path widgets are disabled whenever the variable
            // option is selected, however it was loaded.
            enableCSTExePathSelectionWidgets( !useCSTExeVar.isSelected() );

            // The stored milliseconds are read as an int and divided by 1000 with integer
            // division, e.g. 90500 shows as 90 seconds, dropping the remainder.
            long m = Long.valueOf( ( ( DtScalarVariable ) clone.getPropertyByTag( "timeout" ) )
                                         .getValueObj().getAsInt() ).longValue();
            txtTimeout.setText( String.valueOf( m / 1000 ) );
            showCST.setSelected( ( ( DtScalarVariable ) clone.getPropertyByTag( "propShowCST" ) ).getValueObj().getAsBoolean() );
            updateGeometry.setSelected( ( ( DtScalarVariable ) clone.getPropertyByTag( "propUpdateGeometry" ) ).getValueObj().getAsBoolean() );

            logStdOut.setSelected( ( ( DtScalarVariable ) clone.getPropertyByTag( "logSTDOut" ) ).getValueObj().getAsBoolean() );
            logStdErr.setSelected( ( ( DtScalarVariable ) clone.getPropertyByTag( "logSTDErr" ) ).getValueObj().getAsBoolean() );
            numLinesToLog.setText( ( ( DtScalarVariable ) clone.getPropertyByTag( "numLinesToLog" ) )
                                         .getValueObj().getAsString() );
            // Same enablement rule as the checkbox listeners, applied after both boxes are loaded.
            numLinesToLog.setEnabled( ( logStdOut.isSelected() || logStdErr.isSelected() ) );
        }
        catch( VariableException e )
        {
            // Uses this tab as the dialog parent, whereas the widget listeners pass null.
            ExceptionHandler.showError( this, e, ResMgr.getMessage( CLASS, 63, "Failed to update 'Execution Options'" ), null );
        }
        catch( DtModelException e )
        {
            ExceptionHandler.showError( this, e, ResMgr.getMessage( CLASS, 63, "Failed to update 'Execution Options'" ), null );
        }
    }
}
