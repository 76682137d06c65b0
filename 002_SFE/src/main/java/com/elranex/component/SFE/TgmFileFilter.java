/*
 * Accepts only files whose names end in .tgm in any letter case, by lowercasing the name first.
 */
package com.elranex.component.SFE;

import java.io.File;
import java.io.FileFilter;

public class TgmFileFilter implements FileFilter
{
  public boolean accept(File file)
  {
    boolean match = false;
    String name = file.getName().toLowerCase();
    
    if (name.endsWith(".tgm"))
    {
      match = true;
    }
    
    return match;
  }
}
