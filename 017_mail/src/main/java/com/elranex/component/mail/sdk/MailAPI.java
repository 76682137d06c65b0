package com.elranex.component.mail.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.component.mail.MailUtility;
import com.elranex.component.mail.gui.Recipient;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * MailAPI gives access to the data in the MAIL component and can send the message.
 * This class is based on the {@link DefaultComponentAPI}. 
 * <p/>
 * After this API has changed its values, the apply method writes them back to the
 * properties of the Mail component.
 */
public class MailAPI extends DefaultComponentAPI
{
	/** Used for exception messages */
	private static final transient Class CLASS = MailAPI.class;

	/** Mail server address.  The default value is obtained from preferences */
	private String addressMailServer;

	/** Mail from address. */
	private String addressFrom;
	
	/** Mail subject */
	private String subject;
	
	/** List of Recipients for message (size is 0 for no recipients) */
	private ArrayList recipientList = new ArrayList();

	/** List of files to attach (size is 0 for no attachments) */
	private ArrayList attachmentList = new ArrayList();

	/** Body strings */
	private String[] bodyStrings; 

	/** Body styles */
	private String[] bodyStyles; 

	/** New parameters to add when apply is called */
	private ArrayList newParms = new ArrayList();

	/** Indicates the recipient is to be a primary recipient */
	public static final int DELIVERY_MODE_TO = 0;

	/** Indicates the recipient is to be a copied recipient */
	public static final int DELIVERY_MODE_CC = 1;

	/** Indicates the recipient is to be a blind copied recipient */
	public static final int DELIVERY_MODE_BCC = 2;

	/** Indicates the body string is formatted as text */
	public static final String STYLE_TEXT = "text";

	/** Indicates the body string is formatted as a parameter */
	public static final String STYLE_PARAMETER = "parameter";

	/* (non-Javadoc)
	 * @see com.elranex.sdk.component.DefaultComponentAPI#initialize(com.elranex.sdk.model.DtComponent)
	 */
	public void initialize(DtComponent comp) throws SDKException
	{
		super.initialize(comp);

		try
		{
			this.addressFrom = getValueObject("addressFrom").getAsString();
			this.addressMailServer = getValueObject("addressMailServer").getAsString();
			this.subject = getValueObject("subject").getAsString();

			// Recipients are loaded as Recipient objects, the same type storeRecipients writes
			// back.
			recipientList = MailUtility.getRecipienList((DtAggregateVariable)comp.getPropertyByTag("recipients"));

			DtAggregateVariable attachments = (DtAggregateVariable)comp.getPropertyByTag("attachments");
			// Members are read by the tags attachment0 to attachmentN-1, the names
			// storeAttachments writes.
			for (int i = 0; i < attachments.getValueList().size(); i++)
			{
				ScalarVariable sv = (ScalarVariable)attachments.getMemberByTag("attachment" + i);
				attachmentList.add(sv.getValueObj().getAsString());
			}

			DtAggregateVariable stringAV = (DtAggregateVariable)comp.getPropertyByTag("bodyStrings");
			DtAggregateVariable styleAV = (DtAggregateVariable)comp.getPropertyByTag("bodyStyles");

			bodyStrings = new String[stringAV.getValueList().size()];
			// Both arrays have the same length, which storeBody relies on when it indexes
			// bodyStyles for each body string.
			bodyStyles = new String[bodyStrings.length]; 
			
			MailUtility.getBodyStylesAndBodyStrings(stringAV,styleAV,bodyStrings,bodyStyles);
		}
		catch (Exception e)
		{
			throw new SDKException(e, new IString(CLASS, 53665, "Error intializing Mail API")); 
		}
	}

	/**
	 * Set the address for the mail 'from' value.
	 * @param addressFrom the email address
	 */
	public void setFrom(String addressFrom)
	{
		this.addressFrom = addressFrom;
	}

