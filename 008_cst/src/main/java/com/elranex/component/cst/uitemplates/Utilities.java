/*
 * Turns a byte buffer into text and back by zipping it into a temporary file and writing each zip
 * byte as two hex digits, then reversing both steps. It also copies a component by writing its
 * model to a string and reading it back. It can also make a destination component's parameters and
 * properties match those of a source component. UITemplates uses these in this order: createClone
 * when an editor opens, then syncParamsAndProps on apply, with the clone as source and the edited
 * component as destination. copyValue is the per-variable step of that sync and picks a copy
 * method by the structure of both variables.
 */
package com.elranex.component.cst.uitemplates;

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

public final class Utilities
{
    private static final transient Class<?> CLASS = Utilities.class;
    
    private Utilities() { }
    
    
    // table for quick conversion of a byte to a String hex digit.
    private static final char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7',
                                       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Puts the whole buffer into one zip entry named "xml" at best compression, then reads the zip
     * file back in 1024-byte chunks. Each byte becomes two uppercase hex digits, so the result is
     * twice the zip file's length, not the input's.
     */
    public static String encodeToAlphanumerics(final byte[] buffer) throws IOException
    {
        File tempZip = File.createTempFile("Tmp", ".zip");
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tempZip));
        zipOut.setLevel(Deflater.BEST_COMPRESSION);
        ZipEntry ze = new ZipEntry("xml");
        // With the size set, the zip stream compares it against the bytes actually written when
        // the entry is closed and throws if they differ.
        ze.setSize(buffer.length);
        zipOut.putNextEntry(ze);
        zipOut.write(buffer);
        zipOut.closeEntry();
        // The zip must be finished and closed before it is read back below, or its trailing
        // directory would be missing from the file.
        zipOut.finish();
        zipOut.flush();
        zipOut.close();
        byte[] readBuffer = new byte[1024]; // read buffer
        StringBuffer encodedString = new StringBuffer();
        FileInputStream fIn = new FileInputStream(tempZip);
        int nRead = fIn.read(readBuffer);
        while (nRead != -1)
        {
            for (int i = 0; i < nRead; i++)
            {
                byte readByte = readBuffer[i];
                // The byte is widened to a sign-extended int, and the masks keep only its low
                // eight bits. A negative byte such as -1 (0xFF) therefore gives nibbles 15 and 15,
                // "FF", rather than a negative table index.
                int highNibble = (readByte & 0x00f0) >> 4;
                int lowNibble = (readByte & 0x000f);
                encodedString.append(hex[highNibble]);
                encodedString.append(hex[lowNibble]);
            }
            nRead = fIn.read(readBuffer);
        }
        fIn.close();
        tempZip.delete();

        return encodedString.toString();
    }

    /**
     * Reverses encodeToAlphanumerics: each pair of digits becomes one byte of a temporary zip
     * file, and the data of that file's first entry is returned. The input must have even length
     * and use only 0-9 and uppercase A-F, as the encoder produces.
     */
    public static byte[] decodeFromAlphanumerics(final String stringBuffer) throws IOException
    {
        File tempZip = File.createTempFile("Tmp", ".zip");
        // write the decoded buffer to a file
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempZip), 1024);
        // convert string buffer into hex characters
        char[] ch = new char[stringBuffer.length()];

        stringBuffer.getChars(0, stringBuffer.length(), ch, 0);

        // Undo the hex encoding
        for (int cnt = 0; cnt < ch.length; cnt += 2)
        {
            char highDigit = ch[cnt];
            char lowDigit = ch[cnt + 1];
            // Digits up to '9' lose 48 (the code of '0') and letters lose 55, so 'A' (65) maps to
            // 10. For example "3C" gives (3 << 4) + 12 = 60.
            int byteVal = ((((highDigit <= '9') ? (highDigit - 48)
                : (highDigit - 55)) << 4) + ((lowDigit <= '9') ? (lowDigit - 48) : (lowDigit - 55)));

            out.write((byte)byteVal);
        }

        out.flush();
        // The file must be fully written and closed before ZipInputStream opens it below.
        out.close();

        ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
        byte[] read_buf = new byte[1024];
        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(tempZip));
        // Only the first entry is read, which matches the single entry the encoder writes.
        zipIs.getNextEntry();
        int len = 0;
        // ZipInputStream.available() returns 0 only once the entry's end is reached. A read that
        // returns -1 (the end, or no entry at all) ends the loop.
        while ((zipIs.available() != 0))
        {
            len = zipIs.read(read_buf, 0, read_buf.length);
            if ((len == -1))
            {
                break;
            }
            byteArrayOutStream.write(read_buf, 0, len);
        }
        zipIs.close();
        tempZip.delete();

        byte[] buffer = byteArrayOutStream.toByteArray();
        byteArrayOutStream.close();

        return buffer;
    }
    
    
    /**
     * Creates a copy of the component by writing its model and reading it back.
     * 
     * @param component the component to copy
     * @return the copied root component
     * @throws SDKException if writing or reading the model fails
     */
    public static DtComponent createClone(final DtComponent component) throws SDKException
    {
        // writeRootOnly is set before writeModel so the option is in effect for the write. Any
        // exception, including a runtime one, is rethrown wrapped in SDKException.
        try
        {
            StringWriter writer = new StringWriter();
            ModelWriter mw = new ModelWriter();
            ModelReader mr = new ModelReader(null);
            mw.writeRootOnly();
            mw.writeModel(writer, component);
            String s = writer.toString();
            return mr.readModel(new StringReader(s)).getRootComponent();
        }
        catch (Exception e)
        {
            throw new SDKException(e);
        }
    }

    /**
     * Works in two passes. The first pass walks source's parameters, then its properties: a
     * same-named destination variable gets the value copied in, and a missing one is added as a
     * clone of the source's runtime variable, ID included. The second pass removes every
     * destination parameter or property whose name source lacks. The raw List cast lets the
     * returned lists be iterated as DtVariable.
     */
    @SuppressWarnings("unchecked")
    public static void syncParamsAndProps(final DtComponent source, final DtComponent destination)
        throws SDKException
    {
        try
        {
            for (DtVariable in : (List<DtVariable>)(List)source.getParameterList())
            {
                String varName = in.getName();

                if (destination.hasParameter(varName))
                {
                    copyValue(in, destination.getParameter(varName));
                }
                else
                {
                    destination.addParameter(DtModelManager.createVariable(
                        DtUtils.cloneVariableAndID(in.getRuntimeVariable())));
                }
            }

            for (DtVariable in : (List<DtVariable>)(List)source.getPropertyList())
            {
                String varName = in.getName();

                if (destination.hasProperty(varName))
                {
                    copyValue(in, destination.getProperty(varName));
                }
                else
                {
                    destination.addProperty(DtModelManager.createVariable(
                        DtUtils.cloneVariableAndID(in.getRuntimeVariable())));
                }
            }

            // remove Parameters and Properties that are not present in the
            // source
            ArrayList<String> a = new ArrayList<String>();

            for (DtVariable param : (List<DtVariable>)(List)destination.getParameterList())
            {
                String name = param.getName();

                if (!source.hasParameter(name))
                {
                    a.add(name);
                }
            }

            // Names are collected first and removed afterwards, so the destination's list is never
            // changed while it is being iterated.
            for (String name : a)
            {
                destination.removeParameter(name);
            }

            // The same list is reused for properties and must be cleared, or parameter names would
            // also be removed as properties.
            a.clear();
            for (DtVariable prop : (List<DtVariable>)(List)destination.getPropertyList())
            {
                if (!source.hasProperty(prop.getName()))
                {
                    a.add(prop.getName());
                }
            }

            for (String name : a)
            {
                destination.removeProperty(name);
            }
        }
        catch (DtModelException e)
        {
            throw new SDKException(e);
        }
        catch (VariableException e)
        {
            throw new SDKException(e);
        }
        catch (CloneNotSupportedException e)
        {
            throw new SDKException(e);
        }
    }
    
    /**
     * Copies in place by structure, and none of its branches throws for unsupported cases. For two
     * scalars whose types are both not the File type, the value goes through its string form, so
     * the destination's value object parses it. If either is the File type, the value object
     * itself is handed over. Arrays are copied through an array object. Two aggregates, or a pair
     * whose structures differ (such as scalar and array), are only logged, and the destination
     * keeps its old value.
     */
    private static void copyValue(final DtVariable inVariable, final DtVariable outVariable)
        throws VariableException
    {
        if (inVariable instanceof DtScalarVariable && outVariable instanceof DtScalarVariable)
        {
            if (!inVariable.getType().equals("com.elranex.datatype.File")
                && !outVariable.getType().equals("com.elranex.datatype.File"))
            {
                DtScalarVariable in = (DtScalarVariable)inVariable;
                ((DtScalarVariable)outVariable).getValueObj().setValue(in.getValueObj().getAsString());
            }
            else
            {
                DtScalarVariable in = (DtScalarVariable)inVariable;
                ((DtScalarVariable)outVariable).getValueObj().setValue(in.getValueObj());
            }
        }
        else if (inVariable instanceof DtArrayVariable && outVariable instanceof DtArrayVariable)
        {
            DtArrayVariable in = (DtArrayVariable)inVariable;
            VariableUtil.setArrayFromArrayObject((DtArrayVariable)outVariable, VariableUtil.
                getArrayAsArrayObject(in));
        }
        else if (inVariable instanceof DtAggregateVariable
            && outVariable instanceof DtAggregateVariable)
        {
            SysLog.log(0, ResMgr.getMessage(CLASS, -1,
                "Synchronization of aggregate is not supported."));
        }
        else
        {
            SysLog.log(0, ResMgr.getMessage(CLASS, -1,
                "The structures of source and destination for Variable '{0}' do not match.",
                inVariable.getName()));
            SysLog.log(0, ResMgr.getMessage(CLASS, -1,
                "Source type: {0}   Destination type: {1}", new Object[] {inVariable.getClass(),
                 outVariable.getClass()}));
        }
    }
    
}
