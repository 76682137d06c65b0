package com.elranex.component.datamatching.gui.widgets.source;

import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Abstract implementation for the source widget
 *
 */
public abstract class AbstractSourceWidget implements Widget
{
  /**
   * This class is the lookup key for every icon and message in this file, so resource paths and
   * message ids resolve relative to it.
   */
  private static final transient Class<AbstractSourceWidget> CLASS = AbstractSourceWidget.class;

  private final DataSource dataSource;

  /**
   * Subclasses fill this panel in their own init. getWidget hands out this same instance, so
   * whatever they add is what the source table shows.
   */
  protected final JPanel mainPanel = new JPanel();

  /**
   * The icons are loaded once, when the class initializes, and every widget instance shares them.
   */
  protected static final Icon ICON_ARR = ResMgr.getIcon(CLASS,
      "resources/array.gif");

  protected static final Icon ICON_FILE = ResMgr.getIcon(CLASS,
      "resources/file.gif");

  protected static final Icon ICON_INOUT = ResMgr.getIcon(CLASS,
      "resources/modeInOut.gif");

  protected static final Icon ICON_IN = ResMgr.getIcon(CLASS,
      "resources/modeIn.gif");

  protected static final Icon ICON_OUT = ResMgr.getIcon(CLASS,
      "resources/modeOut.gif");

  protected static final Icon ICON_LOCAL = ResMgr.getIcon(CLASS,
      "resources/modeLocal.gif");

  protected static final Icon ICON_UNKNOWN = ResMgr.getIcon(CLASS,
      "resources/unknown.gif");


  /**
   * Default constructor. Initializes source component.
   * 
   * @param aDataSource Data source to display
   **/
  public AbstractSourceWidget(final DataSource aDataSource)
  {
    super();
    dataSource = aDataSource;
  }


  /**
   * Get the gui component you want to display in the source table for this line
   * 
   * @return component
   */
  public JComponent getWidget()
  {
    return mainPanel;
  }


  /**
   * Invoked when the model changes so that this widget can be updated
   * accordingly.
   * 
   * @param evt Data model event
   */
  public void modelChange(final DataModelEvent evt)
  {
    // nothing to change
  }


  /**
   * Get the data source associated with this widget
   * 
   * @return data source
   **/
  protected DataSource getDataSource()
  {
    return dataSource;
  }


  /**
   * Get the Source type icon
   * 
   * @param type type to display
   * @return typeLabel Description of the Return Value
   */
  protected JLabel buildTypeLabel(final String type)
  {
    final JLabel typeLabel = new JLabel();
    // Only the exact File type name gets the file icon. Any other string, null included, falls
    // through to the array icon.
    if ("com.elranex.datatype.File".equals(type))
    {
      typeLabel.setIcon(ICON_FILE);
      typeLabel.setToolTipText(ResMgr.getMessage(AbstractSourceWidget.CLASS,
          57523, "File Parameter"));
    }
    else
    {
      typeLabel.setIcon(ICON_ARR);
      typeLabel.setToolTipText(ResMgr.getMessage(AbstractSourceWidget.CLASS,
          92874, "Array Parameter"));
    }
    return typeLabel;
  }


  /**
   * Get the Mode icon for source
   * 
   * @param variable variable to display
   * @return typeLabel Description of the Return Value
   */
  protected JLabel buildModeLabel(final Variable variable)
  {
    final JLabel modeLabel = new JLabel();
    try
    {
      // 1 = input, 2 = output, 3 = in/out, 4 = local
      switch (variable.getMode())
      {
      case 1:
        modeLabel.setIcon(ICON_IN);
        modeLabel.setToolTipText(ResMgr.getMessage(
            AbstractSourceWidget.CLASS, 25397, "Input"));
        break;
      case 2:
        modeLabel.setIcon(ICON_OUT);
        modeLabel.setToolTipText(ResMgr.getMessage(
            AbstractSourceWidget.CLASS, 13915, "Output"));
        break;
      case 3:
        modeLabel.setIcon(ICON_INOUT);
        modeLabel.setToolTipText(ResMgr.getMessage(
            AbstractSourceWidget.CLASS, 15082, "In/Out"));
        break;
      case 4:
        modeLabel.setIcon(ICON_LOCAL);
        modeLabel.setToolTipText(ResMgr.getMessage(
            AbstractSourceWidget.CLASS, 51643, "Local"));
        break;
      // A mode outside 1 to 4 shows the unknown icon instead of failing.
      default:
        modeLabel.setIcon(ICON_UNKNOWN);
        modeLabel.setToolTipText(ResMgr.getMessage(
            AbstractSourceWidget.CLASS, 49996, "Unknown"));
      }
    }
    catch (final VariableException e)
    {
      // A mode that cannot be read is logged at level 3. The label is still returned with the
      // unknown icon, so building the widget carries on.
      SysLog.log(3, e,
          ResMgr
              .getMessage(
                  AbstractSourceWidget.CLASS,
                  27701,
                  "Unable to determine the mode of the parameter behind the data source"));
      modeLabel.setIcon(ICON_UNKNOWN);
      modeLabel.setToolTipText(ResMgr.getMessage(
          AbstractSourceWidget.CLASS, 49996, "Unknown"));
    }
    return modeLabel;
  }

}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
