// Stand-in for the host's scripting API of a component: get, set, add and call reach the API's methods by reflection.
package com.elranex.sdk.component;

import com.elranex.sdk.exception.SDKException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ComponentAPI {
    /** Calls getName(args...). */
    public Object get(String name, Object... args) throws SDKException {
        return call("get" + name, args);
    }

    /** Calls setName(args...). */
    public void set(String name, Object... args) throws SDKException {
        call("set" + name, args);
    }

    /** Calls addName(args...). */
    public void add(String name, Object... args) throws SDKException {
        call("add" + name, args);
    }

    public abstract void apply() throws SDKException;

    /** Calls the public method of that name whose parameters take the arguments. */
    public Object call(String method, Object... args) throws SDKException {
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(this, args);
                } catch (InvocationTargetException e) {
                    throw new SDKException(e.getCause(), String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    throw new SDKException(e);
                }
            }
        }
        throw new SDKException("No API method " + method + " for these arguments in " + getClass().getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> p) {
        return java.lang.invoke.MethodType.methodType(p).wrap().returnType();
    }
}
