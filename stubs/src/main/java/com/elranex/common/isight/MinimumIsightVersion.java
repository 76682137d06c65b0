// Stand-in for the host's check of the installed iSIGHT version: asks the program (LoadSource) for it with -version.
package com.elranex.common.isight;

import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.isight.common.LoadSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinimumIsightVersion {
    private static boolean badPerl;
    private static String badPerlText = "";
    private final int[] minimum;

    public MinimumIsightVersion(int major, int minor, int patch) {
        minimum = new int[] {major, minor, patch};
    }

    /** True when the program names a version x.y.z at least the minimum. */
    public boolean correctIsightVersion() {
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        int code;
        try {
            code = Util.runSystemCommand(new String[] {LoadSource.getSource(), "-version"}, null, out, err, null, null,
                    60000L);
        } catch (Util.SysCommandFailedException e) {
            badPerl = false;
            return false;
        }
        // 126 and 127: the interpreter of the program's scripts could not be run
        badPerl = code == 126 || code == 127;
        badPerlText = err.toString().trim();
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(out);
        if (code != 0 || !m.find()) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            int v = Integer.parseInt(m.group(i + 1));
            if (v != minimum[i]) {
                return v > minimum[i];
            }
        }
        return true;
    }

    /** Whether the last check failed because the program's script interpreter could not be run. */
    public static boolean isBadPerl() {
        return badPerl;
    }

    public static IString getBadPerlStr() {
        return new IString(MinimumIsightVersion.class, -1,
                "The script interpreter that iSIGHT needs could not be run: {0}", badPerlText);
    }
}
