// Part of the host stand-in: the folder where the stand-in keeps preferences between runs.
package com.elranex.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class HostHome {
    /** The system property host.home, else the environment variable HOST_HOME, else ~/.workflow-host. */
    public static File dir() {
        String dir = System.getProperty("host.home", System.getenv("HOST_HOME"));
        return new File(dir != null ? dir : System.getProperty("user.home") + "/.workflow-host");
    }

    /** The properties stored under the name, empty when there are none yet. */
    public static Properties load(String name) {
        Properties p = new Properties();
        File f = new File(dir(), name + ".properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
        }
        return p;
    }

    public static void store(String name, Properties p) {
        File f = new File(dir(), name + ".properties");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }
}