	/**
	 * Retrieve the addresses for the mail 'to' value.
	 * @return the delimited email address
	 */
	public String getTo()
	{
		String sendTo = "";
		for (int i=0;i<recipientList.size();i++)
		{
			// Joins every recipient regardless of mode, so CC and BCC addresses appear too.
			// Example: "a" and "b" give "a, b, ", which is cut at the last comma to "a, b".
			sendTo += ((Recipient)recipientList.get(i)).getAddress() + ", ";
		}
		// With no recipients, the result is the empty string.
		if (sendTo.length() == 0)
		{
			return sendTo;
		}
		return sendTo.substring(0,sendTo.lastIndexOf(","));
	}

	/**
	 * Retrieve the addresses for the mail 'from' value.
	 * @return the address
	 */
	public String getFrom()
	{
		return addressFrom;
	}

	/**
	 * Set the subject for the mail 'subject' value.
	 * @param subject the subject
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * Retrieve the subject for the mail 'subject' value.
	 * @return the subject
	 */
	public String getSubject()
	{
		return subject;
	}
	
	/**
	 * Set the mailserver.
	 * @param mailServer the mail server
	 */
	public void setMailServer(String mailServer)
	{
		addressMailServer = mailServer;
	}

	/**
	 * Retrieve the mailserver.
	 * @return the mail server
	 */
	public String getMailServer()
	{
		return addressMailServer;
	}
	
	/**
	 * Set multiple addresses for the mail recipient value.
	 * @param addresses the delimited email address
	 */
	public void setTo(String addresses)
	{
		// Null or empty input clears the list. Other input replaces the "To" recipients with its
		// addresses; Cc and Bcc recipients stay.
		if (addresses == null || addresses.length() == 0)
		{
			recipientList.clear();
		} else {
	    for (int i = recipientList.size() - 1; i >= 0; i--)
	    {
	    	if (((Recipient)recipientList.get(i)).getMode() == DELIVERY_MODE_TO)
	    	{
	    		recipientList.remove(i);
	    	}
	    }
	    // Both comma and space separate addresses. Runs of separators yield no empty tokens.
	    StringTokenizer addressList = new StringTokenizer(addresses,", ");
	    while (addressList.hasMoreElements())
	    {
	    	String address = addressList.nextToken().trim();
	    	addRecipient(address,DELIVERY_MODE_TO);
	    }
		}
	}

	/**
	 * Add an address to the mail recipient list.
	 * @param address the address
	 */
	public void addTo(String address)
	{
		addRecipient(address,DELIVERY_MODE_TO);
	}

	/**
	 * Add an address to the mail recipient list with the specified delivery mode.
	 * 
	 * @param address the address
	 * @param mode the mode (DELIVERY_MODE_TO, DELIVERY_MODE_CC, DELIVERY_MODE_BCC)
	 */
	public void addRecipient(String address, int mode)
	{
		recipientList.add(new Recipient(mode,address));
	}

	/**
	 * Add an attachment for the mail.
	 * 
	 * @param file the file to attach 
	 * @throws SDKException
	 */
	public void addAttachment(File file) throws SDKException
	{
		// The file name is turned into a valid variable name before it is used as the variable
		// name.
		String name = VariableUtil.getValidVariableName(file.getName()); 

		try {
			DtScalarVariable file_var = DtModelManager.createScalarVariable(name, "com.elranex.datatype.File", 1, 1, null, null);
		
			FileValueType fileValueObject = (FileValueType)file_var.getValueObj();
			fileValueObject.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline")); 
			fileValueObject.getHandler().setResourceName(file.getPath());
			fileValueObject.setToOption(5);
			// The variable is also kept in newParms. That lets send and getMessageBody resolve it
			// before apply, and lets apply add it to the component.
			this.addAttachment(file_var);
			newParms.add(file_var);
		}		
	  catch (SDKException e)
	  {
	  	// SDK errors pass through unchanged; all others are wrapped.
	  	throw e;
	  }
	  catch (Exception e)
	  {
	  	throw new SDKException(e,new IString(CLASS,75579,"Error adding attachment"));
	  }
	}

