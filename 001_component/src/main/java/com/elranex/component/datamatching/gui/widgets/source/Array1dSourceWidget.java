/*
 * Shows one row for a one-dimensional array data source: a bold "Parameter:" title, the array
 * variable's mode icon, an array type icon and the variable's name. The constructor hands the
 * source to AbstractSourceWidget, then init builds the row once, reading the source back through
 * the narrowed getDataSource. modelChange is inherited and does nothing, so the row stays as
 * built.
 */
package com.elranex.component.datamatching.gui.widgets.source;

import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Array1d widget implementation
 * 
 */
public class Array1dSourceWidget extends AbstractSourceWidget implements Widget
{
  private static final transient Class<Array1dSourceWidget> CLASS = Array1dSourceWidget.class;


  /**
   * Default constructor Initializes source component. Parameter icon, mode and
   * name will be displayed Field do not maintain their data type so type will
   * be "ArrayReal".
   * 
   * @param dataSource data source
   **/
  public Array1dSourceWidget(final Array1dDataSource dataSource)
  {
    // Must come before init, because init reads the data source that the base constructor stores.
    super(dataSource);
    init();
  }


  /**
   * Get the tile to use
   * 
   * @return Source title
   */
  public String getDisplayName()
  {
    return ResMgr.getMessage(Array1dSourceWidget.CLASS, 92874,
        "Array Parameter");
  }


  /**
   * Return data source
   * 
   * @return data source
   **/
  @Override
  protected Array1dDataSource getDataSource()
  {
    // The cast always succeeds: the only constructor takes an Array1dDataSource, and the base
    // class keeps it in a final field.
    return (Array1dDataSource) super.getDataSource();
  }


  // ------------------------------------------------------------------------
  // private methods
  // ------------------------------------------------------------------------
  private void init()
  {
    final ArrayVariable parameter = getDataSource().getParameter();
    // Fixed type name. It is not the File type, so buildTypeLabel gives the array icon and the
    // "Array Parameter" tooltip.
    final String type = "com.elranex.datatype.Real";

    final JLabel titleLabel = new JLabel(ResMgr.getMessage(
        Array1dSourceWidget.CLASS, 63671, "<html><b>Parameter: </b></html>"),
        SwingConstants.TRAILING);
    final JLabel modeLabel = buildModeLabel(parameter);
    final JLabel typeLabel = buildTypeLabel(type);
    final JLabel fNameLabel = new JLabel();
    final String varName = parameter.getName();
    final String alias = parameter.getDisplayName();
    // The label text follows the global display-name setting. The tooltip always shows the
    // variable name, so the real name can still be seen when an alias is shown.
    if (VariableUtil.showDisplayNames())
      fNameLabel.setText(alias);
    else
      fNameLabel.setText(varName);
    fNameLabel.setToolTipText(varName);

    mainPanel.setLayout(new GridBagLayout());

    mainPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
    mainPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
    mainPanel.add(typeLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
    // The labels fill columns 0 to 3 of row 0, each 10 pixels from its left neighbour. Only this
    // name label has weightx 1.0, so it alone takes any extra width.
    mainPanel.add(fNameLabel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
  }
}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
