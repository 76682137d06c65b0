// Stand-in for the host's general utilities.
package com.elranex.common;

public class Util {
    /** True when the text reads as a number; a null is not one. */
    public static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** True when the text reads as a whole number. */
    public static boolean isInteger(String s) {
        try {
            Long.parseLong(s.trim());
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
        return runSystemCommand(cmd, input, out, err, env, dir, timeout, null, null);
    }

    /** A command line whose wait was interrupted; the command is killed. */
    public static class SysCommandInterruptedException extends SysCommandFailedException {
        public SysCommandInterruptedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /** Changes the file's mode as chmod does (e.g. "+x"). */
    public static void unixChmod(java.io.File file, String mode) {
        runSystemCommand(new String[] {"chmod", mode, file.getPath()}, null, null, null, null, null, 0L);
    }

    /** Changes the mode of every file in the folder and below it, as chmod -R does; nothing on Windows. */
    public static void unixChmodAll(java.io.File dir, String mode) {
        if (!isWindowsPlatform()) {
            runSystemCommand(new String[] {"chmod", "-R", mode, dir.getPath()}, null, null, null, null, null, 0L);
        }
    }

    /**
     * As the seven-argument form, with the content of stdinFile (may be null) as standard input
     * when input is null, and the environment variables named in unsetEnv (may be null) removed.
     */
    public static int runSystemCommand(String[] cmd, String input, StringBuffer out, StringBuffer err,
            String[] env, java.io.File dir, long timeout, java.io.File stdinFile, String[] unsetEnv) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream e = new java.io.ByteArrayOutputStream();
        int code = runSystemCommandStreams(cmd, input, o, e, env, dir, timeout, stdinFile, unsetEnv);
        if (out != null) {
            out.append(o.toString());
        }
        if (err != null) {
            err.append(e.toString());
        }
        return code;
    }

    /**
     * Runs the command line in dir (null: the current folder) with input as standard input (or
     * stdinFile's content), writing its output into outFile and errFile when named; a positive
     * timeout in seconds kills it when it runs longer.
     */
    public static int runSystemCommand(String[] cmd, java.io.File dir, String input, String outFile, String errFile,
            String encoding, int timeoutSeconds, java.io.File stdinFile, String[] unsetEnv) {
        try (java.io.OutputStream o = outFile == null ? java.io.OutputStream.nullOutputStream()
                : new java.io.FileOutputStream(outFile);
                java.io.OutputStream e = errFile == null ? java.io.OutputStream.nullOutputStream()
                        : new java.io.FileOutputStream(errFile)) {
            return runSystemCommandStreams(cmd, input, o, e, null, dir, timeoutSeconds > 0 ? timeoutSeconds * 1000L : 0L,
                    stdinFile, unsetEnv);
        } catch (java.io.IOException ex) {
            throw new SysCommandFailedException("Cannot write the output of " + String.join(" ", cmd), ex);
        }
    }

    /**
     * Runs the command line as runSystemCommand does, its standard output and error copied into out
     * and err (either may be null) as they come. An interrupt of the waiting thread kills the
     * command and throws SysCommandInterruptedException.
     */
    public static int runSystemCommandStreams(String[] cmd, String input, java.io.OutputStream out,
            java.io.OutputStream err, String[] env, java.io.File dir, long timeout, java.io.File stdinFile,
            String[] unsetEnv) {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        if (env != null) {
            pb.environment().clear();
            for (String e : env) {
                int eq = e.indexOf('=');
                pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        if (unsetEnv != null) {
            for (String name : unsetEnv) {
                pb.environment().remove(name);
            }
        }
        if (input == null && stdinFile != null) {
            pb.redirectInput(stdinFile);
        }
        Process p;
        try {
            p = pb.start();
        } catch (java.io.IOException ex) {
            throw new SysCommandFailedException("Cannot run " + String.join(" ", cmd), ex);
        }
        Thread o = pump(p.getInputStream(), out);
        Thread e = pump(p.getErrorStream(), err);
        try {
            if (input != null || stdinFile == null) {
                try (java.io.OutputStream in = p.getOutputStream()) {
                    if (input != null) {
                        in.write(input.getBytes());
                    }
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
        } catch (InterruptedException ex) {
            p.destroyForcibly();
            throw new SysCommandInterruptedException("Interrupted: " + String.join(" ", cmd), ex);
        } catch (java.io.IOException ex) {
            throw new SysCommandFailedException("Cannot run " + String.join(" ", cmd), ex);
        }
    }

    private static Thread pump(java.io.InputStream in, java.io.OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                    if (out != null) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                }
            } catch (java.io.IOException ignored) {
                // the process went away
            }
        });
        t.start();
        return t;
    }
}
