// Stand-in for the iSIGHT client's model of the program it started: what the program wrote to standard output and error.
package com.elranex.isight.publisher;

public class IsightModel {
    private final StringBuffer stdOut = new StringBuffer();
    private final StringBuffer stdErr = new StringBuffer();

    public String getStdOut() {
        return stdOut.toString();
    }

    public String getStdErr() {
        return stdErr.toString();
    }

    public void appendStdOut(String text) {
        stdOut.append(text);
    }

    public void appendStdErr(String text) {
        stdErr.append(text);
    }
}
