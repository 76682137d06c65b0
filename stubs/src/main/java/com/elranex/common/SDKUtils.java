// Stand-in for the host's SDK helpers used for design-study reruns.
package com.elranex.common;

import com.elranex.sdk.vars.Variable;

import java.security.MessageDigest;
import java.util.List;

public class SDKUtils {
    /** Whether token reduction is always computed; the stand-in's design drivers never ask for it. */
    public static boolean shouldForceR847() {
        return false;
    }

    /** A hash of the variables' names and values (SHA-1, hex), as stored with a run's context. */
    public static String getValuesHash(List<? extends Variable> vars, boolean inputsOnly, boolean includeFiles) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Variable v : vars) {
                if (inputsOnly && v.getMode() != 1 && v.getMode() != 3) {
                    continue;
                }
                if (!includeFiles && "com.elranex.datatype.File".equals(v.getType())) {
                    continue;
                }
                String value = v instanceof com.elranex.sdk.vars.ScalarVariable
                        ? ((com.elranex.sdk.vars.ScalarVariable) v).getValueObj().getAsString() : String.valueOf(v);
                md.update((v.getName() + "=" + value + "\n").getBytes("UTF-8"));
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
