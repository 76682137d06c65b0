/*
 * Acts as the design-time handler for a mail component whose properties include addressFrom,
 * addressMailServer, subject, recipients, attachments, bodyStrings and bodyStyles. When a variable
 * of the component is renamed, modelChanged rewrites the attachment entries and the body strings
 * styled "parameter" that named the old variable, keeping any member path or subscript that
 * follows it. validate resolves those same references through validateParam, getVariable and
 * doesVariableExits, then checks that a sender, a mail server, at least one recipient and some
 * body text are set, adding ValidationResult entries to the caller's list. getUsedParameters
 * reports the parameter names the properties refer to, with subscripts stripped. The cached
 * property fields are filled by addedToModel and cleared by destroy, so validate depends on
 * addedToModel having run first; the inner MailComponentFixable can open dialogs that create a
 * missing variable along a dotted path.
 */
package com.elranex.component.mail;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.NewVariableDialog;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

public class MailHandler extends DefaultComponentHandler
{
    /**
     * Assigned in the static initializer at the end of the class and passed as the resource class
     * to every IString and ResMgr message lookup below.
     */
    private static final transient Class CLASS;
    
    /**
     * Property references cached by addedToModel and set to null by destroy; validate reads
     * addressFrom, addressMailServer and recipients from here without looking them up again.
     */
    private ScalarVariable addressFrom;
    private ScalarVariable addressMailServer;
    private AggregateVariable recipients;
    /**
     * Unlike the other cached fields, bodyStrings and bodyStyles are also reloaded from the
     * component at the start of each validate call.
     */
    private AggregateVariable bodyStrings;
    private AggregateVariable bodyStyles;
    

