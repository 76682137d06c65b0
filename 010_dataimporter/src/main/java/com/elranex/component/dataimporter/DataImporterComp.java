/*
 * Imports a delimited text file one line at a time and runs a subflow for each data line. For each
 * line, selected column values are copied into scalar variables of a new subflow context. The
 * subflow is then run, and when it finishes, its output context is mapped back into this
 * component's context. Settings come from component properties: file name, delimiter, start row, a
 * skip-bad-rows flag, and a Column Map aggregate. The Column Map holds parallel Refs and Indexes
 * arrays that pair variable paths with zero-based column positions. Rows that are short, fail to
 * load or whose subflow fails are logged and skipped or halt the import, depending on the flag;
 * empty rows are always skipped, and a cancelled subflow always halts.
 */
package com.elranex.component.dataimporter;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Executor;
import com.elranex.sdk.runtime.RtCancelledException;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtInterruptedException;
import com.elranex.sdk.runtime.RtSubflowFailedException;
import com.elranex.sdk.runtime.RtUtils;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.SubflowResults;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.DataImporterUtils;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DataImporterComp extends AbstractComponent
{
    /**
     * Owner class passed with the message number to every IString built in this class.
     */
    private static final transient Class CLASS = DataImporterComp.class;


    /**
     *  Import data from a file.
     */

    public void execute (RuntimeEnv re)
        throws RtException
    {
        try
        {
            String fileName = re.getScalarPropertyByTag ("Data File Name"
                 ).getValueObj().getAsString();

            // Only the first character of the Delimiter property is used. An empty string makes
            // charAt throw, which the outer catch reports as the internal-error RtException.
            char delim = re.getScalarPropertyByTag ("Delimiter"
                 ).getValueObj().getAsString().charAt (0);

            long row = re.getScalarPropertyByTag ("Start Row"
                 ).getValueObj().getAsInt();

            boolean skipBadRows = re.getScalarPropertyByTag ("Skip Bad Rows"
                 ).getValueObj().getAsBoolean();

            // Refs and Indexes are read as parallel arrays. Their common length is taken from Refs
            // alone.
            AggregateVariable cmap = re.getAggregatePropertyByTag ("Column Map");
            ArrayVariable refs = cmap.getArrayMemberByTag ("Refs");
            ArrayVariable indexes = cmap.getArrayMemberByTag ("Indexes");
            int arraySize = refs.getSize();
            // An empty column map is rejected before the file is touched.
            if (arraySize < 1)
            {
                // EXCEPTION: Cannot import data - columns have not been properly mapped to parameters.
                throw new RtException (
                    new IString (CLASS, 75790,
                        "Cannot import data - columns have not been properly mapped to parameters."));
            }

            File dataFile = new File (fileName);
            // Checks run in order: existence, then directory, then readability. A missing path is
            // reported as missing rather than unreadable.
            if ( ! dataFile.exists())
            {
                // EXCEPTION: Cannot import data - "{0}" does not exist.
                throw new RtException (
                    new IString (CLASS, 28918,
                        "Cannot import data - \"{0}\" does not exist.", fileName));
            }
            else
            if (dataFile.isDirectory())
            {
                // EXCEPTION: Cannot import data - "{0}" is a directory, not a data file.
                throw new RtException (
                    new IString (CLASS, 5355,
                        "Cannot import data - \"{0}\" is a directory, not a data file.", fileName));
            }
            else
            if ( ! dataFile.canRead())
            {
                // EXCEPTION: Cannot import data - "{0}" is not readable.
                throw new RtException (
                    new IString (CLASS, 90077,
                        "Cannot import data - \"{0}\" is not readable.", fileName));
            }

            /* Extract some values in convenient form. */

            String[] names = new String[arraySize];
            int[] indexes_int = new int[arraySize];

            for (int i=0; i < arraySize; i++)
            {
                names[i] = refs.getValueObj (i).getAsString();
                // getAsInt yields a long here, which is narrowed to int for use as an array
                // subscript.
                indexes_int[i] = (int) indexes.getValueObj (i).getAsInt();
            }

            // FileReader decodes with the platform default charset. Once opened, the reader is
            // closed in the finally block on every path.
            BufferedReader rdr = new BufferedReader (new FileReader (dataFile));

            String line;

            try
            {
                /* Skip over any non-data lines in the file. */

                for (int i=0; i < row; i++)
                {
                    // Running out of lines while skipping is an error, so a Start Row past the end
                    // of the file fails instead of importing nothing.
                    if (rdr.readLine() == null)
                    {
                        // EXCEPTION: End-of-file reached while skipping non-data lines in "{0}".
                        throw new RtException (
                            new IString (CLASS, 25687,
                                "End-of-file reached while skipping non-data lines in \"{0}\".", fileName));
                    }
                }

                /* Read each line and stash the values into the data import subflow. */

                Executor exec = re.getExecutor();

                // The rows label lets the per-value catch abandon the whole row. Because row++
                // sits in the for update, it also runs on each continue, so row numbers stay tied
                // to physical lines.
                rows: for (; (line = rdr.readLine()) != null; row++)
                {
                    // The inherited executionThread is checked once per line, before the line is
                    // parsed.
                    if (executionThread.isInterrupted())
                    {
                        // EXCEPTION: Import of data from "{0}" interrupted.
                        throw new RtInterruptedException (
                            new IString (CLASS, 6875,
                                "Import of data from \"{0}\" interrupted.", fileName));
                    }
                    // Empty lines are logged at info level and skipped whatever Skip Bad Rows
                    // says.
                    if (line.length() < 1)
                    {
                        // Row {0} has no data.
                        re.getJobLog().logInfo (
                            new IString (CLASS, 88059,
                                "Row {0} has no data.", new Long (row)));
                        continue;
                    }
                    String[] arrayVal = DataImporterUtils.split (line, delim);
                    if (arrayVal == null)
                    {
                        // Row {0} has no data.
                        re.getJobLog().logInfo (
                            new IString (CLASS, 88059,
                                "Row {0} has no data.", new Long (row)));
                        continue;
                    }
                    else
                    if (arrayVal.length <= indexes_int[arraySize - 1])
                    {
                        // Reached when the row has no value at the last mapped column. With
                        // Indexes {0,2,5}, a row needs 6 values, so a 5-value row lands here. Only
                        // the last entry is compared; any earlier index beyond the row fails per
                        // value in the catch below.
                        if ( ! skipBadRows)
                        {
                            // EXCEPTION: Row {0} has too few values - data import halted.
                            throw new RtSubflowFailedException (
                                new IString (CLASS, 60931,
                                    "Row {0} has too few values - data import halted.", new Long (row)));
                        }
                        re.getJobLog().logWarn (
                            new IString (CLASS, 77558,
                                "Row {0} has too few values.", new Long (row)));
                        continue;
                    }
                    // A new subflow context is created for each row and filled completely before
                    // the subflow starts.
                    Context ctx = exec.createSubflowContext();
                    for (int i=0; i < arraySize; i++)
                    {
                        try
                        {
                            // Any failure here (no such variable, not a scalar, column out of
                            // range, value rejected) lands in the catch below. With Skip Bad Rows
                            // on, the row is warned of and passed over.
                            Value val = ((ScalarVariable) VariableUtil.findVariable (
                                ctx, names[i])).getValueObj();
                            // Values whose variable is numeric are passed through
                            // DataImporterUtils.stripThousands first; all others receive the raw
                            // column text.
                            if (val.isNumericallyRepresentable())
                            {
                                val.setValue (DataImporterUtils.stripThousands (arrayVal[indexes_int[i]]));
                            }
                            else
                            {
                                val.setValue (arrayVal[indexes_int[i]]);
                            }
                        }
                        catch (Exception e)
                        {
                            if ( ! skipBadRows)
                            {
                                // EXCEPTION: Cannot import row {0} value for parameter "{1}" - data import halted.
                                throw new RtSubflowFailedException (e,
                                    new IString (CLASS, 63369,
                                        "Cannot import row {0} value for parameter \"{1}\" - data import halted.",
                                        new Object[] {new Long (row), names[i]}));
                            }
                            re.getJobLog().logWarn (e,
                                new IString (CLASS, 55709,
                                    "Cannot import row {0} value for parameter \"{1}\".",
                                    new Object[] {new Long (row), names[i]}));
                            // Abandons the partly filled context without running the subflow, and
                            // moves on to the next line.
                            continue rows;
                        }
                    }
                    // The subflow is run and awaited before the next line is read, so rows are
                    // processed one at a time in file order.
                    SubflowResults results = exec.waitForSubflow (exec.runSubflow (ctx));

                    /* Get the saved input variables from the subflow and stash them back into
                     * the application.
                     */

                    switch (results.getCc())
                    {
                        case 10:    // subflow finished
                            RtUtils.mapContext (re.getContext(), results.getOutputContext());
                            break;
                        case 20:    // subflow cancelled
                            // Cleanup happens here because the throw skips the shared discard at
                            // the bottom of the loop.
                            results.discardResultContexts();
                            exec.discardSubflowResults (results.getSubflowId());
                            // EXCEPTION: Data import was cancelled at row {0}.
                            throw new RtCancelledException (
                                new IString (CLASS, 5172,
                                    "Data import was cancelled at row {0}.", new Long (row)));
                        default:
                        {
                            // Any result code other than 10 or 20 counts as bad data. When
                            // skipping, the warning is logged and control falls through to the
                            // shared cleanup below.
                            if ( ! skipBadRows)
                            {
                                results.discardResultContexts();
                                exec.discardSubflowResults (results.getSubflowId());
                                // EXCEPTION: Data import encountered bad data at row {0} and halted.
                                throw new RtSubflowFailedException (
                                    new IString (CLASS, 39287,
                                        "Data import encountered bad data at row {0} and halted.", new Long (row)));
                            }
                            re.getJobLog().logWarn (
                                new IString (CLASS, 43582,
                                    "Data import encountered bad data at row {0}.", new Long (row)));
                        }
                    }
                    // Reached after a finished subflow or a skipped failure. The two throwing
                    // branches perform this cleanup themselves.
                    results.discardResultContexts();
                    exec.discardSubflowResults (results.getSubflowId());
                }
            }
            catch (RtException e)
            {
                // Rethrown unchanged so that runtime exceptions, including the interrupted,
                // cancelled and subflow-failed ones, keep their type and message.
                throw e;
            }
            catch (IOException e)
            {
                // EXCEPTION: File I/O error encountered while importing data from "{0}".
                throw new RtException (e,
                    new IString (CLASS, 35227,
                        "File I/O error encountered while importing data from \"{0}\".", fileName));
            }
            finally
            {
                // An IOException from close escapes this try and is wrapped by the outer catch as
                // the internal-error RtException.
                rdr.close();
            }
        }
        catch (RtException e)
        {
            // This catch stops the outer Exception handler from rewrapping runtime exceptions as
            // internal errors.
            throw e;
        }
        catch (Exception e)
        {
            // EXCEPTION: Internal error encountered while importing data.
            throw new RtException (e,
                new IString (CLASS, 66776,
                    "Internal error encountered while importing data."));
        }
    }
}
