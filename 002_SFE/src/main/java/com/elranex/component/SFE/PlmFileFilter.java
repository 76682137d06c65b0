/*
 * Accepts only files whose names end in .plm in any letter case, by lowercasing the name first.
 */
package com.elranex.component.SFE;

import java.io.File;
import java.io.FileFilter;

public class PlmFileFilter implements FileFilter
{
  public boolean accept(File file)
  {
    boolean match = false;
    String name = file.getName().toLowerCase();
    
    if (name.endsWith(".plm"))
    {
      match = true;
    }
    
    return match;
  }
}
