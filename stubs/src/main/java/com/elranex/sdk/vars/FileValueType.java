// Stand-in for the host's File value: a data handler (inline content or a file) and the local-name settings.
package com.elranex.sdk.vars;

import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileValueType extends Value {
    private DataHandler handler = new DataHandler(DataHandler.FILE);
    private int toOption;
    private String rawFileName;
    private String localFileName;
    /** The run directory that a local name is resolved in. */
    private File localDir;

    public FileValueType() {
        super(FILE);
    }

    public DataHandler getHandler() {
        return handler;
    }

    /** Sets the data handler; null leaves the value with an empty file handler (no data). */
    public void setHandler(DataHandler handler) {
        this.handler = handler != null ? handler : new DataHandler(DataHandler.FILE);
    }

    public MetaModel getHandlerType() {
        try {
            return MetaModelManager.instance().lookupMetaModel(handler.getType());
        } catch (MetaModelException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHandlerType(String type) {
        if (!type.equals(handler.getType())) {
            DataHandler h = new DataHandler(type);
            h.setOriginalFileName(handler.getOriginalFileName());
            handler = h;
        }
    }

    public void setHandlerType(MetaModel type) {
        setHandlerType(type.getName());
    }

    public int getToOption() {
        return toOption;
    }

    public void setToOption(int toOption) {
        this.toOption = toOption;
    }

    /** The local name as given, before symbols are replaced: the raw name set, else the local name set. */
    public String getRawFileName() {
        return rawFileName != null ? rawFileName : localFileName;
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName;
    }

    /**
     * The local name set, else (none or an empty one) the file's name. Once the value has been staged
     * into a run folder (setLocalDir), the host gives the local file's path in that folder.
     */
    public String getLocalFileName() {
        String name = localName();
        return localDir != null && name != null && !new File(name).isAbsolute() ? new File(localDir, name).getPath() : name;
    }

    private String localName() {
        if (localFileName != null && !localFileName.isEmpty()) {
            return localFileName;
        }
        String name = rawFileName != null && !rawFileName.trim().isEmpty() ? rawFileName
                : handler.getOriginalFileName();
        return name == null || name.isEmpty() ? null : new File(name).getName();
    }

    /** The local name set with setLocalFileName, or null when it follows the file's name. */
    public String getLocalFileNameSetting() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    /**
     * The file in the run directory under the local name, or the handler's file. Outside a run a value
     * with no local file (its data held in the model, or no file) throws, as the host does.
     */
    public File getLocalFile() throws VariableException {
        File f = localFile();
        if (f == null && com.elranex.sdk.runtime.SysRuntime.getRuntimeEnv() == null) {
            throw new VariableException("The File value has no local file");
        }
        return f;
    }

    private File localFile() {
        String name = localName();
        if (localDir != null && name != null) {
            return new File(name).isAbsolute() ? new File(name) : new File(localDir, name);
        }
        return handler.isInline() || name == null ? null : new File(handler.getResource());
    }

    /** The path of the file: the local file when there is one, else the handler's file. */
    public String getResolvedFileName() {
        File f = localFile();
        return f != null ? f.getPath() : handler.getResource();
    }

    /** The file's text. */
    @Override
    public String getAsString() throws VariableException {
        if (handler.isInline()) {
            return handler.getResource();
        }
        if (handler.getResource().isEmpty() || !new File(handler.getResource()).isFile()) {
            return "";
        }
        try (InputStream in = handler.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new VariableException(e);
        }
    }

    /** Inline: the content; file: the path. */
    @Override
    protected void setConverted(Object v) {
        handler.setResource(v == null ? "" : v.toString());
        if (!handler.isInline()) {
            handler.setOriginalFileName(handler.getResource());
        }
    }

    @Override
    public void assignFrom(Value other) throws VariableException {
        if (other instanceof FileValueType) {
            FileValueType f = (FileValueType) other;
            handler = f.handler.copy();
        } else {
            setConverted(other.getAsString());
        }
    }

    /** A copy, as copy() makes it. */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public Value copy() {
        FileValueType v = new FileValueType();
        v.handler = handler.copy();
        v.toOption = toOption;
        v.rawFileName = rawFileName;
        v.localFileName = localFileName;
        v.localDir = localDir;
        return v;
    }

    /** A reader of the file in the run folder (of the handler's data outside a run). */
    public java.io.InputStreamReader getLocalFileReader() throws IOException {
        File local = localFile();
        InputStream in = local != null && localDir != null ? new java.io.FileInputStream(local) : handler.getInputStream();
        return new java.io.InputStreamReader(in, getDataEncoding());
    }

    private String dataType;

    /** The MIME type of the data, e.g. text/plain. */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The stand-in keeps file data as UTF-8. */
    public String getDataEncoding() {
        return "UTF-8";
    }
}