    /**
     * Calls super first, then reacts to two cases: a batch event, whose accumulated events are
     * replayed one by one through this same method, and a rename of one of this component's
     * variables, where the event's old value holds the previous name and the model element already
     * carries the new one. Any exception anywhere in the body is swallowed, so a failure part-way
     * leaves the rewrites made so far in place and skips the rest without a report.
     */
    public void modelChanged(final DtModelEvent dtModelEvent) throws DtModelException, VariableException {
        try {
			super.modelChanged(dtModelEvent);

			// Event type 10 carries accumulated events; each is handled recursively, so nested
			// batches are unrolled too.
			if (dtModelEvent.getEventType() == 10) {
				final Iterator iterator = dtModelEvent.getAccumulatedEvents().iterator();
				while (iterator.hasNext()) {
					this.modelChanged((DtModelEvent) iterator.next());
				}
			}
			else if (dtModelEvent.getParentCompForEvent() == this.myComponent && dtModelEvent.getEventType() == 3 && dtModelEvent.getChangeType() == 2) {
				final DtModelElement modelElement = dtModelEvent.getModelElement();
				// Trimmed so that it compares equal to the trimmed property values below.
				final String pattern_to_find = ((String) dtModelEvent.getOldValue()).trim();

				// do bodyStrings
				final DtAggregateVariable dtag_bodyStrings = (DtAggregateVariable) this.myComponent.getPropertyByTag("bodyStrings");
				final DtAggregateVariable dtag_bodyStyles = (DtAggregateVariable) this.myComponent.getPropertyByTag("bodyStyles");
				
				String unsubstitutedPortion = null;
				String substitutedPortion = null;				
				

				// Only Variable elements are handled; any other model element falls through and no
				// property is changed.
				if (modelElement instanceof Variable) {
				
					// handle attachments
					final DtAggregateVariable dtag_attachments = (DtAggregateVariable) this.myComponent.getPropertyByTag("attachments");
					// Attachments are read by tag "attachment0", "attachment1", and so on up to
					// the value-list size, so the tags are expected to be numbered contiguously
					// from zero.
					for (int index = 0; index < dtag_attachments.getValueList().size(); ++index) {
						final DtScalarVariable dtag_attachment = (DtScalarVariable) dtag_attachments.getMemberByTag("attachment" + index);
						String pattern_to_replace = dtag_attachment.getValueObj().getAsString().trim();
						
						// Top-level variable: three forms are rewritten. With old name data and
						// new name input, "data.file" becomes "input.file", "data" becomes
						// "input", and "data[2]" becomes "input[2]".
						if (((Variable)modelElement).getParentVariable() == null) {
							if (pattern_to_replace.indexOf(".") != -1) {
								if (pattern_to_find.equals(pattern_to_replace.substring(0, pattern_to_replace.indexOf(".")))) {
									// do substitution
									final String unsubsPart = pattern_to_replace.substring(pattern_to_replace.indexOf("."), pattern_to_replace.length());
									final String total = ((Variable)modelElement).getName() + unsubsPart;
									dtag_attachment.getValueObj().setValue(total);
								}
							} else {
								// it is == pattern to find
								if (pattern_to_find.equals(pattern_to_replace)) {
									// do substitution
									final String total = ((Variable)modelElement).getName();
									dtag_attachment.getValueObj().setValue(total);			
							    } else if (pattern_to_replace.indexOf("[") >= 0) {
									if (pattern_to_find.equals( pattern_to_replace.substring(0, pattern_to_replace.indexOf("[")))) {
										// do substitution
										final String total = ((Variable)modelElement).getName() + pattern_to_replace.substring(pattern_to_replace.indexOf("["), pattern_to_replace.length());
										dtag_attachment.getValueObj().setValue(total);
									}
								}
							}
						} else {
							// Nested variable: walks up the parent chain, prefixing each
							// ancestor's name to both the old and the new leaf name. For leaf old
							// renamed to leaf under parent p under root, the loop gives "p.old"
							// then "root.p.old", and "root.p.leaf" for the new name; it stops once
							// the outermost variable has no parent.
							String joinedSubstitutedName = pattern_to_find, joinedUnsubstitutedName = ((Variable)modelElement).getName();
							for (Variable parent = (Variable) modelElement; parent.getParentVariable() != null; parent = parent.getParentVariable()) {
								// it has a parent
								final String parentName = parent.getParentVariable().getName();
								joinedSubstitutedName = parentName + "." + joinedSubstitutedName;							
								joinedUnsubstitutedName = parentName + "." + joinedUnsubstitutedName;
							}
							
						    // The whole entry is exactly the old path, so it is replaced by the
						    // new path.
						    if (pattern_to_replace.equals(joinedSubstitutedName.trim())) {
						    	dtag_attachment.getValueObj().setValue(joinedUnsubstitutedName);
						    }
						    else if (pattern_to_replace.indexOf("[") != -1) {
								if (pattern_to_replace.substring(0, pattern_to_replace.indexOf("[")).equals(joinedSubstitutedName)) {
									final String unsubstitptn = pattern_to_replace.substring(joinedSubstitutedName.length(),pattern_to_replace.length());
									final String total = joinedUnsubstitutedName + unsubstitptn;
									dtag_attachment.getValueObj().setValue(total);
								} else if ((pattern_to_replace.indexOf(joinedSubstitutedName) != -1) && (pattern_to_replace.substring(joinedSubstitutedName.length(),(joinedSubstitutedName.length()) + 1).equals("."))){
									
									final String unsubstitptn = pattern_to_replace.substring(joinedSubstitutedName.length(),pattern_to_replace.length());
									final String total = joinedUnsubstitutedName + unsubstitptn;
									dtag_attachment.getValueObj().setValue(total);
								}							
							
						    }else  if ((pattern_to_replace.indexOf(joinedSubstitutedName) != -1) && (pattern_to_replace.substring(joinedSubstitutedName.length(),(joinedSubstitutedName.length()) + 1).equals("."))) {
								
								final String unsubstitptn = pattern_to_replace.substring(joinedSubstitutedName.length(),pattern_to_replace.length());
								final String total = joinedUnsubstitutedName + unsubstitptn;
								dtag_attachment.getValueObj().setValue(total);
									}
								}
						}

					// Body strings and styles are parallel lists: entry i is tagged "string" + i
					// in bodyStrings and "style" + i in bodyStyles, and both arrays are sized from
					// the bodyStrings count.
					String[] styles = (new String[dtag_bodyStrings.getValueList().size()]);
					String[] strings = (new String[styles.length]);
					for (int i = 0; i < dtag_bodyStrings.getValueList().size(); i++) {
						final DtScalarVariable dsv_string = (DtScalarVariable) dtag_bodyStrings.getMemberByTag("string"+i);
						final DtScalarVariable dsv_style = (DtScalarVariable) dtag_bodyStyles.getMemberByTag("style"+i);
						strings[i] = dsv_string.getValueObj().getAsString().trim();
						styles[i] = dsv_style.getValueObj().getAsString().trim();
						
	
						String pattern_to_replace = null;
						// Only entries whose style is "parameter" (any case) name a variable; body
						// text with any other style is never rewritten.
						if (styles[i].equalsIgnoreCase("parameter")) {
							// Nested variable: the same path building and matching rules as for
							// nested attachments, applied to the body string.
							if (((Variable)modelElement).getParentVariable() != null) {	
								String joinedSubstitutedName = pattern_to_find, joinedUnsubstitutedName = ((Variable)modelElement).getName();
								for (Variable parent = (Variable) modelElement; parent.getParentVariable() != null; parent = parent.getParentVariable()) {
									// it has a parent
									final String parentName = parent.getParentVariable().getName();
									joinedSubstitutedName = parentName + "." + joinedSubstitutedName;							
									joinedUnsubstitutedName = parentName + "." + joinedUnsubstitutedName;
								}
								
							    if (strings[i].equals(joinedSubstitutedName.trim())) {
							    	dsv_string.getValueObj().setValue(joinedUnsubstitutedName);
							    }
							    else if (strings[i].indexOf("[") != -1) {
									// Subscripted entry such as "root.p.old[0]": the prefix before
									// "[" is compared with the old path and the subscript is kept
									// after the new path.
									if (strings[i].substring(0, strings[i].indexOf("[")).equals(joinedSubstitutedName)) {
										final String unsubstitptn = strings[i].substring(joinedSubstitutedName.length(),strings[i].length());
										final String total = joinedUnsubstitutedName + unsubstitptn;
										dsv_string.getValueObj().setValue(total);
									} else if ((strings[i].indexOf(joinedSubstitutedName) != -1) && (strings[i].substring(joinedSubstitutedName.length(),(joinedSubstitutedName.length()) + 1).equals("."))){
										
										final String unsubstitptn = strings[i].substring(joinedSubstitutedName.length(),strings[i].length());
										final String total = joinedUnsubstitutedName + unsubstitptn;
										dsv_string.getValueObj().setValue(total);
									}							
								
							    }else {
							    	// No subscript: rewritten only when the character right after
							    	// the old path's length is a dot, as in "root.p.old.x"
							    	// becoming "root.p.leaf.x".
							    	if ((strings[i].indexOf(joinedSubstitutedName) != -1)) {
							    		int joinedSubstitutedNameLength = joinedSubstitutedName.length();
							    		
							    		if (strings[i].substring(joinedSubstitutedNameLength,(joinedSubstitutedNameLength) + 1).equals(".")){
											final String unsubstitptn = strings[i].substring(joinedSubstitutedNameLength,strings[i].length());
											final String total = joinedUnsubstitutedName + unsubstitptn;
											dsv_string.getValueObj().setValue(total);
									}								
						    		}
							    }
							
						    }else if (strings[i].indexOf(".") != -1) {
								if (pattern_to_find.equals(strings[i].substring(0, strings[i].indexOf(".")))) {
									// do substitution
									final String unsubsPart = strings[i].substring(strings[i].indexOf("."), strings[i].length());
									final String total = ((Variable)modelElement).getName() + unsubsPart;
									dsv_string.getValueObj().setValue(total);
								}
							} else {
								// it is == pattern to find
								if (pattern_to_find.equals(strings[i])) {
									// do substitution
									final String total = ((Variable)modelElement).getName();
									dsv_string.getValueObj().setValue(total);			
							    }  else if (strings[i].indexOf("[") >= 0) {
									if (pattern_to_find.equals((strings[i].substring(0, strings[i].indexOf("[")))))  {
										// do substitution
										final String total = ((Variable)modelElement).getName() + strings[i].substring(strings[i].indexOf("["), strings[i].length());
										dsv_string.getValueObj().setValue(total);
									}
								}
							}
						}
					}
					
		}	
	}
			
		} catch (Exception e) {
			// nothing to munge
		}
	}

	
	/**
	 * Runs in two stages. The first checks that every attachment and every "parameter" body string
	 * names an existing variable; any exception there adds one general-error result and validation
	 * goes on. The second checks that the required fields are filled and wraps any exception, such
	 * as a cached field still being null, into an SDKException.
	 */
	public void validate(List theList) throws SDKException {
		try {
			super.validate(theList);

			// process attachments
			final DtAggregateVariable dtag_attachments = (DtAggregateVariable) this.myComponent.getPropertyByTag("attachments");
			this.bodyStrings = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStrings");
			this.bodyStyles = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStyles");
			// Defaults for validateParam: size stays null throughout, and attachments are always
			// checked with structure 1, source "attachment" and exposure "Input" because these
			// variables only change inside the body-string loop, which runs after the attachment
			// loop.
			String param_Value = null;
			String param_Type = null; 
			String param_Size = null;
			int param_structure = 1;
			String source = "attachment";
			String param_exposure = "Input";
			
			for (int index2 = 0; index2 < dtag_attachments.getValueList().size(); ++index2) {
				final DtScalarVariable attachviteration = (DtScalarVariable) dtag_attachments.getMemberByTag("attachment" + index2);
				// Passed untrimmed; validateParam trims the name before looking it up.
				param_Value = attachviteration.getValueObj().getAsString();
				//Type
				param_Type = attachviteration.getType().toString();
				validateParam(theList, param_Value,param_exposure,param_Type, param_Size,param_structure,source);
				
			}
				
			String[] styles = (new String[this.bodyStrings.getValueList().size()]);
			String[] strings = (new String[styles.length]);
			for (int index2 = 0; index2 < this.bodyStrings.getValueList().size(); ++index2) {
				final DtScalarVariable bodytextiteration = (DtScalarVariable) this.bodyStrings.getMemberByTag("string" + index2);
				final DtScalarVariable dsv_style = (DtScalarVariable) this.bodyStyles.getMemberByTag("style"+index2);
				strings[index2] = bodytextiteration.getValueObj().getAsString();
				styles[index2] = dsv_style.getValueObj().getAsString();
				if (styles[index2].toString().trim().equalsIgnoreCase("parameter") ) {
					param_Value = bodytextiteration.getValueObj().getAsString();
					Variable parm = null;
					// An undotted name is looked up directly so the variable's own name can
					// replace the typed text; if the lookup throws, as it may for a subscripted
					// name like "x[2]", parm stays null and the typed text is kept. Dotted names
					// are left for validateParam to resolve.
					if (!(param_Value.toString().trim().indexOf(".") != -1)) {
					try{
					parm = getVariable(this.myComponent, param_Value, "bodytext");
					}catch(Exception e) {
						parm = null;
					}
					}
					param_exposure = "Input";
					source = "bodytext";
					if (parm != null) {
						param_Value = parm.getName().toString();	
					}
					param_Type = bodytextiteration.getType().toString();
					// A trailing "]" marks an indexed reference: structure becomes 2 and the
					// subscript is cut off before the check, so "scores[3]" is validated as
					// "scores". Other entries are reset to structure 1, so the value does not
					// carry over from the previous entry.
					if (param_Value.endsWith("]") && param_Value != null) {
						 param_structure = 2;
					}else {
						 param_structure = 1;	
					}
					if (param_structure == 2) {
						param_Value = param_Value.substring(0,param_Value.indexOf("["));
					}

					validateParam(theList, param_Value,param_exposure,param_Type, param_Size,param_structure,source);

					
				}
				
			}

		} catch (Exception e) {
			// Built with the value 4 and the fixed text "MailComponent : Unexpected error in
			// validation"; one such entry covers any failure in the whole reference-checking
			// stage.
			theList.add(new ValidationResult(4, this.myComponent, new IString(MailHandler.CLASS, 98002, "MailComponent : Unexpected error in validation"), this));
		}
		
		try {
			// Validation 1: That sender's address is specified.
			final String compName = myComponent.getName();

			// An empty or null sender adds a result built with the value 2 and tagged with marker
			// info "from"; the server and recipient checks below follow the same pattern with
			// "server" and "to".
			String address = addressFrom.getValueObj().getAsString();
			if (address == null || address.equals("")) {
				ValidationResult validationResult =  new ValidationResult(2, this.myComponent, new IString(
						CLASS, 21578, "{0}: No 'From' address provided", compName));
				validationResult.setMarkerInfo("from");
				theList.add(validationResult);
			}
			// Validation 2: That mail server is specified.
			address = addressMailServer.getValueObj().getAsString();
			if (address == null || address.equals("")) {
				ValidationResult validationResult = new ValidationResult(2, this.myComponent, new IString(
						CLASS, 71627, "{0}: Mail server not provided", compName));
				validationResult.setMarkerInfo("server");
				theList.add(validationResult);
			}
			// Validation 3: That at least one recipient address is specified.
			if (recipients.getMemberList().size() == 0) {
				ValidationResult validationResult = new ValidationResult(2, this.myComponent, new IString(
						CLASS, 97630, "{0}: No recipients specified", compName));
				validationResult.setMarkerInfo("to");
				theList.add(validationResult);
			}
			// Validation 4: That message body has at least one string
			if (bodyStrings.getMemberList().size() == 0) {
				// The empty-body check is built with the value 1 rather than the 2 used by the
				// other three checks.
				ValidationResult validationResult = new ValidationResult(1, this.myComponent, new IString(
						CLASS, 39381, "{0}: Message body is empty", compName));
				validationResult.setMarkerInfo("body");
				theList.add(validationResult);
			}
		} catch (Exception e) {
			// Any exception here, including a NullPointerException from a cached field that
			// addedToModel never set, reaches the caller as an SDKException.
			throw new SDKException(e);
		}		
	}
		
