/*
 * Builds one HTML summary of a component's recorded runs. For each result row it reads the file
 * held in the "Execution Summary" member of the "DOE Results" aggregate parameter, removes that
 * file's own html/body wrapper, and joins the bodies into one document. When a file is missing,
 * too short or unreadable, it substitutes a "No summary available" message for that run. With more
 * than 10 rows, only the first and last runs are shown. The data view is given every parameter of
 * the component, and no results views are provided.
 */
package com.elranex.component.noiseanalysis;

import com.elranex.common.ChainableException;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.AbstractSystemExtension;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.PostProcessor;
import com.elranex.sdk.runtime.RunResultData;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.visual.VisualContainer;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NoiseAnalysisPostProcessor extends AbstractSystemExtension implements PostProcessor {
    private static final transient Class<NoiseAnalysisPostProcessor> CLASS = NoiseAnalysisPostProcessor.class;

    @Override
    public String getSummary(RunResultData data) throws IException {

        StringBuffer summaryText = new StringBuffer();

        summaryText.append("<html><body>");

        try {

            int numEvals = data.getNumRows();

            // With no rows the result is an empty string, not an empty html document.
            if (numEvals == 0) {
                return "";
            }

            for (int i = 0; i < numEvals; i++) {
                String summary = "";
                boolean showAlternateMsg = false;
                InputStream summaryStream = null;

                try {
                    AggregateVariable resultsAV =
                        (AggregateVariable) data.getComponent().getParameterByTag("DOE Results");
                    FileValueType summaryV_value =
                        (FileValueType) data.getValue(i, resultsAV.getScalarMember("Execution Summary"));

                    if (summaryV_value != null) {
                        // Obtain an input stream on the summary file.
                        summaryStream = summaryV_value.getHandler().getInputStream();
                        try {
                            // Decodes the file with its own data encoding. If the read fails,
                            // summary stays "" and falls into the too-short branch below.
                            summary = new String(IOUtil.readStream(summaryStream, 5), summaryV_value.getDataEncoding());
                        } catch (Exception e) {
                            // summary stays empty; its length is checked below
                            SysLog.getLog().logError(
                                e,
                                new IString(CLASS, 65165, "Error retrieving summary."));
                        }

                        // 26 is the combined length of "<html><body>" (12) and "</body></html>"
                        // (14), so anything this short or shorter holds no content beyond the
                        // wrapper.
                        if (summary.length() > 26) {
                            if (summary.startsWith("<html><body>")) {
                                // Strips the 12-character prefix and the last 14 characters so
                                // bodies can be nested in the outer document; for example
                                // "<html><body>Hi</body></html>" (28 chars) becomes "Hi". A
                                // summary not starting with the prefix is appended unchanged.
                                summary = summary.substring(12, summary.length() - 14);

                                // The note is prepended only to the first run's summary, and only
                                // when that summary had the html wrapper.
                                if (i == 0 && numEvals > 10) {
                                    String msg =
                                        ResMgr.getMessage(
                                            CLASS,
                                            65629,
                                            "NOTE: Since this component was executed more" +
                                                " than 10 times, only the first and last summary will be shown.  "
                                                + "Each summary can be viewed separately, but not in one"
                                                + " concatenated list.");
                                    summary = "<b>" + msg + "</b><br>" + summary;
                                }
                            }
                        } else { // summary length is less than 27
                            summary =
                                ResMgr.getMessage(
                                    CLASS,
                                    65563,
                                    "<p>No summary available");
                            showAlternateMsg = true;
                        }
                    } else { // summaryV_value is null
                        String execSummaryPar = "Execution Summary";
                            // The hint about saving the file parameter names "Execution Summary"
                            // explicitly, so it must match the member name read above.
                            summary =
                                ResMgr.getMessage(
                                    CLASS,
                                    51670,
                                    "<p>No summary available." +
                                    "<p>If the job is still running, the summary will be available when it completes." +
                                    "<p>(Make sure that the " +
                                    execSummaryPar +
                                    " file parameter is defined to be saved to the results database.)");
                        showAlternateMsg = true;
                    }
                } catch (Exception e) {
                    showAlternateMsg = true;
                    summary =
                        ResMgr.getMessage(
                            CLASS,
                            65563,
                            "<p>No summary available");

                    // Chains containing a missing file, missing variable element or variable error
                    // are logged only as a warning, with the component's display name appended to
                    // the message. Any other exception is logged as an error.
                    if ((e instanceof ChainableException)
                        && ((((ChainableException) e).containsType(FileNotFoundException.class))
                            || (((ChainableException) e).containsType(VarElementNotFoundException.class))
                            || (((ChainableException) e).containsType(VariableException.class)))) {
                        String beError =
                            ResMgr.getMessage(
                                CLASS,
                                44756,
                                "The current job does not contain a summary file for {0}." +
                                " This occurs when the noise analysis did not execute, " +
                                "the job was exported without including files, or the file cannot be accessed for any other reason.",
                                metaModel.getDisplayName());
                        SysLog.logWarn(beError);
                        summary = summary + "<br><br>" + beError;
                    } else {
                        SysLog.getLog().logError(
                            e,
                            new IString(CLASS, 65165, "Error retrieving summary."));
                    }

                } finally {
                    // A failure while closing escapes to the outer catch, which ends the loop with
                    // the error text.
                    if (summaryStream != null) {
                        summaryStream.close();
                    }
                }

                // When there are several runs, every fallback message, including the detailed ones
                // above, is replaced by a short numbered line; run numbers start at 1.
                if (showAlternateMsg && numEvals > 1) {
                    summary =
                        ResMgr.getMessage(
                            CLASS,
                            51388,
                            "<p>No summary available for run #{0}",
                            String.valueOf(i + 1));
                }

                summaryText.append(summary);

                if (i == 0 && numEvals > 10) {
                    // For example, with numEvals 15: after row 0, i becomes 13, the loop increment
                    // makes it 14, the last row, and the loop then ends. So exactly two summaries
                    // are shown.
                    i = numEvals - 2; // - 2 because i gets incremented again before the loop check
                }

                summaryText.append("<p>");
            }
        } catch (Exception e) {
            summaryText.append("ERROR building summary\n\n");
            summaryText.append(e.getMessage());
        }

        summaryText.append("</body></html>");

        return summaryText.toString();
    }

    @Override
    public List<VariableReference> getVariablesForDataView(DtComponent comp) throws DtModelException, VariableException {
        List<VariableReference> refs = new ArrayList<VariableReference>();
        // The parameter list is cast through a raw List to treat its elements as Variables; one
        // reference is made per parameter, in list order.
        for (Variable p : (List<Variable>) (List) comp.getParameterList()) {
            refs.add(new VariableReference(p));
        }
        return refs;
    }

    /**
     * Always returns null, so this post-processor contributes no results views.
     */
    @Override
    public List<Component> getResultsViews(DtComponent component, String purposeTag, VisualContainer container)
        throws IException {
        return null;
    }

}
