package com.elranex.component.task;

import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;

/**
 * Editor panel for the Task fast path execution option.
 */
public class TaskEditor extends AbstractDesktopEditor
{
    private static final transient Class<TaskEditor> CLASS = TaskEditor.class;
    /**
     * Field initializers run before the constructor body, so the box exists when initialize() adds
     * it.
     */
    private JCheckBox fastPathCheckBox =
            new JCheckBox( ResMgr.getMessage( CLASS, 77181,
                    "Fast Path execution (Do not dispatch to a Station)" ) );

    /**
     * Constructor.
     */
    public TaskEditor()
    {
        initialize();
    }

    /**
     * Create the UI.
     */
    private void initialize()
    {
        // Cell (0,0) with x-weight 1.0 takes spare width, while WEST anchoring and NONE fill keep
        // the box at its natural size on the left, 5 pixels in.
        add( fastPathCheckBox,
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
    }

    /**
     * Update the UI controls from the data model.
     *
     * @throws SDKException if the data model from the DtComponent cannot be read
     */
    @Override
    public void open() throws SDKException
    {
        try {
            ScalarVariable fastPathControlProperty =
                    ( ScalarVariable ) component.getPropertyByTag( "fastpath" );
            // A missing or non-scalar "fastpath" property fails here and reaches the caller as an
            // SDKException.
            fastPathCheckBox.setSelected( fastPathControlProperty.getValueObj().getAsBoolean() );
        } catch( Throwable t ) {
            throw new SDKException( t, new IString( CLASS, 63149,
                    "Failed to update Task component editor UI" ) );
        }
    }

    /**
     * Update the data model from the UI.  A Reference component is replaced by its reference root.
     *
     * @param isApplying not used by this editor
     * @throws SDKException if the data model from the DtComponent cannot be changed
     */
    public void apply( final boolean isApplying ) throws SDKException
    {
        try {
            // A Reference component is swapped for its reference root, so the flag is written on
            // the root. The field itself is reassigned, so later calls on this editor also act on
            // the root.
            if( component.getMetaModel().getName().equals( "com.elranex.component.Reference" ) ) {
                component = component.getReferenceRoot();
            }
            ScalarVariable fastPathControlProperty =
                    ( ScalarVariable ) component.getPropertyByTag( "fastpath" );
            // Stores exactly the checkbox state; isApplying does not affect what is written.
            fastPathControlProperty.getValueObj().setValue( fastPathCheckBox.isSelected() );
        } catch( Throwable t ) {
            throw new SDKException( t, new IString( CLASS, 63149,
                    "Failed to update Task component editor UI" ) );
        }
    }
}
