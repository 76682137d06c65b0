/*
 * Copies a resource from the class path, byte for byte, into a file that must already exist,
 * replacing that file's content. Data flows through 32 KiB buffered streams in 32 KiB chunks.
 */
package com.elranex.component.abaqus.util;

import com.elranex.sdk.resmgr.ResMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileExtractor {

    private static final transient Class<FileExtractor> CLASS = FileExtractor.class;
     
    private static final int BUFFER_SIZE = 32 * 1024; 
    
    /**
     * Class.getResourceAsStream resolves source against this class, so a name without a leading
     * '/' is looked up in this class's package.
     */
    public static void unpack(String source, File outputFile) throws IOException {
        BufferedInputStream in = null; 
        BufferedOutputStream out = null;
        
        try {
            // The target must already be a regular file; a missing path or a directory fails here
            // before anything is read.
            if(!outputFile.isFile()) {
                throw new IOException(
                    "\"" + outputFile.getAbsolutePath() + "\"" + 
                    ResMgr.getMessage(CLASS, 90988, "does not exist or is not a file.")
                ); 
            }
            
            InputStream resourceAsStream_ = CLASS.getResourceAsStream(source); 

            if(resourceAsStream_ == null) {
               throw new IOException(ResMgr.getMessage(CLASS, 63923, "Could not find the resource: ") + source);
            }
            
            in = new BufferedInputStream(resourceAsStream_, BUFFER_SIZE);
            // FileOutputStream truncates the existing file, so the old content is replaced, not
            // appended to.
            out = new BufferedOutputStream(new FileOutputStream(outputFile), BUFFER_SIZE); 
            
            byte[] buffer = new byte[BUFFER_SIZE]; 
            int len; 

            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, len); 
            }

            // On success the stream is closed here and set to null so the finally block skips it;
            // an error from this close propagates to the caller.
            out.flush();
            out.close();
            out = null;

        } finally {
            // The stream is still open here only after a failure; flush and close errors are
            // swallowed so the first exception is the one thrown.
            if(out != null) {
                try {
                    out.flush(); 
                } catch (IOException ioe) {
                    // Nothing to do here, just ignore this exception. 
                }

                try {
                    out.close(); 
                } catch (IOException ioe) {
                    // Nothing to do here, just ignore this exception.
                }
            }

            if(in != null) {
                try {
                    in.close(); 
                } catch (IOException ioe) {
                    // Nothing to do here, just ignore this exception.
                }
            }
        }
    }


}
