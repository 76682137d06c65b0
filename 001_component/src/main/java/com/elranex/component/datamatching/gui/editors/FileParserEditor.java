package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.io.IOUtil;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.component.datamatching.parser.AbstractDtDxWrapper;
import com.elranex.component.datamatching.parser.DtDxTableWrapper;
import com.elranex.component.datamatching.parser.DtDxTimeSeriesWrapper;
import com.elranex.component.datamatching.parser.ParserType;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;

import java.awt.BorderLayout;
import java.io.File;

/**
 * Provides an editing GUI for the different file parse types.
 */
public class FileParserEditor extends AbstractEditor implements Editor {

    private AbstractDtDxWrapper dxWrapper;
    private final DtComponent component;
    private final DtScalarVariable fileVar;
    private final DtArrayVariable arrayVar;
    private final String program;

    /**
     * Creates a file parser editor for the given parse type.
     * 
     * @param component
     *            the component to use
     * @param fileVar
     *            the file variable to operate on
     * @param arrayVar
     *            the array variable to target
     * @param program
     *            name of program to use for queue generation
     * @param type
     *            type of parse operation
     * @throws SDKException
     *             on failure
     */
    public FileParserEditor(final DtComponent component, final DtScalarVariable fileVar,
            final DtArrayVariable arrayVar, String program, ParserType type) throws SDKException {
        this.component = component;
        this.fileVar = fileVar;
        this.arrayVar = arrayVar;
        this.program = program;
        init(type);
    }

    @Override
    public DataSource getDataSource(DataSourceAxis type) throws SDKException {
        // applyEditor both checks the parse definition and returns the cache id that the data
        // source is keyed by.
        try {
            final String cacheId = dxWrapper.applyEditor();
            final MetaModel metaModel = this.component.getMetaModel();
            File workDir = component.getModelManager().getModelDirectory();
            // A model without a directory works in the local temp directory instead.
            if (workDir == null) {
                workDir = IOUtil.getLocalTempDirectory();
            }
            // The file and array variables come from the wrapper as applied, not from the
            // constructor fields.
            final DtScalarVariable dsfl = dxWrapper.getFileVariable();
            final DtArrayVariable dsal = dxWrapper.getArrayVariable();
            return new FileDataSource(type, cacheId, dsfl, dsal, metaModel, workDir);
        } catch (final Throwable t) {
            throw new SDKException(t);
        }
    }

    /**
     * Completeness is tested by applying the editor. Only an SDKException counts as incomplete;
     * any other exception still propagates.
     */
    public boolean isComplete() {
        try {
            dxWrapper.applyEditor();
            return true;
        } catch (SDKException s) {
            return false;
        }
    }

    private void init(ParserType type) throws SDKException {
        AbstractDtDxWrapper.Builder builder = null;
        // Only TABLE and TIME_SERIES have wrappers. Any other type, including null, fails with an
        // SDKException before any panel is built.
        if (type == ParserType.TABLE) {
            builder = DtDxTableWrapper.getBuilder();
        } else if (type == ParserType.TIME_SERIES) {
            builder = DtDxTimeSeriesWrapper.getBuilder();
        } else {
            throw new SDKException();
        }

        builder.setComponent(component);
        builder.setFileVariable(fileVar);
        builder.setArrayVariable(arrayVar);
        builder.setProgram(program);
        // The wrapper is built with no logger.
        builder.setLogger(null);

        dxWrapper = builder.construct();

        mainPanel.setLayout(new BorderLayout());
        // The file view fills the center and the swipe editor sits below it.
        mainPanel.add(dxWrapper.getFileViewer(), BorderLayout.CENTER);
        mainPanel.add(dxWrapper.getSwipeEditor(), BorderLayout.SOUTH);
    }

    /**
     * Static factory method to create an initialized table parser editor.
     * 
     * @param component
     *            the component to use
     * @param fileVar
     *            the file variable to operate on
     * @param arrayVar
     *            the array variable to target
     * @param program
     *            name of program to use for queue generation
     * @return the initialized editor
     * @throws SDKException
     *             if a failure occurs
     */
    public static FileParserEditor getTableEditor(final DtComponent component, final DtScalarVariable fileVar,
            final DtArrayVariable arrayVar, String program) throws SDKException {
        return new FileParserEditor(component, fileVar, arrayVar, program, ParserType.TABLE);
    }

    /**
     * Static factory method to create an initialized time series parser editor.
     * 
     * @param component
     *            the component to use
     * @param fileVar
     *            the file variable to operate on
     * @param arrayVar
     *            the array variable to target
     * @param program
     *            name of program to use for queue generation
     * @return the initialized editor
     * @throws SDKException
     *             if a failure occurs
     */
    public static FileParserEditor getTimeSeriesEditor(final DtComponent component, final DtScalarVariable fileVar,
            final DtArrayVariable arrayVar, String program) throws SDKException {
        return new FileParserEditor(component, fileVar, arrayVar, program, ParserType.TIME_SERIES);
    }

}
