package com.elranex.component.isight.util;

import com.elranex.common.isight.MinimumIsightVersion;

/**
 * This is the minimum version of iSIGHT needed to run this component.
 */
public class MinIsightVersion extends MinimumIsightVersion
{
  private static final int MIN_MAJOR = 9;
  private static final int MIN_MINOR = 0;
  private static final int MIN_PATCH = 5;
  /**
   * Built from the same constants passed to super, so this text always matches the enforced
   * minimum, "9.0.5".
   */
  public static final String MIN_ISIGHT_VERSION = MIN_MAJOR + "." + MIN_MINOR + "." + MIN_PATCH;

  public MinIsightVersion()
  {
    super(MIN_MAJOR, MIN_MINOR, MIN_PATCH);
  }
}
