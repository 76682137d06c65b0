package com.elranex.component.datamatching.gui.widgets.source;

import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.JLabel;

/**
 * Interval source widget implementation.
 * 
 */
public class IntervalSourceWidget extends AbstractSourceWidget implements
    Widget
{
  private static final transient Class<IntervalSourceWidget> CLASS = IntervalSourceWidget.class;


  /**
   * Default constructor Initializes source component.
   * 
   * @param intervalDataSource data source
   **/
  public IntervalSourceWidget(final IntervalDataSource intervalDataSource)
  {
    super(intervalDataSource);
    init();
  }


  /**
   * Get the tile to use
   * 
   * @return Source title
   */
  public String getDisplayName()
  {
    return ResMgr.getMessage(IntervalSourceWidget.CLASS, 19833, "Interval");
  }


  /**
   * Return data source
   * 
   * @return data source
   **/
  @Override
  protected IntervalDataSource getDataSource()
  {
    return (IntervalDataSource) super.getDataSource();
  }


  // ------------------------------------------------------------------------
  // private methods
  // ------------------------------------------------------------------------
  private void init()
  {
    // Start and step are read once at construction. The inherited modelChange does nothing, so
    // this label is not refreshed afterwards.
    final double start = getDataSource().getStart();
    final double step = getDataSource().getStep();

    // Double.toString sets the format. For example, start 0.0 and step 0.5 give "Start at 0.0 and
    // step by 0.5".
    final JLabel sourceLabel = new JLabel(ResMgr.getMessage(
        IntervalSourceWidget.CLASS, 80009, "Start at {0} and step by {1}",
        new Object[]
        { Double.toString(start), Double.toString(step) }));
    // The panel keeps its default layout and holds this single label.
    mainPanel.add(sourceLabel);
  }
}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
