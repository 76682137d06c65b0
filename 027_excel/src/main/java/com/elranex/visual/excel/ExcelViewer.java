/*
 * Shows the file-valued results of a run as workbooks in one shared, visible Excel instance. The
 * constructor obtains the static Excel application, or restarts it if it has stopped.
 * setResultProvider registers a listener that calls loadWorkbooks on every result event.
 * loadWorkbooks copies each variable's file for the newest row into a unique local temp file and
 * opens it, replacing any workbook already open for that variable. The maps loadedFiles and
 * loadedWorkbooks, keyed by variable descriptor, record what dispose must close and delete.
 * lastRun holds the row count last handled, so events that bring no new row do nothing.
 */
package com.elranex.visual.excel;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.excel.ExcelApplication;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.sdk.frapi.FiperResultSet;
import com.elranex.sdk.frapi.ResultProvider;
import com.elranex.sdk.frapi.VariableDescriptor;
import com.elranex.sdk.frapi.event.ResultEvent;
import com.elranex.sdk.frapi.event.ResultListener;
import com.elranex.sdk.frapi.event.ResultStatusEvent;
import com.elranex.sdk.frapi.exception.ResultException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.visual.VisualComponent;
import com.elranex.sdk.visual.VisualException;
import com.elranex.sdk.visual.viewers.AbstractViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExcelViewer extends AbstractViewer
{
    private static final transient Class CLASS = ExcelViewer.class;
    
    /**
     * Static, so every viewer shares one Excel instance; dispose of any viewer quits it and sets
     * this to null, and the next constructor creates a new one.
     */
    public static ExcelApplication excel;
    
    /**
     * Row count handled by the last loadWorkbooks call; -1 means nothing has been handled, and it
     * is reset to -1 when a value is missing so the next event retries the same row.
     */
    private int lastRun = -1;
    private HashMap loadedFiles = new HashMap();
    private HashMap loadedWorkbooks = new HashMap();
    
    public ExcelViewer(DtComponent component) throws VisualException {
        super(component);
        
        try {
            excel = getExcelApplication();
        }
        catch (Exception e) {
            throw new VisualException(e, new IString(CLASS, 7083, "The Microsoft Excel application could not be invoked.  Please ensure that it is properly installed."));
        }
    }
    
    protected VisualComponent createVisualUI()
        throws VisualException
    {
        return this;
    }
    
    /**
     * Creates Excel on first use. If the shared instance exists but is no longer running, it quits
     * and releases it and creates a fresh one, failing if that one is not running either. Every
     * failure, that one included, is rewrapped with the generic message.
     */
    private ExcelApplication getExcelApplication() throws VisualException {
        try {
            if (excel == null) {
                excel = new ExcelApplication(false);
                excel.setVisible(new Boolean(true));
            }
            else {
                if (!excel.isRunning()) {
                    try {
                        excel.quit();
                    } catch (Exception e) {
                    }
                    
                    excel.releaseExcel();
                    excel = new ExcelApplication(false);
                    if (!excel.isRunning()) {
                        throw new VisualException(new IString(CLASS, 89608, "The Microsoft Excel application was closed and cannot be reopened."));
                    }
                    excel.setVisible(new Boolean(true));
                }
            }
            
            return excel;
        }
        catch (Exception e) {
            throw new VisualException(e, new IString(CLASS, 65061, "The Microsoft Excel application could not be invoked. Please ensure that it is properly installed."));
        }
    }
    
    @Override
    public void setResultProvider(ResultProvider resultProvider)
                throws VisualException
    {
        try
        {
            super.setResultProvider(resultProvider);
            
            // The listener is added before the first load so that later rows trigger loadWorkbooks
            // again; loadWorkbooks removes it once the result set is complete.
            resultProvider.addResultListener(resultListener);
            
            loadWorkbooks();
        }
        catch (Exception e)
        {
            throw new VisualException(e);
        }
    }
    
    private void loadWorkbooks() throws ResultException {
        try {
            FiperResultSet rs = super.getResultSet();
            int numRows = rs.getNumRows();
            // Same row count as last time means nothing new to show; if the set is also complete,
            // no more rows can arrive, so the listener is dropped.
            if (numRows == lastRun) {
                if (rs.isComplete()) {
                    getResultProvider().removeResultListener(resultListener);
                }
                return;
            }
            
            lastRun = numRows;
            
            // With zero rows, lastRun stays at 0, so the next event that brings one row still
            // loads.
            if (lastRun < 1) {
                return;
            }
            
            List variableDescriptors = getResultProvider().getResultRequest().getComponentDescriptor().getVariableDescriptorList();
         
            for (Iterator i = variableDescriptors.iterator(); i.hasNext();) {
                VariableDescriptor vd = (VariableDescriptor) i.next();
                
                FileValueType value = (FileValueType)rs.getValue(lastRun, vd);
                
                // The newest row's value may not be stored yet: this loop makes 31 sleeps of 100
                // ms with 30 re-reads, about 3.1 seconds, before giving up.
                for (int numAttempts = 0; value == null; numAttempts++) {
                    Thread.sleep(100);
                    
                    if (numAttempts >= 30)
                        break; //--> try to get the last value
                    
                    value = (FileValueType)rs.getValue(lastRun, vd);
                }
                
                // Falls back to the previous row's file; for example, if row 4 has no value, row
                // 3's workbook is shown.
                if (value == null && lastRun > 1)
                    value = (FileValueType)rs.getValue((lastRun - 1), vd);
                
                // Variables handled earlier in this loop are already reloaded; only the rest wait
                // for the retry.
                if (value == null) {
                    //--> seems like the run is ongoing...
                    lastRun = -1;
                    return;
                }
                
                File fileName = new File(value.getHandler().getResourceName());

                // The temp file's base name comes from the resource name, or from the raw file
                // name when the resource path has an empty last segment.
                String fileNameNoSuffix = fileName.getName();
                if (fileNameNoSuffix.length() == 0)
                    fileNameNoSuffix = new File(value.getRawFileName()).getName();
                
                // An existing workbook for this variable is closed and its temp file deleted
                // first, with errors ignored, so each variable has one open workbook.
                if (loadedWorkbooks.containsKey(vd)) {
                    try {
                        ((ExcelWorkbook)loadedWorkbooks.get(vd)).closeWorkbook(true);
                    }
                    catch (Exception e) { }
                    
                    try {
                        ((File)loadedFiles.get(vd)).delete();
                    }
                    catch (Exception e) { }
                }
                
                // A unique name keeps a reload from colliding with the file just deleted or with
                // another variable's file.
                File localTempFile = IOUtil.createUniqueLocalTempFile(fileNameNoSuffix, "xls");
                
                // Recorded before the copy, so dispose deletes the file even if the copy or the
                // open fails.
                loadedFiles.put(vd, localTempFile);
                
                try (InputStream in = value.getHandler().getInputStream();
                        FileOutputStream out = new FileOutputStream(localTempFile)) {
                    IOUtil.copyStream(in, out);
                }
                
                ExcelWorkbook workbook = new ExcelWorkbook(localTempFile, null, excel);
                excel.setVisible(new Boolean(true));
                
                loadedWorkbooks.put(vd, workbook);
            }
        }
        catch (Exception e) {
            throw new ResultException(e, new IString(CLASS, 22493, "Error updating Excel Viewer"));
        }
    }
    
    /**
     * Hides Excel, closes every tracked workbook and quits. On any error it still tries to quit,
     * and the finally block deletes all temp files and clears the shared field even if that quit
     * throws.
     */
    @Override
    public void dispose() throws VisualException
    {
        super.dispose();
        
        try {
            excel.setVisible(new Boolean(false));
            
            for (Iterator it = loadedWorkbooks.values().iterator(); it.hasNext(); ) {
                ((ExcelWorkbook)it.next()).closeWorkbook(true); //we may need to modify this to get feedback and keep the app running if user will lose data
            }
            
            excel.quit();
        }
        catch (Exception e) {
            if (excel != null)
                excel.quit();
        }
        finally {
            for (Iterator it = loadedFiles.values().iterator(); it.hasNext(); )
            {
                File file = (File)it.next();
                try {
                    file.delete();
                }
                catch (Exception e) { }
            }
            
            excel = null;
        }
    }
    
    /**
     * Every result event reloads; status events fall through to the default case and are ignored.
     */
    private ResultListener resultListener = new ResultListener()
    {
        public void resultEvent(ResultEvent event) throws ResultException
        {
            loadWorkbooks();
        }
        
        public boolean isSwingListener() throws ResultException
        {
            return true;
        }
        
        public void resultSetStructureChanged() throws ResultException
        {
        }
        
        public void resultStatusEvent(ResultStatusEvent statusEvent)
        throws ResultException
        {
            switch (statusEvent.getStatus())
            {
                default:
                    break;
            }
        }
    };
}