	/**
	 * Add an attachment for the mail.
	 * 
	 * @param file_var a file variable (DtScalarVariable)
	 * @throws SDKException
	 */
	public void addAttachment(DtScalarVariable file_var) throws SDKException
	{
		try
		{
			// Only the variable's path is stored. It is resolved against the parameter map when
			// sending.
			attachmentList.add(VariableUtil.getVariablePathAsString(file_var));
		}
	  catch (Exception e)
	  {
	  	throw new SDKException(e,new IString(CLASS,75579,"Error adding attachment"));
	  }
	}
	
	/**
	 * Set the message body.
	 * 
	 * @param body message body 
	 */
	public void setMessageBody(String body)
	{
		setMessageBody(new String[] {body},new String[] {STYLE_TEXT});
	}

	/**
	 * Set the message body.
	 * 
	 * @param body message body strings
	 * @param themeStyle the style of each body string
	 */
	public void setMessageBody(String[] body, String[] themeStyle)
	{
		bodyStrings = body;
		// The arrays are kept by reference. Styles must be at least as long as strings, or
		// storeBody fails.
		bodyStyles  = themeStyle;
	}

	/**
	 * Get the styles of the message body strings.
	 * 
	 * @return the body styles
	 */
	public String[] getMessageTypes()
	{
		return bodyStyles;
	}

	/**
	 * Get the message body strings.
	 * 
	 * @return the body strings
	 */
	public String[] getMessages()
	{
		return bodyStrings;
	}

	/**
	 * Generate the message body as a string. 
	 */
	public String getMessageBody() throws SDKException
	{
		String messageBody = null;
		try
		{
			HashMap map = new HashMap();
			ArrayList parameters = new ArrayList(component.getParameterList());
			// New parameters come after the component's, so one with the same path replaces the
			// component's in the map.
			parameters.addAll(newParms);
			for (Iterator iterator = parameters.iterator(); iterator.hasNext();)
			{
				DtVariable dv = (DtVariable)iterator.next();
				
				map.put(VariableUtil.getVariablePathAsString(dv), dv);
			}
			messageBody = MailUtility.getBodyText(bodyStrings,bodyStyles,null,map);
		}
	  catch (Exception e)
	  {
	  	throw new SDKException(e,new IString(CLASS,59946,"Error sending mail"));
	  }		
		return messageBody;
	}
	
	/**
	 * Send the mail message.
	 * 
	 * @throws SDKException
	 */
	public void send() throws SDKException
	{
		try
		{
			HashMap map = new HashMap();
			ArrayList parameters = new ArrayList(component.getParameterList());
			parameters.addAll(newParms);
			for (Iterator iterator = parameters.iterator(); iterator.hasNext();)
			{
				DtVariable dv = (DtVariable)iterator.next();
				
				map.put(VariableUtil.getVariablePathAsString(dv), dv);
			}

			String body = MailUtility.getBodyText(bodyStrings,bodyStyles,null,map);
			ArrayList attachments = MailUtility.getAttachmentList(attachmentList,null,map);

			// Empty from and server values are filled from preferences. The filled values stay in
			// the fields afterwards.
			checkFromAddress();
			checkMailServer();

			MailUtility.sendMail(addressMailServer,addressFrom,subject,recipientList,body,attachments);
		}
	  catch (Exception e)
	  {
	  	throw new SDKException(e,new IString(CLASS,59946,"Error sending mail"));
	  }		
	}

	/* (non-Javadoc)
	 * @see com.elranex.sdk.component.DefaultComponentAPI#apply()
	 */
	public void apply() throws SDKException
	{
		try
		{
			super.apply();
			
			// Fills empty from and server values from preferences so the stored values are never
			// null.
			checkFromAddress();
			checkMailServer();

			getValueObject("addressFrom").setValue(addressFrom);
			getValueObject("addressMailServer").setValue(addressMailServer);
			getValueObject("subject").setValue(subject);

			// Each store step removes all existing members before writing, so the model ends up
			// matching this API exactly.
			storeRecipients();
			storeAttachments();
			storeBody();
			
			// New parameters join the component only here; before apply they exist only in
			// newParms.
			for (Iterator iterator = newParms.iterator(); iterator.hasNext();)
			{
				DtVariable dv = (DtVariable)iterator.next();
				component.addParameter(dv);
			}
		}
	  catch (Exception e)
	  {
	  	throw new SDKException(e,new IString(CLASS,35604,"Error updating the model using the Mail API"));
	  }
	}

