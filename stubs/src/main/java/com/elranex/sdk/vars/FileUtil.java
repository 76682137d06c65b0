// Stand-in for the host's file-path utilities of File parameters.
package com.elranex.sdk.vars;

import com.elranex.sdk.model.DtComponent;

import java.io.File;

public class FileUtil {
    /** The component whose model directory relative paths are read against while a file is read. */
    public static DtComponent currentComponent;

    /** A reference to a parameter in a text (a script, a file name): %::path::%, the path in group 1. */
    public static final java.util.regex.Pattern PARAMETER_REFERENCE = java.util.regex.Pattern.compile("%::(.+?)::%");

    /** The parameter paths that the text refers to, each once, in order. */
    public static java.util.Collection<String> getSubstitutedParameters(String text) {
        java.util.Set<String> paths = new java.util.LinkedHashSet<>();
        java.util.regex.Matcher m = PARAMETER_REFERENCE.matcher(text == null ? "" : text);
        while (m.find()) {
            paths.add(m.group(1).trim());
        }
        return new java.util.ArrayList<>(paths);
    }

    /** The text with references to the old path (and to its members and elements) renamed; null when it has none. */
    public static String renameParameterInSubstitution(String text, String oldPath, String newPath) {
        java.util.regex.Matcher m = PARAMETER_REFERENCE.matcher(text == null ? "" : text);
        StringBuffer sb = new StringBuffer();
        boolean renamed = false;
        while (m.find()) {
            String path = m.group(1).trim();
            String rest = path.startsWith(oldPath) ? path.substring(oldPath.length()) : null;
            if (rest != null && (rest.isEmpty() || rest.startsWith(".") || rest.startsWith("["))) {
                path = newPath + rest;
                renamed = true;
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("%::" + path + "::%"));
        }
        m.appendTail(sb);
        return renamed ? sb.toString() : null;
    }

    /** The text with each %::path::% replaced by the value of that parameter of currentComponent. */
    public static String substituteSymbolics(String text, boolean strict) throws VariableException {
        return currentComponent == null ? text
                : substituteSymbolics(text, currentComponent.getParameterList(), strict);
    }

    /** The text with each %::path::% replaced by the value of that variable (agg.member, a[1]); strict: an unknown one throws. */
    public static String substituteSymbolics(String text, java.util.List<? extends Variable> vars, boolean strict)
            throws VariableException {
        java.util.regex.Matcher m = PARAMETER_REFERENCE.matcher(text == null ? "" : text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(1).trim();
            String value = m.group();
            try {
                String[] names = VariableUtil.splitVariablePath(path);
                int[] idx = VariableUtil.extractArrayIndexes(names);
                Variable v = VariableUtil.resolveMemberPath(
                        VariableUtil.findVariable((java.util.Collection<? extends Variable>) vars, names[0]), names);
                value = (idx == null ? ((ScalarVariable) v).getValueObj() : ((ArrayVariable) v).getValueObj(idx))
                        .getAsString();
            } catch (VariableException | ClassCastException e) {
                if (strict) {
                    throw new VariableException(e, "Cannot substitute " + value + ": " + e.getMessage());
                }
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return text == null ? null : sb.toString();
    }

    /** As substituteSymbolics(text, vars, strict), with the run's context variables when vars is null. */
    public static String substituteSymbolics(String text, java.util.List<? extends Variable> vars,
            com.elranex.sdk.runtime.RuntimeEnv env, boolean strict) throws VariableException {
        return substituteSymbolics(text, vars != null ? vars : env.getContext().getList(), strict);
    }

    /** The path with {modeldir} replaced by the model directory. */
    public static String substituteModelDir(String path, File modelDir) throws SubstitutionException {
        if (modelDir == null && path.contains("{modeldir}")) {
            throw new SubstitutionException("The model has no directory for " + path);
        }
        return modelDir == null ? path : path.replace("{modeldir}", modelDir.getPath());
    }

    /**
     * The text with each %::path::% and each {var path} replaced by the value of that variable among the
     * parameters (null: the run's context); strict: one that names none throws.
     */
    public static String substituteSymbolics(String text, java.util.Collection<? extends Variable> params,
            com.elranex.sdk.runtime.RuntimeEnv env, boolean strict) throws SubstitutionException {
        java.util.List<Variable> vars = new java.util.ArrayList<>();
        if (params != null) {
            vars.addAll(params);
        } else if (env != null) {
            vars.addAll(env.getContext().getList());
        }
        try {
            return VariableUtil.substituteBasicSymbolics(substituteSymbolics(text, vars, strict), vars, strict);
        } catch (SubstitutionException e) {
            throw e;
        } catch (VariableException e) {
            throw new SubstitutionException(e, e.getMessage());
        }
    }

    /** A relative path taken as lying in the model directory (when there is one); others as given. */
    public static String substituteRootDirectory(String path, Object root, File modelDir) {
        return modelDir == null || path == null || new File(path).isAbsolute() ? path
                : new File(modelDir, path).getPath();
    }

    /** Makes the file value's path relative to the model directory when it lies under it (no directory: as it is). */
    public static void setPathToModelDir(FileValueType value, boolean relative, boolean check, File modelDir) {
        if (modelDir != null && !value.getHandler().isInline()) {
            value.getHandler().setResource(setPathToModelDir(value.getHandler().getResource(), relative, check, modelDir));
        }
    }

    /** The path relative to the model directory when the file lies under it, else as given. */
    public static String setPathToModelDir(String path, boolean relative, boolean check, File modelDir) {
        String dir = modelDir.getAbsolutePath() + File.separator;
        String abs = new File(path).getAbsolutePath();
        return relative && abs.startsWith(dir) ? abs.substring(dir.length()) : path;
    }
}
