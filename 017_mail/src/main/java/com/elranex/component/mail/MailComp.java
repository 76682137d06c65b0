/*
 * Sends one e-mail at run time from the component's properties. execute reads seven properties
 * from the runtime environment and resolves symbols in the sender, server and subject values. It
 * then expands every "{var name}" recipient into the addresses held in the named context variable,
 * using the recursive helper. Body text and attachments are built through MailUtility, the server,
 * sender and recipient checks run, and the mail is sent. The recipientList field is shared between
 * execute and the recursive helper, so execute must reset it before any expansion adds to it.
 */
package com.elranex.component.mail;

import com.elranex.common.i18n.IString;
import com.elranex.component.mail.gui.Recipient;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.SubstitutionException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.List;

public class MailComp extends AbstractComponent {


    /**
     * Adds a recipient with the given mode for every scalar value found in the variable.
     * Arrays (up to three dimensions) and aggregates are walked recursively.
     *
     * @param v Variable holding the recipient addresses
     * @param mode Recipient mode given to every address found
     * @throws RtException If the variable has an unsupported structure or its values cannot be read.
     */
    private void substituteSymbolicParameters(Variable v, int mode) throws RtException {
        // The structure code picks the branch: 1 scalar, 2 array, 3 aggregate; any other code
        // throws.
        try {
            if (v.getStructure() == 1) { // scalar
                ScalarVariable sv = (ScalarVariable) v;

                // Each scalar adds exactly one Recipient carrying the caller's mode, appended in
                // the order it is reached.
                Recipient r = new Recipient( mode, sv.getValueObj().getAsString() );
                recipientList.add( r );
            }

            else if (v.getStructure() == 2) { // array
                ArrayVariable av = (ArrayVariable) v;
                int numdims = av.getNumDims();
                if (numdims == 1) {
                    // Dimensions are numbered from 1 for getDimSize1, while element indices passed
                    // to getElement start at 0.
                    int ub1 = av.getDimSize1(1);
                    for (int i1 = 0; i1 < ub1; i1++) {
                        Variable arrayItem = av.getElement(i1);
                        substituteSymbolicParameters(arrayItem, mode);
                    }
                }
                else if (numdims == 2) {
                    int ub1 = av.getDimSize1(1);
                    int ub2 = av.getDimSize1(2);
                    // Elements are visited in row-major order, so a 2x2 array yields recipients
                    // for (0,0), (0,1), (1,0), (1,1).
                    for (int i1 = 0; i1 < ub1; i1++) {
                        for (int i2 = 0; i2 < ub2; i2++) {
                            Variable arrayItem = av.getElement(i1, i2);
                            substituteSymbolicParameters(arrayItem, mode);
                        }
                    }
                }
                else if (numdims == 3) {
                    int ub1 = av.getDimSize1(1);
                    int ub2 = av.getDimSize1(2);
                    int ub3 = av.getDimSize1(3);
                    for (int i1 = 0; i1 < ub1; i1++) {
                        for (int i2 = 0; i2 < ub2; i2++) {
                            for (int i3 = 0; i3 < ub3; i3++) {
                                Variable arrayItem = av.getElement(i1, i2, i3);
                                substituteSymbolicParameters(arrayItem, mode);
                            }
                        }
                    }
                }
                else {
                    // Arrays with more than three dimensions, or fewer than one, cannot be
                    // expanded and abort the run.
                    throw new RtException(ResMgr.getMessage(CLASS, 89994, "Error making parameter subsitution"));
                }
            }


            else if (v.getStructure() == 3)  { // aggregate
                AggregateVariable av = (AggregateVariable) v;
                List memberList = av.getMemberList();
                // Aggregate members are visited in list order, and nested arrays or aggregates
                // recurse through the same method.
                for (int i = 0; i < memberList.size(); i++) {
                    Variable memberVar = (Variable) memberList.get(i);
                    substituteSymbolicParameters(memberVar, mode);
                }
            }
            else {
                throw new RtException(ResMgr.getMessage(CLASS, 89994, "Error making parameter subsitution"));
            }

        }
        catch (VariableException ve) {
            // The VariableException is kept as the cause so the underlying read failure stays
            // visible.
            throw new RtException(ve, ResMgr.getMessage(CLASS, 89994, "Error making parameter subsitution"));
        }
    }


    /**
     * Replaces the basic symbolic parameters in the value of a scalar variable
     * and stores the substituted value back into the variable.
     *
     * @param scalarVariable The variable to substitute
     * @param env Runtime environment used to resolve the symbols
     * @throws RtException If the substitution fails
     */
    private void substituteSymbolicParameters(ScalarVariable scalarVariable, RuntimeEnv env ) throws RtException {
        // Because the parameter is declared ScalarVariable, callers holding a ScalarVariable reach
        // this overload rather than the Variable one.
        try {
            String equation = scalarVariable.getValueObj().getAsString();
            String substitutedEq = VariableUtil.substituteBasicSymbolics(equation, env, false);

            // The substituted text overwrites the property's value, so every later read in execute
            // sees the resolved string.
            scalarVariable.getValueObj().setValue(substitutedEq);
            return;

        }
        catch (VariableException exp) {
            throw new RtException(exp, ResMgr.getMessage(CLASS, 89994, "Error making parameter subsitution"));
        }
        catch (SubstitutionException exp) {
            throw new RtException(exp, ResMgr.getMessage(CLASS, 89994, "Error making parameter subsitution"));
        }

    }