	//===================================================================================================
	private void validateParam(final List theList, final String paramName, final String exposure, final String type, final String size, final int structure, final String myvalidatePanelSource) {
		// Starts from the localized default text and is replaced by the component's name when that
		// can be read; it fills placeholder {0} of the messages below.
		String s = ResMgr.getMessage(CLASS, 81649, "Mail Component");
		try {
			s = myComponent.getName();
		} catch (Exception ex3) {
			// name not found.
		}
		
		try {
			// CHECK IF VARIABLE EXISTS
			Variable parm;
			// Starts as true, so a dotted name is reported missing only when getVariable throws; a
			// lookup that returns null counts as found.
			boolean foundIt = true;

			String pn = paramName;
			String temp = paramName.trim();
			// Undotted names are checked with doesVariableExits; for an attachment with a
			// subscript only the part before "[" is checked, so "files[0]" is checked as "files".
			// Every other undotted name is checked whole.
			if (!(temp.indexOf(".") != -1)) {
				if (! myvalidatePanelSource.equals("attachment")) {
				   foundIt = doesVariableExits(this.myComponent, temp);
				}else if ((myvalidatePanelSource.equals("attachment")) && (temp.indexOf("[") != -1)) {
					   foundIt = doesVariableExits(this.myComponent, temp.substring(0,temp.indexOf("[")));
				}else{ 
				   foundIt = doesVariableExits(this.myComponent, temp);
				}
			}else{
				// Dotted names are resolved member by member through getVariable; sources other
				// than "bodytext" and "attachment" skip the lookup and count as found.
				parm = null;
				if (myvalidatePanelSource.equals("bodytext")) {
					try{ 
					parm = getVariable(this.myComponent, temp, "bodytext");
					}catch(Exception e) {
						foundIt = false;
					}
				} else if (myvalidatePanelSource.equals("attachment")) {
					try{
					parm = getVariable(this.myComponent, temp, "attachment");
					}catch(Exception e1){
						foundIt = false;
					}
				}
			}
			// The reported name is the one passed in, before trimming.
			String dialogParmName = pn;
			if (!foundIt) {
				parm = null;
				{
					int mode = 2;
					if (parm != null) {
						mode = parm.getMode();
					} else if (exposure.trim() != null && exposure.trim().equalsIgnoreCase("Output")) {
						mode = 2;
					} else if (exposure.trim() != null && exposure.trim().equalsIgnoreCase("Input")) {
						mode = 1;
					}

					// Adds one result built with the value 3 whose message lists the component
					// name, the exposure text and the variable name.
					theList.add(new ValidationResult(3, this.myComponent, new IString(
									MailHandler.CLASS,27526, "{0}:{1} variable {2} does not exist", new Object[] {s, exposure,dialogParmName}), this));
				}
			}
		} catch (Exception ex10) {
			// Any other exception adds a general-error result naming the component instead of a
			// per-variable message.
			theList.add(new ValidationResult(4, this.myComponent, new IString(
					CLASS,19499, "{0}: Unexpected error in validation", s), this));
		}
	}	
	
	
	//===================================================================================================
	// returns the fully instantiated version of this parameter
	private static Variable getVariable(DtComponent comp,String var, String vpSource) throws Exception {
		// Each segment before a dot selects the next parent: the first from the component's
		// parameters, later ones from the previous parent's members, each cast to
		// AggregateVariable. The last segment is looked up in the component when there was no dot,
		// otherwise in the final parent; for source "attachment" a subscript on that last segment
		// is removed first. Example: "a.b.c[1]" with source "attachment" resolves a, then b, then
		// member "c". A failed lookup or cast propagates to the caller, which treats it as a
		// missing variable.
		AggregateVariable parent = null;
		String child = "";
		Variable parm = null;
		while (var.indexOf(".") != -1) {
			final String st = var.substring(0, var.indexOf("."));
			var = var.substring(var.indexOf(".")+1);	
			if (parent == null) {
				parent = (AggregateVariable)comp.getParameter(st);
			}else {
				parent = (AggregateVariable)parent.getMember(st);
			}
		}

		if (parent == null) {
			parm = (Variable)comp.getParameter(var);
		}else {
			if ((vpSource.equals("attachment")) && (var.indexOf("[") != -1)) {
				parm = parent.getMember(var.trim().substring(0,var.trim().indexOf("[")));
			}else {
		    parm = parent.getMember(var);
			}
			}
		
		return parm;
	}
	//===================================================================================================
    private static boolean doesVariableExits(final DtComponent dtComp, final String paramName) throws Exception {
        // True only when the component has a parameter with exactly this name and that parameter's
        // mode is 1, 2, 3 or 4; a parameter with any other mode counts as absent.
        boolean retVal = false;
        if (dtComp.hasParameter(paramName)) {
            retVal = true;
            final Variable var = (Variable)dtComp.getParameter(paramName);
            final int mode = var.getMode();
            if (mode != 2 && mode != 1 && mode != 4 && mode != 3) {
                retVal = false;
            }
        }
        return retVal;
    }
    
	
	

