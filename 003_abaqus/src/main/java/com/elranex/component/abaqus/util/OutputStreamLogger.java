package com.elranex.component.abaqus.util;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.resmgr.ResMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class OutputStreamLogger extends ByteArrayOutputStream {
    private static final transient Class CLASS = OutputStreamLogger.class;

    private String logPrefix;
    private int severity;
    private int nLines;
    private int linesRead;
    private String encoding;
    private Log logger;

    private String[] tailLines;
    private int tailIndex;

    public OutputStreamLogger(String logPrefix, int severity, int nLines, String encoding, Log logger) {
        // Check args
        if (logPrefix == null || nLines < 1 || logger == null) {
            throw new IllegalArgumentException("Missing required argument.");
        }

        // Initialize object

        this.logPrefix = logPrefix;
        this.severity = severity;
        this.nLines = nLines;
        this.encoding = encoding;
        this.logger = logger;
        linesRead = 0;
        tailLines = null;
    }


    // Log the line as long as we haven't reached the threshold.
    // If the threshold was reached, store the lines for later.
    private void logLine(int off, int len) {
        // NB: len may be *zero* and that's allowable (outputs just a blank line)

        String line = null;

        if (encoding == null) {
            line = new String(buf, off, len);
        }
        else {
            try {
                line = new String(buf, off, len, encoding);
            }
            catch (UnsupportedEncodingException undExc) {
                // given encoding isn't supported, log the string raw
                line = new String(buf, off, len);
            }
        }

        if (linesRead < nLines) {
            actuallyLogLine(line);
        }
        else {
            if (tailLines == null) {
                tailLines = new String[nLines];
                tailIndex = 0;
            }

            tailIndex = (tailIndex+1) % nLines;
            tailLines[tailIndex] = line;
        }

        linesRead++;
    }


    private void actuallyLogLine(String line) {
        logger.log(severity, new IString(CLASS, -1, logPrefix + line));
    }


    public synchronized void close() throws IOException {
        super.close();

        // Log any partial line still left in the buffer
        if (count > 0) {
            logLine(0, count);
            count = 0;
        }

        // Now write the last lines, limiting by nLines
        if (tailLines == null) {
            return;
        }

        int sizeFromEnd = linesRead - (2*nLines);

        if (sizeFromEnd > 0) {
            actuallyLogLine(ResMgr.getMessage(CLASS, 0x2759, " [ {0} lines not written ]",
                    new Integer(sizeFromEnd)));
        }

        int index = tailIndex;
        do {
            index = (index+1) % nLines;

            if (tailLines[index] != null) {
                actuallyLogLine(tailLines[index]);
            }
        }
        while (index != tailIndex);

        tailLines = null;
    }


    public synchronized void write(byte[] data, int off, int len) {
        super.write(data, off, len);
        maybeLog(len);
    }


    public synchronized void write(int b) {
        super.write(b);
        maybeLog(1);
    }


    // Looks for newlines added with the new data.
    // If any found, logs the corresponding lines.
    // Trims any logged data from the buffer.
    private void maybeLog(int newLen) {
        int lastEol = 0;
        int index = count - newLen;

        while (index < count) {
            if (buf[index] == '\n') {
                // Found a newline at index.
                int eol = index;

                if (eol > 0 && buf[eol-1] == '\r') {
                    // CR-LF end of line. Taking CR as part of line would
                    // result in a weird-looking blank list at the end,
                    // perhaps among other unintended bad side-effects.
                    eol--;
                }

                // Log the line.
                logLine(lastEol, eol-lastEol);

                // Next line (if any) starts after eol
                lastEol = index+1;
            }
        
            index++;
        }

        if (lastEol > 0) {
            // Remove data we've already logged (lastEol chars up to lastEol).
            System.arraycopy(buf, lastEol, buf, 0, count-lastEol);
            count -= lastEol;
        }
    }
}
