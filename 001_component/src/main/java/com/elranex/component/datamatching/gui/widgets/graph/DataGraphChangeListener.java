package com.elranex.component.datamatching.gui.widgets.graph;

/**
 * Interface to get notified about a change in data graph
 **/
public interface DataGraphChangeListener
{
  /**
   * Method called when the graph bounds have been changed.
   * 
   * @param min new minimal value
   * @param max new maximal value
   **/
  void boundsChanged(double min, double max);
}

/*
 * Local Variables: tab-width: 2 c-basic-indent: 2 End:
 */