	//===================================================================================================
	private final class MailComponentFixable extends Fixable
	{
		/**
		 * State captured at construction: the dotted name to create, the mode, type and size, the
		 * structure used for the final dialog, and the source ("attachment" or "bodytext") that
		 * selects the branch in fixit.
		 */
		String deletedVariable;
		int mode;
		String size = null;
		String type = null, parmType;
		int structure, parmTypeArraySize;
		String source = null;

		MailComponentFixable(Object obj, IString inIStr, String deletedVariable, int mode, String type, String size, int structure, String source) {
			super(obj, inIStr);
			this.deletedVariable = deletedVariable;
			this.mode = mode;
			this.structure = structure;
			this.type = type;
			this.size = size;
			this.source = source;
		}

		/**
		 * Both branches walk the dotted name; for each segment whose lookup throws, a modal
		 * dialog, with its name and structure locked, asks the user to create that level, and the
		 * created aggregate becomes the parent for the next segment. A final dialog then creates
		 * the leaf under that parent. Any exception is swallowed, so a failure leaves whatever was
		 * already created in place.
		 */
		public void fixit() throws Throwable {
			try {
			if (this.source.equalsIgnoreCase("attachment")) {
				final String var = this.deletedVariable;
				int dialogStructure = this.structure;

				// EXTRACT TOP LEVEL PARENT TO VALIDATE IF THIS VARIABLE
				// EXISTS
				//ask to create it if it does not
				// EXIST

				DtAggregateVariable parent = null;
				String child = "";
				String temp = var;
				// For "a.b.file" the loop visits a and b and leaves temp as "file", the leaf name
				// used in the final dialog.
				if (temp.indexOf(".") != -1) {
					while (temp.indexOf(".") != -1) {
						final String st = temp.substring(0, temp.indexOf("."));
						temp = temp.substring(temp.indexOf(".") + 1);
						try {
							if (parent == null) {
								parent = (DtAggregateVariable) MailHandler.this.myComponent.getParameter(st);
							} else {
								parent = (DtAggregateVariable) parent.getMember(st);
							}
						} catch (Exception e) {
							// ask to create it if it doesn't exist
							NewVariableConfiguration config = new NewVariableConfiguration();
							config.setStructure(3);
							config.setName(st);
							config.setStructureEditable(false);
							config.setNameEditable(false);
							config.setShowSaveToDB(false);
							NewVariableDialog variableDialog = new NewVariableDialog((JFrame)null, config);
							
							if (parent != null)
								variableDialog.setParentVariable(VariableReference.create(parent));
							variableDialog.setModal(true);
							variableDialog.show();
							Variable createdVariable = variableDialog.getVariable();
							// add it to the component.
							if (createdVariable != null && parent == null) {
								if (createdVariable instanceof DtAggregateVariable)
									parent = (DtAggregateVariable) createdVariable;
								// A new top-level level is added straight to the component; a
								// level created under an existing parent only becomes the new
								// parent, since the dialog was given that parent's reference.
								MailHandler.this.myComponent.addParameter((DtVariable) createdVariable);
							} else if (createdVariable != null && parent != null) {
								// add it as a member to the component.
								parent = (DtAggregateVariable) createdVariable;
							}

						}
					}
				}
				
				String nameToPassInDialog = temp;
				NewVariableConfiguration config = new NewVariableConfiguration();
				config.setName(nameToPassInDialog);
				config.setStructure(dialogStructure);
				config.setStructureEditable(false);
				config.setNameEditable(false);
				// Attachment leaves are always created with the File datatype, and their
				// save-to-database default comes from a user preference that is false when unset.
				config.setDatatype("com.elranex.datatype.File");
				config.setSaveToDB( PreferencesMgr.getBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", false) );
				NewVariableDialog dialog = new NewVariableDialog((JFrame) null, config);
				dialog.setModal(true);
				if (parent != null)
					dialog.setParentVariable(VariableReference.create(parent));
				dialog.show();
				Variable theVariable = dialog.getVariable();
				// The leaf is added to the component only at top level; with a parent, the dialog
				// is given the parent reference instead.
				if (theVariable != null && parent == null) {
					MailHandler.this.myComponent.addParameter((DtVariable) theVariable);
				}
			} else if (this.source.equalsIgnoreCase("bodytext")) {
				// Same path walk as the attachment branch; only the final dialog differs.
				final String var = this.deletedVariable;
				int dialogStructure = this.structure;

				// EXTRACT TOP LEVEL PARENT TO VALIDATE IF THIS VARIABLE
				// EXISTS
				//ask to create it if it does not
				// EXIST

				DtAggregateVariable parent = null;
				String child = "";
				String temp = var;
				if (temp.indexOf(".") != -1) {
					while (temp.indexOf(".") != -1) {
						final String st = temp.substring(0, temp.indexOf("."));
						temp = temp.substring(temp.indexOf(".") + 1);
						try {
							if (parent == null) {
								parent = (DtAggregateVariable) MailHandler.this.myComponent.getParameter(st);
							} else {
								parent = (DtAggregateVariable) parent.getMember(st);
							}
						} catch (Exception e) {
							// ask to create it if it doesn't exist
							NewVariableConfiguration config = new NewVariableConfiguration();
							config.setStructure(3);
							config.setName(st);
							config.setStructureEditable(false);
							config.setNameEditable(false);
							config.setShowSaveToDB(false);
							NewVariableDialog variableDialog = new NewVariableDialog((JFrame)null, config);
							
							if (parent != null)
								variableDialog.setParentVariable(VariableReference.create(parent));
							variableDialog.setModal(true);
							variableDialog.show();
							Variable createdVariable = variableDialog.getVariable();
							// add it to the component.
							if (createdVariable != null && parent == null) {
								if (createdVariable instanceof DtAggregateVariable)
									parent = (DtAggregateVariable) createdVariable;
								MailHandler.this.myComponent.addParameter((DtVariable) createdVariable);
							} else if (createdVariable != null && parent != null) {
								// add it as a member to the component.
								parent = (DtAggregateVariable) createdVariable;
							}

						}									
					}
				}
				String nameToPassInDialog = temp;
				NewVariableConfiguration config = new NewVariableConfiguration();
				config.setName(nameToPassInDialog);
				config.setStructure(dialogStructure);
				config.setStructureEditable(false);
				config.setNameEditable(false);
				// Save-to-database is hidden only for structure 3; attachments never pass through
				// this branch.
				if (dialogStructure == 3) {
					config.setShowSaveToDB(false);
				}
				NewVariableDialog dialog = new NewVariableDialog((JFrame) null, config);
				dialog.setModal(true);
				if (parent != null)
					dialog.setParentVariable(VariableReference.create(parent));
				dialog.show();
				Variable theVariable = dialog.getVariable();
				if (theVariable != null && parent == null) {
					MailHandler.this.myComponent.addParameter((DtVariable) theVariable);
				}
			}
			}catch(Exception ex) {
				
			}

		}
		
	}
	 