	/**
	 * Identify the user's email address from the preferences.
	 */
	private void checkFromAddress()
	{
		if (this.addressFrom == null || this.addressFrom.equals("")) 
		{
			// If the preference is also missing, the address becomes "", never null.
			this.addressFrom = PreferencesMgr.get("FIPER_Mail","address");
			if (this.addressFrom == null) 
			{
				this.addressFrom = "";
			}
		}
	}
	
	/**
	 * Identify the mail server's address from the preferences.
	 */
	private void checkMailServer()
	{
		if (this.addressMailServer == null || this.addressMailServer.equals("")) 
		{
			this.addressMailServer = PreferencesMgr.get("FIPER_Mail","host");
			if (this.addressMailServer == null) 
			{
				this.addressMailServer = "";
			}
		}
	}
	
	/**
	 * Store the body string into the model. 
	 * @throws DtModelException
	 * @throws VariableException
	 */
	private void storeBody() throws DtModelException, VariableException
	{
		// A null body leaves the stored body unchanged.
		if (bodyStrings != null)
		{
			DtAggregateVariable stringsAV = (DtAggregateVariable)component.getPropertyByTag("bodyStrings");
			DtAggregateVariable stylesAV  = (DtAggregateVariable)component.getPropertyByTag("bodyStyles");

			stringsAV.removeAll();
			stylesAV.removeAll();

			for (int i = 0; i < bodyStrings.length; i++)
			{
				// Members are tagged string0..N and style0..N, one pair per index.
				DtScalarVariable sv = DtModelManager.createScalarVariableByTag("string"+i, "com.elranex.datatype.String",  2, 1, null,  null);
				sv.getValueObj().setValue(bodyStrings[i]);
				stringsAV.addMember(sv);
	
				sv = DtModelManager.createScalarVariableByTag("style"+i, "com.elranex.datatype.String",  2, 1, null,  null);
				sv.getValueObj().setValue(bodyStyles[i]);
				stylesAV.addMember(sv);
			}
		}
	}
	
	/**
	 * Store the attachments into the model.
	 * @throws DtModelException
	 * @throws VariableException
	 */
	private void storeAttachments() throws DtModelException, VariableException
	{
		DtAggregateVariable attachmentsAV = (DtAggregateVariable)component.getPropertyByTag("attachments");
		
		attachmentsAV.removeAll();

		for (int i = 0; i < attachmentList.size(); i++)
		{
			// Tags attachment0..N match what initialize reads back.
			DtScalarVariable sv = DtModelManager.createScalarVariableByTag("attachment"+i, "com.elranex.datatype.String",  2, 1, null,  null);
			sv.getValueObj().setValue(attachmentList.get(i).toString());
			attachmentsAV.addMember(sv);
		}
	}

	/**
	 * Store the recipients into the model.
	 * @throws DtModelException
	 * @throws VariableException
	 */
	private void storeRecipients() throws DtModelException, VariableException
	{
		DtAggregateVariable recipientsAV = (DtAggregateVariable)component.getPropertyByTag("recipients");
		
		recipientsAV.removeAll();

		for (int i = 0; i < recipientList.size(); i++)
		{
			Recipient recipient = (Recipient)recipientList.get(i);
			// Each recipient becomes an aggregate recipientN holding an address and an integer
			// mode.
			DtAggregateVariable av = DtModelManager.createAggregateVariableByTag("recipient"+i, 2, 1);
			DtScalarVariable sv = DtModelManager.createScalarVariable("address", "com.elranex.datatype.String", 2, 1, null, null);
			sv.getValueObj().setValue(recipient.getAddress());
			av.addMember(sv);
			
			sv = DtModelManager.createScalarVariable("mode", "com.elranex.datatype.Integer", 2, 1, null, null);
			sv.getValueObj().setValue(recipient.getMode());
			av.addMember(sv);
			
			recipientsAV.addMember(av);
		}
	}
}
