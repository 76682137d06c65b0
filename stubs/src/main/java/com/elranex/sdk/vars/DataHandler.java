// Stand-in for the host's file data handler: the file's bytes held inline in the model, or a file on disk.
package com.elranex.sdk.vars;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DataHandler {
    public static final String INLINE = "com.elranex.plugin.DataHandlerInline";
    public static final String FILE = "com.elranex.plugin.DataHandlerFile";

    private final String type;
    /** Inline: the content. File: the path. */
    private String resource = "";
    private String originalFileName;

    public DataHandler(String type) {
        this.type = type;
    }

    public boolean isInline() {
        return INLINE.equals(type);
    }

    public String getType() {
        return type;
    }

    /** The file's path; null for inline data or when no file is set. */
    public String getResourceName() {
        return isInline() || resource.isEmpty() ? null : resource;
    }

    public void setResource(String resource) {
        this.resource = resource == null ? "" : resource;
    }

    public String getResource() {
        return resource;
    }

    public String getOriginalFileName() {
        return originalFileName != null ? originalFileName : getResourceName();
    }

    public void setOriginalFileName(String name) {
        originalFileName = name;
    }

    /** The file on disk; null for inline content. */
    public java.io.File getFile() {
        return isInline() ? null : new java.io.File(resource);
    }

    public String getConfigDisplayString() {
        return isInline() ? "[inline]" : resource;
    }

    public InputStream getInputStream() throws IOException {
        if (isInline()) {
            return new ByteArrayInputStream(resource.getBytes(StandardCharsets.UTF_8));
        }
        return new FileInputStream(resource);
    }

    public OutputStream getOutputStream() throws IOException {
        if (isInline()) {
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    resource = toString(StandardCharsets.UTF_8);
                }
            };
        }
        File f = new File(resource);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        return new FileOutputStream(f);
    }

    public DataHandler copy() {
        DataHandler h = new DataHandler(type);
        h.resource = resource;
        h.originalFileName = originalFileName;
        return h;
    }

    /** Names the file: a file handler refers to it, an inline handler takes its content in. */
    public void setResourceName(String name) {
        originalFileName = name;
        if (!isInline()) {
            resource = name;
            return;
        }
        try {
            resource = new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
