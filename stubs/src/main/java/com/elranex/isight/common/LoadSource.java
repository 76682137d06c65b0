// Stand-in for the iSIGHT client's locator of the iSIGHT installation: the command of the program it starts.
package com.elranex.isight.common;

import java.io.File;

public class LoadSource {
    /**
     * The iSIGHT program: the system property isight.command, else the environment variable ISIGHT, else the
     * stand-in stubs/bin/isight beside the stubs' classes (stubs/target/classes), else isight on the path.
     */
    public static String getSource() {
        String command = System.getProperty("isight.command", System.getenv("ISIGHT"));
        if (command != null && !command.isEmpty()) {
            return command;
        }
        try {
            File classes = new File(LoadSource.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File program = new File(classes, "../../bin/isight");
            return program.isFile() ? program.getCanonicalPath() : "isight";
        } catch (Exception e) {
            return "isight";
        }
    }
}
