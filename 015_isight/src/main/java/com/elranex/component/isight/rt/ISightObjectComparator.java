/*
 * Orders IsightDetails objects by last-accessed time, most recent first. A pair where either
 * object is not an IsightDetails compares as equal.
 */
package com.elranex.component.isight.rt;

import java.util.Comparator;

public class ISightObjectComparator implements Comparator 
{
  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object arg0, Object arg1) 
  {
    if ((arg0 instanceof IsightDetails) && (arg1 instanceof IsightDetails))
    {
      long getLastAccessedTime1 = ((IsightDetails)arg0).getLastAccessedTime();
      long getLastAccessedTime2 = ((IsightDetails)arg1).getLastAccessedTime();
      
      // The arguments are swapped so later times sort first. For example, times 500 and 300 give a
      // negative result, which places 500 ahead.
      return Long.compare(getLastAccessedTime2, getLastAccessedTime1);
    }
    
    return 0;
  }
}
