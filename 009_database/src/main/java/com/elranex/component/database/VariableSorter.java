/*
 * Sorts a list in place by variable name, ignoring case. For example, names "b", "A", "c" come out
 * as "A", "b", "c".
 */
package com.elranex.component.database;

import com.elranex.sdk.vars.Variable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class VariableSorter
{

    public static void sort( List varList )
    {
        Collections.sort( varList, new Comparator()
                          {
                              public int compare( Object obj1,
                                                            Object obj2 )
                              {
                                  if ( (obj1 instanceof Variable) && (obj2 instanceof Variable) )
                                  {
                                      Variable var1 = (Variable)obj1;

                                      Variable var2 = (Variable)obj2;

                                      String varname1 = var1.getName();

                                      String varname2 = var2.getName();

                                      // Both names are lowercased before comparing. Any pair where
                                      // either object is not a Variable is counted as equal.
                                      return varname1.toLowerCase().compareTo( varname2.toLowerCase() );
                                  } else
                                      return 0;
                              }
                          } );
    }

}
