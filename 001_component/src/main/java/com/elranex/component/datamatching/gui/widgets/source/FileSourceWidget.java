/*
 * Shows one row for a source that parses a file into an array: a bold "Parsing:" title, the file
 * variable's mode icon, the file type icon and the file variable's name, with a tooltip naming
 * both the file and the array. While building the row, init also adds the target array to the
 * static fList (skipping one already present) and stores its size in the static arrayLength. Both
 * statics are shared by every instance. So getList returns the arrays of all widgets built so far,
 * and getArrayLength returns the size from the most recent successful read.
 */
package com.elranex.component.datamatching.gui.widgets.source;

import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * File source widget implementation
 * 
 */
public class FileSourceWidget extends AbstractSourceWidget implements Widget
{
  private static final transient Class<FileSourceWidget> CLASS = FileSourceWidget.class;

  //to store array thats associated with component
  public static ArrayList<Variable> fList = new ArrayList<Variable>();

  /**
   * Overwritten on each construction. If getSize throws, it keeps its previous value, which is 0
   * before any success.
   */
  static int arrayLength;

  private DataMatchingModel model;


  /**
   * Default constructor Initializes source component. Parameter icon, mode and
   * name will be displayed; type will be "File".
   * 
   * @param dataSource data source
   * @param model data matching model
   **/
  public FileSourceWidget(final FileDataSource dataSource,
      final DataMatchingModel model)
  {
    super(dataSource);
    this.model = model;
    init();
  }


  /**
   * Get the tile to use
   * 
   * @return Source title
   */
  public String getDisplayName()
  {
    return ResMgr.getMessage(FileSourceWidget.CLASS, 11413, "File");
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
   * Return data source
   * 
   * @return data source
   **/
  @Override
  protected FileDataSource getDataSource()
  {
    return (FileDataSource) super.getDataSource();
  }


  // ------------------------------------------------------------------------
  // private methods
  // ------------------------------------------------------------------------
  private void init()
  {
    final ScalarVariable parameter = getDataSource().getFileVariable();

    final ArrayVariable array = getDataSource().getArrayVariable();

    // get the size of the variable.
    try
    {
      // A failure here is only logged, and the row is still built.
      arrayLength = array.getSize();
    }
    catch (final VariableException e)
    {

      SysLog.log(3, e,
          ResMgr
              .getMessage(FileSourceWidget.CLASS, 5779,
                  " Unable to get get size of the variable {0}", array
                      .getName()));

    }

    // contains compares by equals, so an array reached from several widgets is listed once.
    if (!fList.contains(array))
    {

      fList.add(array);

    }

    // The File type name makes buildTypeLabel choose the file icon and the "File Parameter"
    // tooltip.
    final String type = "com.elranex.datatype.File";

    final JLabel titleLabel = new JLabel(ResMgr.getMessage(
        FileSourceWidget.CLASS, 75122, "<html><b>Parsing: </b></html>"),
        SwingConstants.TRAILING);
    // The mode is taken from the file variable, not from the array it parses into.
    final JLabel modeLabel = buildModeLabel(parameter);
    final JLabel typeLabel = buildTypeLabel(type);
    final JLabel fNameLabel = new JLabel();
    final String varName = array.getName();
    final String file = parameter.getName();
    final String alias = parameter.getDisplayName();
    if (VariableUtil.showDisplayNames())
      fNameLabel.setText(alias);
    else
      fNameLabel.setText(file);
    // With the default text, a file variable named inFile and an array named vals give "Parsing
    // from inFile into vals".
    fNameLabel
        .setToolTipText(ResMgr.getMessage(FileSourceWidget.CLASS, 82708,
            "Parsing from {0} into {1}", new Object[]
            { file, varName }));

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
    mainPanel.add(fNameLabel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            10, 0, 0), 0, 0));
  }


  /**
   * Returns the shared list itself, not a copy, so any change a caller makes is seen by every
   * later caller.
   */
  public static ArrayList<Variable> getList()
  {
    return fList;
  }


  /**
   * Returns the size from the last init that read it successfully, whichever widget that was.
   */
  public static int getArrayLength()
  {
    return arrayLength;
  }

}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
