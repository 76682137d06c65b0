// Stand-in for the host's file utilities.
package com.elranex.common.io;

import java.io.File;

public class IOUtil {
    public static File getLocalTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /** The user's temp folder. */
    public static File getUserLocalTempDirectory() {
        return getLocalTempDirectory();
    }

    /** A new empty file of that name in the temp folder (numbered when the name is taken). */
    public static File createLocalTempFile(String name) throws java.io.IOException {
        File f = createUniqueLocalTempFile(name);
        f.createNewFile();
        return f;
    }

    public static File getLastOpenDir() {
        return new File(System.getProperty("user.dir"));
    }

    /** The rest of the stream (the size is a hint; 0 when unknown); the stream is closed. */
    public static byte[] readStream(java.io.InputStream in, int size) throws java.io.IOException {
        try (java.io.InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** Copies every character of the reader to the writer; neither is closed. */
    public static void copyChars(java.io.Reader in, java.io.Writer out) throws java.io.IOException {
        in.transferTo(out);
    }

    /** Copies the rest of the stream to the other; both are closed. */
    public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
        try (java.io.InputStream i = in; java.io.OutputStream o = out) {
            i.transferTo(o);
        }
    }

    /** Copies the file to the other, replacing it. */
    public static void copyFile(File from, File to) throws java.io.IOException {
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A path in the temp folder, not yet taken, for a file of the name (its extension kept). */
    public static File createUniqueLocalTempFile(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? createUniqueLocalTempFile(name.substring(0, dot), name.substring(dot + 1))
                : createUniqueLocalTempFile(name, null);
    }

    /** A path in the temp folder, not yet taken: base, a number when needed, then the extension. */
    public static synchronized File createUniqueLocalTempFile(String base, String extension) {
        String ext = extension == null ? "" : "." + extension;
        File f = new File(getLocalTempDirectory(), base + ext);
        for (int i = 1; f.exists(); i++) {
            f = new File(getLocalTempDirectory(), base + "-" + i + ext);
        }
        return f;
    }

    /** The file name without folder and extension: /a/data.csv gives data. */
    public static String extractFileNamePart(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The file name without folder; without its extension too when removeExtension is true. */
    public static String extractFileNamePart(String path, boolean removeExtension) {
        return removeExtension ? extractFileNamePart(path) : new File(path).getName();
    }

    /** The stand-in does not remember the folder: choosers start in the working folder. */
    /** The extension of the file name in the path, without the dot; "" when it has none. */
    public static String extractFileExtensionPart(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static void setLastOpenDir(File dir) {
    }

    /** Deletes the folder with everything in it. */
    public static void deleteDirectory(File dir) {
        deleteDirectory(dir, true);
    }

    /** Makes the folder and its missing parents; true when it made the folder. */
    public static boolean makeDirs(File dir) {
        return dir.mkdirs();
    }

    /** Deletes everything in the folder, and the folder itself when that is asked. */
    public static void deleteDirectory(File dir, boolean itself) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                deleteDirectory(f, true);
            } else {
                f.delete();
            }
        }
        if (itself) {
            dir.delete();
        }
    }
}
