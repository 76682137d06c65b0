/*
 * Static helpers for the editor. One pair of helpers zips bytes and writes them as uppercase hex
 * digits, and reverses that. Another deep-copies a component by writing it to model XML and
 * reading it back. A sync makes one component's parameter and property lists match another's by
 * name: it copies values into shared variables, adds missing ones and removes extras. The zip
 * helpers pass their data through a temporary file that is deleted once read, and model and
 * variable errors surface as SDKException.
 */
package com.elranex.component.fmu.uitemplates;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.system.sdk.model.ModelReader;
import com.elranex.system.sdk.model.ModelWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class Utilities {
    
    /**
     * Passed to ResMgr.getMessage as the owning class of the logged messages.
     */
    private final static transient Class<Utilities> CLASS = Utilities.class;
    
    private Utilities() {
    }

    /**
     * Indexed by a 4-bit value from 0 to 15, giving the digit for that value.
     */
    private static final char[] hex = {  
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Does the binary->alphanumeric conversion.
     * <br>
     * Zips the bytes and converts the result into alphanumerics having 0-9 and A-F inclusive. 
     * 
     * @param content Bytes to encode.
     * @return The encoded string.
     * @throws IOException 
     */
    public static String encodeToAlphanumerics(byte[] content) throws IOException {
        // To save the space, first zip, then convert.
        
        // Write the byte[] into zip file.
        File tmp = File.createTempFile("Tmp", ".zip");
        
        // Single entry named xml at best compression; what gets encoded is the whole zip file,
        // headers included, not just the deflated bytes.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
        zos.setLevel(Deflater.BEST_COMPRESSION);
        
        ZipEntry ze = new ZipEntry("xml");
        ze.setSize(content.length);
        
        zos.putNextEntry(ze);
        
        zos.write(content);
        
        // closeEntry and finish write out the entry and the zip's directory before the file is
        // read back below.
        zos.closeEntry();
        zos.finish();
        zos.flush();
        zos.close();
        
        // Encode contents of zip file to alphanumerics.
        byte[] buf = new byte[1024];
        StringBuffer sb = new StringBuffer();
        
        FileInputStream fis = new FileInputStream(tmp);
        int read = fis.read(buf);
        
        while (read != -1) {
            for (int i = 0; i < read; i++) {
                // get the integer representation
                int b = (int)buf[i];
                
                // The int cast sign-extends negative bytes, but masking with 240 and 15 keeps only
                // the low eight bits, so both indices stay in 0..15; for example byte -85 gives
                // 160>>4 = 10, written A, and 11, written B.
                int b1 = b & 240;
                b1 = b1 >> 4;
                int b2 = b & 15;
                
                sb.append(hex[b1]);
                sb.append(hex[b2]);
            }
            read = fis.read(buf);
        }
        fis.close();
        
        tmp.delete();
        
        // Each zip byte becomes two characters, so the string is twice the length of the temporary
        // zip file.
        return sb.toString();
    }
    
    /**
     * Does the alphanumeric->binary conversion.
     * <br>
     * Converts alphanumerics having 0-9 and A-F inclusive into bytes and unzips them. 
     * 
     * @param content String to decode.
     * @return The decoded bytes.
     * @throws IOException 
     */
    public static byte[] decodeFromAlphanumerics(String content) throws IOException {
        // Write the decoded bytes into zip file.
        File tmp = File.createTempFile("Tmp", ".zip");
        
        FileOutputStream fos = new FileOutputStream(tmp);
        
        BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
        
        char[] buf2 = new char[content.length()];
        
        content.getChars(0, content.length(), buf2, 0);
        
        // Characters are read in pairs, so content is expected to have even length; with an odd
        // length buf2[i+1] indexes past the end and throws.
        for (int i = 0; i < buf2.length; i+=2) {
            
            char c1 = buf2[i];
            // Only digits and uppercase A to F map to 0..15; for example the pair A, B gives
            // (10<<4)+11 = 171, stored as byte -85.
            int b1 = c1 <= '9' ? c1-'0' : c1-'A'+10;
            
            char c2= buf2[i+1];
            int b2 = c2 <= '9' ? c2-'0' : c2-'A'+10;
            
            byte b = (byte)((b1<<4) + b2);
            
            bos.write(b);
        }
        
        // The buffered bytes must reach the file before it is reopened as a zip below.
        bos.flush();
        bos.close();
        
        // Read the file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
        
        ZipInputStream zin = new ZipInputStream(new FileInputStream(tmp));
        // Only the first entry is read, matching the single entry written by
        // encodeToAlphanumerics.
        zin.getNextEntry();
        
        // Copies in 1024-byte chunks until the stream reports nothing available or read returns
        // -1.
        while (zin.available() != 0) {
            
            int read = zin.read(buffer, 0, 1024);
            
            if (read == -1 )
                break;
            baos.write(buffer, 0, read);
        }
        
        zin.close();
        tmp.delete();
        
        byte[] data = baos.toByteArray();
        
        baos.close();
        
        return data;
        
    }

    
    /**
     * Creates a clone for given component.
     * 
     * @param editingOn Component to clone.
     * @throws SDKException
     */
    public static DtComponent createClone(DtComponent editingOn) throws SDKException {
        
        try {
            StringWriter str = new StringWriter();
            ModelWriter mw   = new ModelWriter();
 
            ModelReader mr   = new ModelReader(null);
 
            // Write only the given component; it becomes the root of the newly read model.
            mw.writeRootOnly();
            
            // Serialises editingOn into str as model XML, which the reader then parses back.
            mw.writeModel(str, editingOn);
            
            String xml = str.toString();
            
            // The root of the freshly read model is returned as the copy; any failure while
            // writing or reading is wrapped in SDKException.
            return mr.readModel(new StringReader(xml)).getRootComponent();
        }
        catch (Exception e) {
            throw new SDKException(e);
        }
    }
    
    /**
     * Synchronize parameters and properties lists. All the variables in source list must 
     * exists in target list, and the extra variables of target are removed.
     * 
     * @param source
     * @param target
     * @throws SDKException
     */
    public static void syncParamsAndProps(DtComponent source, DtComponent target) throws SDKException {

        try {
            @SuppressWarnings("unchecked")
            List<DtVariable> sourceParams = source.getParameterList();
            
            // Variables are matched by name only; a matching target keeps its own object and
            // receives the source value, while a missing one is added as a new variable built from
            // a clone of the source's runtime variable.
            for (DtVariable sourceParam : sourceParams) {
                String sourceName = sourceParam.getName();
                
                if (target.hasParameter(sourceName)) {
                    DtVariable targetParam = target.getParameter(sourceName);
         
                    copyValue(sourceParam, targetParam);
                }
                else {
                    target.addParameter(
                            DtModelManager.createVariable(
                                    DtUtils.cloneVariableAndID(sourceParam.getRuntimeVariable())));
                }
            }
            
            @SuppressWarnings("unchecked")
            List<DtVariable> sourceProps = source.getPropertyList();
            
            // Same treatment as the parameters, applied to the property list.
            for (DtVariable sourceProp : sourceProps) {
                String sourceName = sourceProp.getName();
                
                if (target.hasProperty(sourceName)) {
                    DtVariable targetProp = target.getProperty(sourceName);
                    copyValue(sourceProp, targetProp);
                }
                else {
                    target.addProperty(
                            DtModelManager.createVariable(
                                    DtUtils.cloneVariableAndID(sourceProp.getRuntimeVariable())));
                }
            }
            
            // Now remove the extra variables from destination.
            ArrayList<String> removeElements = new ArrayList<String>();
            
            // parameter list
            @SuppressWarnings("unchecked")    
            List<DtVariable> targetParams = target.getParameterList();
         
            // Names are collected first and removed afterwards, so no removal happens while the
            // target's list is being iterated.
            for (DtVariable targetParam : targetParams) {
                String targetName = targetParam.getName();
                if (!source.hasParameter(targetName)) {
                    removeElements.add(targetName);
                }
            }
            
            for (String removeName : removeElements) {
                target.removeParameter(removeName);
            }
            
            // property list
            
            removeElements.clear();
            @SuppressWarnings("unchecked")
            List<DtVariable> targetProps = target.getPropertyList();
            
            for (DtVariable targetProp : targetProps) {
                String targetName = targetProp.getName();
                
                if (!source.hasProperty(targetName)) {
                    removeElements.add(targetProp.getName());
                }
            }
            
            for (String removeName : removeElements) {
                target.removeProperty(removeName);
            }
            
        }
        catch (DtModelException e) {
            // Each checked failure, including CloneNotSupportedException from cloning a missing
            // variable, is rethrown as SDKException.
            throw new SDKException(e);
        }
        catch (VariableException e) {
            throw new SDKException(e);
        }
        catch (CloneNotSupportedException e) {
            throw new SDKException(e);
        }
    }

    /**
     * Copies the data from source to destination.
     * 
     * @throws VariableException
     */
    private static void copyValue(DtVariable sourceParam, DtVariable targetParam) throws VariableException {

        // Values move only between variables of the same kind; aggregates and mismatched kinds are
        // logged and left unchanged, never thrown.
        if ((sourceParam instanceof DtScalarVariable) && 
            (targetParam instanceof DtScalarVariable)) {

            // If either side has the File type, the source value object itself is passed to
            // setValue; every other scalar is copied through its string form.
            if (sourceParam.getType().equals("com.elranex.datatype.File") ||
                    targetParam.getType().equals("com.elranex.datatype.File")) {
                ((DtScalarVariable)targetParam).getValueObj().setValue(
                        ((DtScalarVariable)sourceParam).getValueObj());
            }
            else {
                DtScalarVariable src = (DtScalarVariable) sourceParam;
                DtScalarVariable dest = ((DtScalarVariable)targetParam);
                dest.getValueObj().setValue(src.getValueObj().getAsString());
            }

        }
        else if ((sourceParam instanceof DtArrayVariable) &&
                (targetParam instanceof DtArrayVariable)) {

            final DtArrayVariable sourceArray = (DtArrayVariable)sourceParam;
            
            // The source array is read out as an array object and written into the target in one
            // call.
            VariableUtil.setArrayFromArrayObject((DtArrayVariable)targetParam,
                    VariableUtil.getArrayAsArrayObject(sourceArray));
        }
        else if ((sourceParam instanceof DtAggregateVariable) &&
                 (targetParam instanceof DtAggregateVariable)) {
            // Aggregates are only logged, so their target keeps its old contents.
            SysLog.log(0, 
                    ResMgr.getMessage(CLASS, 
                            -1,
                            "Synchronization of aggregate is not supported."));
        }
        else {
            // A mismatch logs two messages: first the variable name, then both runtime classes.
            SysLog.log(0, 
                    ResMgr.getMessage(CLASS, -1,
                            "The structures of source and destination for Variable '{0}' do not match.", 
                            sourceParam.getName()));
            SysLog.log(0, 
                    ResMgr.getMessage(CLASS, -1,
                            "Source type: {0}   Destination type: {1}", 
                            new Object[]{sourceParam.getClass(), targetParam.getClass()}));
        }
    }
    
}