	//===================================================================================================
	//===================================================================================================
	
	

    public void destroy(final ProgressRange progressRange) throws SDKException {
        // Runs the base teardown, then drops the cached property references; validate needs
        // addedToModel to assign them again before it can run.
        super.destroy(progressRange);
        this.addressFrom = null;
        this.addressMailServer = null;
        this.recipients = null;
        this.bodyStrings = null;
        this.bodyStyles = null;
    }
    
	

    public void initHandler(final DtComponent modelElement) throws SDKException {
        // The base handler is initialised before the version check, so it is already set up even
        // when the check throws.
        super.initHandler(modelElement);

        // This component requires a system major version of 3 or greater.
        final BuildInfo buildInfo = new BuildInfo();
        // Read from a freshly built BuildInfo on every call.
        if ( buildInfo.getMajorVersion() < 3) {
            throw new SDKException(new IString(CLASS, 55916, "This component is not supported in this release of the system."));
        }
    }

    public void addedToModel() throws SDKException {
        try {
        	// Each property is looked up by tag and cast; if one is missing or of the wrong kind,
        	// super.addedToModel is skipped and the exception reaches the caller wrapped in an
        	// SDKException.
        	this.addressFrom = (ScalarVariable) this.myComponent.getPropertyByTag("addressFrom");
            this.addressMailServer = (ScalarVariable) this.myComponent.getPropertyByTag("addressMailServer");
            this.recipients = (AggregateVariable) this.myComponent.getPropertyByTag("recipients");
            this.bodyStrings = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStrings");
            this.bodyStyles = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStyles");
            // Called only after every cached field has been assigned.
            super.addedToModel();
		} catch (Exception e) {
			throw new SDKException(e);
        }
    }

    

