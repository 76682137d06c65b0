// Stand-in for the host's reference of a type to a file that it ships (e.g. a jar): a class path resource that the descriptor names.
package com.elranex.sdk.metamodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MetaModelReference {
    private final String name;
    private final String value;

    MetaModelReference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The file on this machine: the resource itself, or a copy in the temp folder when it lies in a jar. */
    public File getLocalFile() throws IOException {
        URL url = MetaModelReference.class.getClassLoader().getResource(value);
        if (url == null) {
            throw new FileNotFoundException("Reference " + name + ": no " + value + " on the class path");
        }
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        File copy = File.createTempFile("ref-", "-" + new File(value).getName());
        copy.deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    @Override
    public String toString() {
        return value;
    }
}
