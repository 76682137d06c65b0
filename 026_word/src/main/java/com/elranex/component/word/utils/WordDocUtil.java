package com.elranex.component.word.utils;

import com.elranex.common.io.IOUtil;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WordDocUtil {

    public static int CLOSE_NEVER = 0;
    public static int CLOSE_AFTER_JOB = 1;
    public static int CLOSE_AFTER_WORKITEM = 2;

    /**
     * Writes the file variable's content to the named file (the document's name, "Report.docx")
     * in the runtime local directory, replacing any existing file.
     */
    public static void writeFileToDisk(ScalarVariable varRef, String fileName)
            throws VariableException, RtException, IOException {
        File dir = SysRuntime.getRuntimeLocalDir();
        File wordFile = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(wordFile);
                InputStream in = ((FileValueType) varRef.getValueObj()).getHandler()
                        .getInputStream()) {
            IOUtil.copyStream(in, fos);
        }
    }

    /**
     * Example: "a.b[1]%" becomes "a_b_1]_". Closing brackets are kept.
     */
    public static String getValidFileName(String fileName) {
        return fileName.replace('.', '_')
                .replace('[', '_')
                .replace('%', '_');
    }

    /**
     * The name of the File parameter that holds the document: its name up to ".doc", or the whole
     * name where it has none, made valid. "Report.docx" gives "Report", "Report.dotx" "Report_dotx".
     */
    public static String getFileParameterName(String wordDoc) {
        int index = wordDoc.indexOf(".doc");
        return getValidFileName(index > 0 ? wordDoc.substring(0, index) : wordDoc);
    }

    /**
     * Rejects names that are empty or only whitespace, and any containing '[' or ']'.
     */
    public static boolean validateParamName(String fileName) {
        if ((fileName.trim().length() == 0) || (fileName.indexOf("[") >= 0)
                || (fileName.indexOf("]") >= 0)) {
            return false;
        }

        return true;
    }
}