    /**
     * Rebuilt on every execute call, then filled first by expanded "{var ...}" recipients and
     * afterwards by the literal ones.
     */
    ArrayList recipientList;

    public void execute(RuntimeEnv ctxt) throws RtException
    {


        try {
            ScalarVariable addressFrom = (ScalarVariable) ctxt.getPropertyByTag("addressFrom");
            ScalarVariable addressMailServer = (ScalarVariable) ctxt.getPropertyByTag("addressMailServer");
            ScalarVariable subject = (ScalarVariable) ctxt.getPropertyByTag("subject");
            AggregateVariable recipients = (AggregateVariable) ctxt.getPropertyByTag("recipients");
            AggregateVariable attachments = (AggregateVariable) ctxt.getPropertyByTag("attachments");
            AggregateVariable bodyStrings1 = (AggregateVariable) ctxt.getPropertyByTag("bodyStrings");
            AggregateVariable bodyStyles1 = (AggregateVariable) ctxt.getPropertyByTag("bodyStyles");

            // Substitution runs before the emptiness checks below, so a symbol that resolves to
            // blank still stops the mail.
            substituteSymbolicParameters(addressFrom, ctxt);
            substituteSymbolicParameters(addressMailServer, ctxt);
            substituteSymbolicParameters(subject, ctxt);

            // Recipients given as "{var name}" are replaced by the addresses held in that variable
            recipientList = new ArrayList();
            ArrayList list = MailUtility.getRecipienList(recipients);
            for (int i=0; i<list.size(); i++)
            {
                // A recipient counts as a variable reference only if its trimmed address starts
                // with "{var " including the space.
                if (((Recipient)list.get(i)).getAddress().trim().startsWith("{var "))
                {
                    Recipient r = (Recipient)list.get(i);
                    String address = ((Recipient)list.get(i)).getAddress().trim();
                    // For "{var toList}" the name runs from index 5 to the last '}', giving
                    // "toList"; without a '}' substring throws and the outer catch wraps it.
                    String symbol  = address.substring(5,address.lastIndexOf('}'));
                    // The looked-up value is typed Variable, so the recursive overload runs, and
                    // every address found inherits the placeholder's mode.
                    Variable scalarVariable = ctxt.getContext().get(symbol);
                    substituteSymbolicParameters(scalarVariable, r.getMode());
                    // Removing shifts the next entry into index i, so i-- keeps it from being
                    // skipped.
                    list.remove(i);
                    i--;
                }
            }
            // Literal recipients are appended after the expanded ones, which fixes the final
            // recipient order.
            recipientList.addAll( list );

            String[] bodyStrings = new String[bodyStrings1.getValueList().size()];
            // Both arrays have the bodyStrings length and are filled in place by MailUtility as
            // index-matched pairs.
            String[] bodyStyles = new String[bodyStrings.length];
            MailUtility.getBodyStylesAndBodyStrings(bodyStrings1, bodyStyles1 , bodyStrings, bodyStyles);

            // if no mail server was specified, bail out
            if (addressMailServer.getValueObj().getAsString().trim().equals(""))
            {
                throw new RtException(new IString(CLASS, 67970, "No mail server specified - not sending mail"));
            }

            // If no "from" address was specified, bail out
            if (addressFrom.getValueObj().getAsString().trim().equals(""))
            {
                throw new RtException(new IString(CLASS, 49503, "No \"From\" address specified - not sending mail"));
            }

            // If no recipients were specified, bail
            if (recipientList.size() == 0)
            {
                // Unlike a missing server or sender, having no recipients only logs a warning and
                // returns without sending.
                ctxt.getJobLog().logWarn(new IString(CLASS, 52905, "No recipients specified - not sending any mail"));
                return;
            }
            
            // The body is built only after all three checks pass.
            String bodyText = MailUtility.getBodyText(bodyStrings, bodyStyles, ctxt, null);

            ArrayList list1 = new ArrayList();
            try {
                // Attachments are read by the tags "attachment0" to "attachmentN-1", with N the
                // value-list size; these are the tags MailEditor.apply writes.
                for (int i=0; i<attachments.getValueList().size(); i++)
                    list1.add(((ScalarVariable) attachments.getMemberByTag("attachment" + i)).getValueObj().getAsString());
            } catch (Exception e) {
                throw e;
            }
            
            ArrayList attachmentList = MailUtility.getAttachmentList(list1, ctxt, null);

        	MailUtility.sendMail(addressMailServer.getValueObj().getAsString(), // mail					
                    addressFrom.getValueObj().getAsString(), // from
                    subject.getValueObj().getAsString(), // subject
                    recipientList, bodyText, attachmentList);
        }
        catch (RtException rte) {
            // RtExceptions pass through unchanged so their specific messages survive; every other
            // exception is wrapped with its message inserted.
            throw rte;
        }
        catch (Exception e) {
            throw new RtException(e, ResMgr.getMessage(CLASS, 93983, "Failure Running Mail Component \"{0}\"", e.getMessage()));
        }

    }
    
    /**
     * Owner class used as the key for localized messages.
     */
    static private final transient Class CLASS = MailComp.class;
}
