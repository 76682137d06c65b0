package com.elranex.component.datamatching.utils;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.editors.ArraySelectionEditor;
import com.elranex.component.datamatching.gui.editors.FileSelectionEditor;
import com.elranex.component.datamatching.gui.editors.IntervalEditor;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;

/**
 * Factory class to create editor for a data source.
 *
 */
public final class DataSourceEditorFactory {

    /**
     * Return a initialized editor for the source.
     *
     * @param source
     *            the model data source
     * @param dtComponent
     *            the design time component object
     * @param dataModel
     *            the metamodel data model helper
     * 
     * @return the initialized editor, or null for an unknown source type
     * 
     * @throws SDKException
     *             if editor creation failed
     */
    public static Editor getEditor(DataSource source, DtComponent dtComponent, DataMatchingModel dataModel) throws SDKException {
        // The checks run in this order and the first match wins, so a source that is an instance
        // of several of these classes gets the earlier editor.
        if (source instanceof FileDataSource) {
            return getFileEditor(
                (FileDataSource) source, dtComponent, dataModel);
        } else if (source instanceof Array1dDataSource) {
            return getArray1dEditor(
                (Array1dDataSource) source, dtComponent, dataModel);
        } else if (source instanceof ArraySliceDataSource) {
            return getArraySliceEditor(
                (ArraySliceDataSource) source, dtComponent, dataModel);
        } else if (source instanceof IntervalDataSource) {
            return getIntervalEditor(
                (IntervalDataSource) source, dataModel);
        }

        // Unknown source types give null rather than an exception, so callers must check the
        // result.
        return null;
    }

    /**
     * Return an initialized editor for the file source.
     *
     * @param fileSrc
     *            the model file source
     * @param dtComponent
     *            the design time component object
     * @param dataModel
     *            the metamodel data model helper
     * 
     * @return the initialized editor
     * @throws SDKException
     *             if editor creation failed
     */
    private static Editor getFileEditor(FileDataSource fileSrc, DtComponent dtComponent, DataMatchingModel dataModel) throws SDKException {
        // The file and array variables are cast to design-time types; a source holding other
        // variable types fails here with ClassCastException.
        return FileSelectionEditor.getInitializedEditor(
                dtComponent, 
                (DtScalarVariable) fileSrc.getFileVariable(), 
                (DtArrayVariable) fileSrc.getArrayVariable(), "", dataModel);
    }

    /**
     * Return an initialized editor for the array source.
     *
     * @param array1dSrc
     *            the model array1d source
     * @param dtComponent
     *            the design time component object
     * @param dataModel
     *            the metamodel data model helper
     * 
     * @return the initialized editor
     */
    private static Editor getArray1dEditor(Array1dDataSource array1dSrc, DtComponent dtComponent, DataMatchingModel dataModel) {
        // Array1d and slice sources share ArraySelectionEditor; both pass a DtArrayVariable.
        return ArraySelectionEditor.getInitializedEditor(
            dtComponent, (DtArrayVariable) array1dSrc.getParameter(), dataModel);
    }

    /**
     * Return an initialized editor for the array slice source.
     *
     * @param sliceSrc
     *            the model array slice source
     * @param dtComponent
     *            the design time component object
     * @param dataModel
     *            the metamodel data model helper
     * 
     * @return the initialized editor
     * @throws SDKException
     *             if editor creation failed
     */
    private static Editor getArraySliceEditor(ArraySliceDataSource sliceSrc, DtComponent dtComponent, DataMatchingModel dataModel) throws SDKException {
        // The editor receives the whole array variable behind the slice, not the slice itself.
        return ArraySelectionEditor.getInitializedEditor(
                dtComponent, (DtArrayVariable) sliceSrc.getSlice().getVariable(), dataModel);
    }

    /**
     * Return an initialized editor for the interval source.
     *
     * @param intervalSrc
     *            the model interval source
     * @param dataModel
     *            the metamodel data model helper
     * 
     * @return the initialized editor
     */
    private static Editor getIntervalEditor(IntervalDataSource intervalSrc, DataMatchingModel dataModel) {
        // Only start and step are passed; this editor receives neither the component nor the data
        // model.
        return IntervalEditor.getInitializedEditor(
                intervalSrc.getStart(), intervalSrc.getStep());
    }
}
