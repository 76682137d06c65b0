// Stand-in for the host's COM automation bridge: a ProgID names a Java class (META-INF/progids.properties) reached by reflection.
package com.elranex.common.mstools.utils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class ComApplication {
    private Object object;

    /** Creates the object that the ProgID is registered for in a META-INF/progids.properties on the class path. */
    public ComApplication(String progId) {
        String className = null;
        try {
            Enumeration<URL> files = ComApplication.class.getClassLoader().getResources("META-INF/progids.properties");
            while (className == null && files.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    p.load(in);
                }
                className = p.getProperty(progId);
            }
            if (className == null) {
                throw new MSOfficeException("No COM object is registered for " + progId);
            }
            object = Class.forName(className.trim()).getConstructor().newInstance();
        } catch (MSOfficeException e) {
            throw e;
        } catch (Exception e) {
            throw new MSOfficeException(e, "Cannot create the COM object " + progId);
        }
    }

    public String getPropertyAsString(String name) {
        return asString(call(find("get" + name, 0, "is" + name), new Object[0]));
    }

    public void setProperty(String name, String value) {
        call(find("set" + name, 1, null), new Object[] {value});
    }

    /** Calls the method with the arguments, each converted from its text to the parameter's type; the result as text. */
    public String invokeAsString(String name, Object[] args) {
        return asString(call(find(name, args.length, null), args));
    }

    public void quit() {
        object = null;
    }

    /** Releases the bridge's resources of this thread; the stand-in holds none. */
    public static void releaseResources() {
    }

    /** The public method of that name (case ignored, as COM names are) and argument count. */
    private Method find(String name, int count, String other) {
        if (object == null) {
            throw new MSOfficeException("The COM object has quit");
        }
        for (Method m : object.getClass().getMethods()) {
            if (m.getParameterCount() == count
                    && (m.getName().equalsIgnoreCase(name) || m.getName().equalsIgnoreCase(other))) {
                return m;
            }
        }
        throw new MSOfficeException("Unknown name " + name);
    }

    private Object call(Method m, Object[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(String.valueOf(args[i]), m.getParameterTypes()[i]);
        }
        try {
            return m.invoke(object, values);
        } catch (InvocationTargetException e) {
            throw new MSOfficeException(e.getCause(), String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            throw new MSOfficeException(e, m.getName());
        }
    }

    private static Object convert(String s, Class<?> type) {
        if (type == double.class || type == Double.class) {
            return Double.valueOf(s.trim());
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s.trim());
        }
        return s;
    }

    /** A result as COM gives it as text: whole numbers without a fraction, nothing as "". */
    private static String asString(Object o) {
        if (o instanceof Double && !((Double) o).isInfinite() && (Double) o == Math.rint((Double) o)) {
            return Long.toString(((Double) o).longValue());
        }
        return o == null ? "" : o.toString();
    }
}