	/**
	 * Returns all variables that are used in this component
	 */
  	public Collection<String> getUsedParameters() throws SDKException 
  	{
		try 
		{
			// A HashSet, so a name referenced from several properties, or with several different
			// subscripts, appears once.
			HashSet usedParams = new HashSet();
			Collection    collected;

			// Free-text properties are parsed for substituted parameter names; a null or empty
			// result adds nothing.
			collected = this.getScalarPropSubst("addressFrom");
			if ((null != collected) && !collected.isEmpty())
				usedParams.addAll(collected);

			collected = this.getScalarPropSubst("addressMailServer");
			if ((null != collected) && !collected.isEmpty())
				usedParams.addAll(collected);

			collected = this.getScalarPropSubst("subject");
			if ((null != collected) && !collected.isEmpty())
				usedParams.addAll(collected);
	
			// deal with recipients
			AggregateVariable arrnt_recipients = (AggregateVariable) this.myComponent.getPropertyByTag("recipients");
			// Each recipient is an aggregate whose "address" member is parsed the same way as the
			// scalar properties.
			Iterator itr = arrnt_recipients.getMemberList().iterator();
			while (itr.hasNext())
			{
				Variable member = (Variable)itr.next();
				AggregateVariable arrnt_recipient = (AggregateVariable) member;
				ScalarVariable dsv_address = (ScalarVariable) arrnt_recipient.getMember("address");
				String addressPropertyValue = dsv_address.getValueObj().getAsString();
				collected = FileUtil.getSubstitutedParameters(addressPropertyValue);
				usedParams.addAll(this.stripSubscripts(collected));
			}

			// deal with attachments
			AggregateVariable arrnt_attachments = (AggregateVariable) this.myComponent.getPropertyByTag("attachments");
			// Attachment values are themselves parameter names, so only a subscript is cut:
			// "files[2]" adds "files" and "a.b[1]" adds "a.b".
			int attSize = arrnt_attachments.getMemberList().size();
			for (int index = 0; index < attSize; ++index) {
				ScalarVariable attachment = (ScalarVariable) arrnt_attachments.getMemberByTag("attachment" + index);
				String paramName = attachment.getValueObj().getAsString();
				if (paramName.indexOf('[') >= 0)
					paramName = paramName.substring(0, paramName.indexOf('['));
				usedParams.add(paramName);
			}
				
			// deal with body strings, first gather styles
			AggregateVariable arrnt_bodyStrings = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStrings");
			AggregateVariable arrnt_bodyStyles  = (AggregateVariable) this.myComponent.getPropertyByTag("bodyStyles");
			// Body strings and styles are paired by index through the tags "string" + i and
			// "style" + i.
			int bodySize = arrnt_bodyStrings.getMemberList().size();
			for (int index = 0; index < bodySize; ++index)
			{
				ScalarVariable dsv_string = (ScalarVariable) arrnt_bodyStrings.getMemberByTag("string" + index);
				ScalarVariable dsv_style  = (ScalarVariable) arrnt_bodyStyles.getMemberByTag("style" + index);
				String bodyStyleValue = dsv_style.getValueObj().getAsString();
				// This style comparison is case-insensitive, like the checks in modelChanged and
				// validate.
				if (bodyStyleValue.equalsIgnoreCase("parameter"))
				{
					String paramName = dsv_string.getValueObj().getAsString();
					if (paramName.indexOf('[') >= 0)
						paramName = paramName.substring(0, paramName.indexOf('['));
					usedParams.add(paramName);
				}
			}
			return usedParams;
		} 
		catch ( IException e ) {
			// Returns null instead of throwing when the parameters cannot be determined, so
			// callers must handle a null collection.
			return null; // we could not determine the parameters used
		}
	}


