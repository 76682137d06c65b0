/*
 * Shows one row for an array slice data source: a bold "Slice:" title, the mode icon of the
 * variable being sliced, an array type icon and that variable's name. The constructor passes the
 * source to AbstractSourceWidget, then init lays out the row once. Nothing updates it later, since
 * modelChange is inherited and does nothing.
 */
package com.elranex.component.datamatching.gui.widgets.source;

import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Slice source widget implementation.
 * 
 */
public class ArraySliceSourceWidget extends AbstractSourceWidget implements
    Widget
{
  private static final transient Class<ArraySliceSourceWidget> CLASS = ArraySliceSourceWidget.class;


  /**
   * Default constructor Initializes source component. The mode, type and name
   * of the sliced variable will be displayed; type will be "ArrayReal".
   * 
   * @param sliceDataSource data source
   **/
  public ArraySliceSourceWidget(final ArraySliceDataSource sliceDataSource)
  {
    // Has to precede init, which reads the source stored by the base constructor.
    super(sliceDataSource);
    init();
  }


  /**
   * Get the tile to use
   * 
   * @return Source title
   */
  public String getDisplayName()
  {
    return ResMgr.getMessage(ArraySliceSourceWidget.CLASS, 35984,
        "Array Slice");
  }


  /**
   * Return data source
   * 
   * @return data source
   **/
  @Override
  protected ArraySliceDataSource getDataSource()
  {
    // The cast always holds, because the only constructor accepts an ArraySliceDataSource and the
    // base field is final.
    return (ArraySliceDataSource) super.getDataSource();
  }


  // ------------------------------------------------------------------------
  // private methods
  // ------------------------------------------------------------------------
  private void init()
  {
    // Mode and name come from the variable behind the slice, not from the slice itself.
    final Variable parameter = getDataSource().getSlice().getVariable();
    // Not the File type name, so buildTypeLabel picks the array icon and the "Array Parameter"
    // tooltip.
    final String type = "com.elranex.datatype.Real";

    final JLabel titleLabel = new JLabel(ResMgr.getMessage(
        ArraySliceSourceWidget.CLASS, 73775,
        "<html><b>Slice: </b></html>"), SwingConstants.TRAILING);
    final JLabel modeLabel = buildModeLabel(parameter);
    final JLabel typeLabel = buildTypeLabel(type);
    final JLabel fNameLabel = new JLabel();
    final String varName = parameter.getName();
    final String alias = parameter.getDisplayName();
    // Shows the alias or the name depending on the global setting. The tooltip keeps the plain
    // name in either case.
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
    // Four columns in row 0 with 10-pixel left insets. The name label alone has weightx 1.0 and
    // absorbs spare width.
    mainPanel.add(fNameLabel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
  }
}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
