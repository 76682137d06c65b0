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

    /** The file's path (null when no file is set); for inline data, the name of the file it was given (else null). */
    public String getResourceName() {
        return isInline() ? originalFileName : resource == null || resource.isEmpty() ? null : resource;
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

    /** The data's size in bytes: inline content's, or the file's (0 when there is none). */
    public long getFileSize() throws IOException {
        if (isInline()) {
            try (InputStream in = getInputStream()) {
                return in.readAllBytes().length;
            }
        }
        return resource.isEmpty() ? 0 : new File(resource).length();
    }

    public String getConfigDisplayString() {
        return isInline() ? "[inline]" : resource;
    }

    public InputStream getInputStream() throws IOException {
        if (isInline() && resource.startsWith(BINARY)) {
            return new ByteArrayInputStream(java.util.Base64.getDecoder().decode(resource.substring(BINARY.length())));
        }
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
                    setContent(toByteArray());
                }
            };
        }
        File f = new File(resource);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        return new FileOutputStream(f);
    }

    /** Inline content that is not text (a document, an image) is kept as Base64 after this prefix. */
    private static final String BINARY = "data:application/octet-stream;base64,";

    /** Takes the bytes in as inline content: text as it is, other bytes (binary files) as Base64. */
    public void setContent(byte[] bytes) {
        resource = isText(bytes) ? new String(bytes, StandardCharsets.UTF_8)
                : BINARY + java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** True when the bytes are UTF-8 text without control characters other than tab and line ends. */
    public static boolean isText(byte[] bytes) {
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return false;
        }
        return s.chars().noneMatch(c -> c < 0x20 && c != '\t' && c != '\n' && c != '\r');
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
        if (name == null && isInline()) {
            // no file named: the inline content stays as it is
            return;
        }
        if (!isInline()) {
            resource = name;
            return;
        }
        try {
            setContent(java.nio.file.Files.readAllBytes(new File(name).toPath()));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