	/**
	 * Utility method. Fetches the value of the property with the supplied tag 
	 * and returns a collection of the parameter names substituted in it, 
	 * with subscripts removed. 
	 * 
	 * @param propTag The DtProperty tag whose value is to be fetched.
	 * 
	 * @return A collection of the substituted parameter names.
	 * @throws DtModelException
	 * @throws VariableException
	 */
	private Collection<String>  getScalarPropSubst(String propTag) 
		throws DtModelException, VariableException
	{
		// The property is cast to ScalarVariable and its text is parsed by FileUtil; the result
		// may be the very collection FileUtil returned when nothing needed stripping.
		Collection<String> subParamNames = FileUtil.getSubstitutedParameters(
			 ((ScalarVariable)this.myComponent.getPropertyByTag(propTag)).getValueObj().getAsString());
		 
		return this.stripSubscripts(subParamNames);
	}
	
	/**
	 * If the supplied collection contains names having substrings contained in 
	 * square braces, then those substrings are removed from the names, and a 
	 * new collection returned. If there are no names that need to be stripped,
	 * the original reference is returned,
	 * 
	 * @param inNames The collection to be examined
	 * @return A copy of the input collection, with subscripts removed.
	 */
	private Collection<String> stripSubscripts(Collection<String> inNames)
	{
		// Quick check to see if we can bail fast
		
		if ( inNames.size() == 0 )
			return inNames;
		
		// Also bail fast if no names have subscripts
		
		boolean needStripping = false;
		// Stops at the first name with a "[", since one such name is enough to require a copy.
		for (String tempName : inNames) {
			if ( tempName.indexOf('[') >= 0) {
				needStripping = true;	
				break;
			}
		}
		if ( needStripping == false )
			return inNames;
		
		// To be here means we have some work to do, so copy the original 
		// collection, and loop thru it looking for strings with [ chars
		// in them. When we find them, modify the copy in place.
		
		ArrayList<String> newNames = new ArrayList<String>(inNames);
		// Edits the copy in place, keeping the input's order: ["a[1]", "b"] becomes ["a", "b"].
		// "a[1]" and "a[2]" both become "a", so the list can hold duplicates that the caller's
		// HashSet collapses.
		for ( int ii = 0; ii < newNames.size(); ++ii ) {
			String tempName = newNames.get(ii);
			int subscriptPos = tempName.indexOf('[');
			if ( subscriptPos >= 0 )
				newNames.set(ii,tempName.substring(0,subscriptPos));
		}
		return newNames;
	}


	
		static {
			// Sets the resource class before any instance builds a message.
			CLASS = MailHandler.class;
		}

}
