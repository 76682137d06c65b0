// Stand-in for the host's general utilities.
package com.elranex.common;

public class Util {
    /** True when the text reads as a number. */
    public static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A command line that could not be run (it did not start, or its time ran out). */
    public static class SysCommandFailedException extends RuntimeException {
        public SysCommandFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The host's job launcher, which callers put in front of a command line. Here it is {@code env},
     * which runs the rest of the command line as it stands.
     */
    public static String findMakejob() {
        return "env";
    }

    /**
     * Runs the command line in the folder (null: the current one) and waits for it: input (may be null)
     * goes to its standard input, its standard output and error are appended to out and err (either
     * may be null), env (null: this process's) is its environment as NAME=value entries. A positive
     * timeout in milliseconds kills it when it runs longer. Returns its exit code.
     */
    public static int runSystemCommand(String[] cmd, String input, StringBuffer out, StringBuffer err,
            String[] env, java.io.File dir, long timeout) {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        if (env != null) {
            pb.environment().clear();
            for (String e : env) {
                int eq = e.indexOf('=');
                pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        try {
            Process p = pb.start();
            Thread o = drain(p.getInputStream(), out);
            Thread e = drain(p.getErrorStream(), err);
            try (java.io.OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes());
                }
            }
            if (timeout > 0 && !p.waitFor(timeout, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new SysCommandFailedException("Timed out after " + timeout + " ms: " + String.join(" ", cmd), null);
            }
            int code = p.waitFor();
            o.join();
            e.join();
            return code;
        } catch (java.io.IOException | InterruptedException ex) {
            throw new SysCommandFailedException("Cannot run " + String.join(" ", cmd), ex);
        }
    }

    private static Thread drain(java.io.InputStream in, StringBuffer sb) {
        Thread t = new Thread(() -> {
            try {
                String s = new String(in.readAllBytes());
                if (sb != null) {
                    sb.append(s);
                }
            } catch (java.io.IOException ignored) {
                // the process went away
            }
        });
        t.start();
        return t;
    }
}
