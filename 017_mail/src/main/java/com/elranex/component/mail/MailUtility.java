/*
 * Sends mail over SMTP with JavaMail and gathers what it needs from the SDK variable model.
 * getRecipienList turns an aggregate variable into Recipient objects. getBodyStylesAndBodyStrings
 * and getBodyText assemble the body from literal and parameter pieces. getAttachmentList resolves
 * file parameters to local files, copying resource-backed files to a temp directory and putting a
 * warning file in place of a missing one. sendMail then builds a multipart message from those
 * lists. Each helper runs either with a RuntimeEnv, logging to the job log, or, when that is null,
 * with a variable map and dialogs.
 */
package com.elranex.component.mail;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.mail.gui.Recipient;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ComponentParameterUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JOptionPane;

public final class MailUtility 
{
    /**
     * Passed as the owner of every IString message built here.
     */
    private static final transient Class CLASS = MailUtility.class;
    
    /**
     * recipientList must hold Recipient objects and attachmentList File objects. One Recipient
     * address may carry several comma-separated addresses, because InternetAddress.parse splits
     * them. Any failure from parsing, building or sending is thrown to the caller.
     */
    public static void sendMail(String smtpServer,String mailFrom, String mailSubject,ArrayList recipientList, 
    			String mailBody, ArrayList attachmentList) throws Exception
    {                        
    	// create some properties and get the default Session
    	Properties props = new Properties();
    	// Only the host is set, so no port or authentication properties are supplied to the
    	// session.
    	props.put("mail.smtp.host", smtpServer);
    	Session session = Session.getInstance(props,null);
    	session.setDebug(false);
    
    	// create a message
    	MimeMessage msg = new MimeMessage(session);  
    		
    	//set mailFrom
    	msg.setFrom(new InternetAddress(mailFrom));   
    	
    	// set Recipients (mode 0 = To, 1 = Cc, 2 = Bcc)
    	ArrayList toAddresses= new ArrayList();
    	ArrayList ccAddresses= new ArrayList();
    	ArrayList bccAddresses= new ArrayList();
    	
    	// A recipient whose mode is not 0, 1 or 2 matches no branch and is left out of the message
    	// without notice.
    	for(int index=0;index < recipientList.size();index++) 
    	{
    		Recipient tempRecipient = (Recipient)recipientList.get(index);
    		int recpMode=tempRecipient.getMode(); 
    		
    		if( recpMode == 0)
    		{
    			InternetAddress[] address = InternetAddress.parse(tempRecipient.getAddress()); 
    	        for(int i=0; i<address.length; i++)
    	        {
    	        	toAddresses.add(address[i]); 	 
    	        }
    		}
    		else if( recpMode == 1)
    		{
    			InternetAddress[] address = InternetAddress.parse(tempRecipient.getAddress()); 
    	        for(int i=0; i<address.length; i++)
    	        {
    	        	ccAddresses.add(address[i]); 	 
    	        }
    		}
    		else if( recpMode == 2)
    		{
    			InternetAddress[] address = InternetAddress.parse(tempRecipient.getAddress()); 
    	        for(int i=0; i<address.length; i++)
    	        {
    	        	bccAddresses.add(address[i]); 	 
    	        }
    		}
    	}
    	
    
    	//To
    	javax.mail.Address[] toArray = new javax.mail.Address[toAddresses.size()];
    	// The lists are copied into typed arrays because ArrayList.toArray() returns Object[],
    	// which cannot be cast to Address[].
    	javax.mail.Address[] ccArray = new javax.mail.Address[ccAddresses.size()];
    	javax.mail.Address[] bccArray = new javax.mail.Address[bccAddresses.size()];
    	//Copy the To Recipients
    	System.arraycopy(toAddresses.toArray(),0,toArray,0,toAddresses.size());
    	//Copy the Cc Recipients
    	System.arraycopy(ccAddresses.toArray(),0,ccArray,0,ccAddresses.size());
    	//Copy the Bcc Recipients
    	System.arraycopy(bccAddresses.toArray(),0,bccArray,0,bccAddresses.size());
        //set the addresses
    	msg.setRecipients(javax.mail.Message.RecipientType.TO,toArray);
    	msg.setRecipients(javax.mail.Message.RecipientType.CC,ccArray);
    	msg.setRecipients(javax.mail.Message.RecipientType.BCC,bccArray);   
    	
    	//Set Subject
    	msg.setSubject(mailSubject);
    	msg.setSentDate(new Date()); 
    
       
        // The text body is always the first part, and attachments follow in list order.
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(mailBody);
        // Create the multipart message part
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        //Part two is attachment

        for(int i=0;i < attachmentList.size();i++) 
        {
          File file=(File)attachmentList.get(i);
          MimeBodyPart proxyFilePart = new MimeBodyPart();
          FileDataSource fileAttachment = new FileDataSource(file);
          proxyFilePart.setDataHandler(new DataHandler(fileAttachment));
          // The part name is rewritten, so a file stored as abc_xls.dat is sent as abc.xls.
          proxyFilePart.setFileName(convertAttachedFileName(file.getName()));
          multipart.addBodyPart( proxyFilePart );
        }
    
        //set multiparts
   		msg.setContent(multipart);
    
    	//Transport
   		Transport.send(msg);
    }
    
    /**
     * Expects members tagged recipient0 up to recipientN-1, where N is the size of the value list.
     * Each member needs scalar "address" and "mode" members, so tags must be numbered
     * consecutively from 0.
     */
    public static ArrayList getRecipienList(AggregateVariable recipientList) throws Exception
    {
    	ArrayList recipients = new ArrayList();
    	for(int index=0;index < recipientList.getValueList().size();index++)
    	{
    		AggregateVariable recipient = (AggregateVariable)recipientList.getMemberByTag("recipient" + index);
    		ScalarVariable address = (ScalarVariable)recipient.getMember("address");
    		ScalarVariable mode = (ScalarVariable)recipient.getMember("mode");
    		recipients.add(new Recipient((int)mode.getValueObj().getAsInt(),address.getValueObj().getAsString()));                                
    	}
    	return recipients;
    }
    
    /**
     * Fills the caller's arrays in place, so both must be at least as long as body's value list.
     * styles needs a "styleN" member for every "stringN" in body.
     */
    public static void getBodyStylesAndBodyStrings(AggregateVariable body,AggregateVariable styles,String[] bodyStrings,String[] bodyStyles) throws Exception
    {
    	for(int index=0;index < body.getValueList().size();index++)
    	{
    		ScalarVariable bodyText = (ScalarVariable)body.getMemberByTag("string" + index);
    		ScalarVariable style = (ScalarVariable)styles.getMemberByTag("style" + index);
    		bodyStrings[index] = bodyText.getValueObj().getAsString();
    		bodyStyles[index] = style.getValueObj().getAsString();
    	}
    }
    
    /**
     * Each entry's toString() is a parameter name. A name with a bracket, such as files[1,2],
     * selects an array element, and a plain name selects a scalar.
     */
    public static ArrayList getAttachmentList(ArrayList attachments, RuntimeEnv sdkEnv, HashMap scvarMap) throws Exception
    {
    	ArrayList attachmentList = new ArrayList();
    	for(int index=0;index < attachments.size();index++) 
    	{
    		String parmname = attachments.get(index).toString();
    		ScalarVariable scalarVariable = null;
    		// A plain name is looked up through the runtime context when sdkEnv is present.
    		// Otherwise scvarMap is used.
    		if( parmname.indexOf("[") == -1)
    		{
    			//even it is an array it can match with simple parameter name in the 
    			//case of referenece property
    			if(sdkEnv != null)
    			{
    		     scalarVariable = (ScalarVariable)ComponentParameterUtil.getRtParameter(parmname, sdkEnv.getContext());
    			}else if(scvarMap != null)
    			{
    				scalarVariable = (ScalarVariable)scvarMap.get(parmname);
    			}
    		}
    		else
    		{
    		  // For files[0,3] the text between the brackets is "0,3", which the tokenizer turns
    		  // into indexes {0,3}.
    		  String indexesStr =parmname.substring(parmname.indexOf("[") + 1,parmname.indexOf("]"));
    		  StringTokenizer st = new StringTokenizer(indexesStr, ",");
    		  int[] indexes = new int[st.countTokens()];
    		  int j = 0;
    		  while ( st.hasMoreTokens() )
    		  {
    		      indexes[j++] = Integer.parseInt(st.nextToken());                               
    		  }                                                        
    		  ArrayVariable arrayVariable = null;
    		  if(sdkEnv != null)
    		   arrayVariable =(ArrayVariable)ComponentParameterUtil.getRtParameter(parmname, sdkEnv.getContext());
    		  else if(scvarMap !=null)
    		  {
    			// The map is keyed by the bare array name, so files[0,3] is looked up as files.
    			arrayVariable = (ArrayVariable)scvarMap.get(VariableUtil.trimArrayIndexesFromName(parmname));
    		  }
    		  scalarVariable = arrayVariable.getElement(indexes);
    		}
    		// The parameter's value must be a FileValueType, or this cast fails.
    		FileValueType proxy = (FileValueType)scalarVariable.getValueObj();
    		File tempFile =null;
    		String fileName=null;
    		try 
    		{
    			// getLocalFile throws VariableException when no local file is available. The catch
    			// block then decides whether the content can come from the handler instead.
    			tempFile = proxy.getLocalFile();
    			fileName = tempFile.getName();
    		}catch(VariableException e)
    		{
    			// File Variable may point to the On Demand Resource files. so check the  resouce exists or not
    			MetaModel mmodel = proxy.getHandlerType();
    			String handlerName = null;
    			if (mmodel != null) 
    			{
    				handlerName = mmodel.getName();
    			}
    			// with no data handler or the plain file handler, the local file itself is missing: skip it
    			if(handlerName == null || handlerName.equalsIgnoreCase("com.elranex.plugin.DataHandlerFile")) 
    			{
    				// Both branches skip this attachment. With a runtime it is only logged, and
    				// without one an error dialog is shown first.
    				if (sdkEnv != null) 
    				{
    					sdkEnv.getJobLog().logWarn(new IString(CLASS, 10091, "Attachment file for the File parameter \"{0}\" does not exist", scalarVariable.getName()));
    					continue; 				
    				} else 
    				{
    					ExceptionHandler.showError(null, null, new IString(CLASS, 87262, "Attachment file for the File parameter \"{0}\" does not exist. This file parameter will be skipped while sending the mail", scalarVariable.getName()), new IString(CLASS, 40169, "Error"));
    				}
    				continue;
    			} 
    			// Any other handler supplies the content as a stream, which is copied into the
    			// job's local dir or the user temp dir.
    			File tempDir = null;
    			if (sdkEnv != null) 
    			{
    				tempDir = sdkEnv.getLocalDir();
    			} else 
    			{
    				tempDir = IOUtil.getUserLocalTempDirectory();
    			}
    			// get the file name in two step, check if there is the getResourceName() else file name of the parameter 
    			fileName = proxy.getHandler().getResourceName();
    			if (fileName != null && !(fileName.trim().equalsIgnoreCase(""))) 
    			{
    				// Keeps the text after the last / or \, so a/b\c.txt gives c.txt, while dir/
    				// gives an empty name and falls back below.
    				fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    				if (fileName.trim().length() == 0) 
    				{
    					fileName = null;
    				}
    			}
    			// provide a different name if both of the above conditions fail
    			if (fileName == null)
    			{
    				// For a parameter named report this gives report.tmp.
    				fileName = scalarVariable.getName() +".tmp";
    			}
    			// An existing file of the same name in the temp directory is overwritten by the
    			// FileOutputStream.
    			tempFile = new File(tempDir, fileName);
    			// Copying the contents of the resource in the attachment file
    			try (FileOutputStream outputStream = new FileOutputStream(tempFile);
    					InputStream inputStream = proxy.getHandler().getInputStream())
    			{
    				IOUtil.copyStream(inputStream, outputStream);
    			}
    		}
    		
    		// A local file with a blank name falls back to the parameter name, which is used only
    		// for the warning file.
    		if (fileName.trim().equals("")) 
    		{
    			fileName= scalarVariable.getName();
    		}
    		// A missing file is not simply dropped: a warning text file is attached in its place,
    		// so the recipient sees what was absent.
    		if(tempFile.exists())
    		{
    			attachmentList.add(tempFile);
    		}else
    		{
    			if (sdkEnv != null)
    			{
    				sdkEnv.getJobLog().logWarn(new IString(CLASS, 6936, "Attachment file \"{0}\" does not exist", tempFile.toString()));
    				createFileToDisplayWarning(attachmentList, tempFile, fileName);
    			}else
    			{
    				JOptionPane.showMessageDialog(null,new IString(CLASS, 48894, "Attachment file {0} does not exist. This file parameter will be skipped while sending the mail ", tempFile.toString()));
    				createFileToDisplayWarning(attachmentList, tempFile, fileName);
    			}
    		}                                       
    	}
    	return attachmentList;
    }
    /**
     * Writes a one-line note into a temp file created from fileName, marks it for deletion when
     * the JVM exits, and appends it to attachmentList. On an IOException the stack trace is
     * printed and nothing is added.
     */
    private static void createFileToDisplayWarning(ArrayList attachmentList, File tempFile, String fileName)
    {
          // If File does not exists, create the file and print the warning and add this temp file as attachment.
		try {
			File warningFile =IOUtil.createLocalTempFile(fileName);
	    	warningFile.deleteOnExit();
			BufferedWriter out = new BufferedWriter(new FileWriter(warningFile));
			out.write(new String("Attachment file \"" + tempFile.toString() +"\" does not exist"));
			out.close();
			attachmentList.add(warningFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }
    
    /**
     * Builds the mail body by joining the pieces in order. A piece styled "parameter" (in any case) is a
     * parameter name and is replaced by its value. Any other piece is copied as it is. bodyStyles
     * must be at least as long as bodyStrings.
     */
    public static String getBodyText(String[] bodyStrings,String[] bodyStyles,RuntimeEnv sdkEnv, HashMap scvars)
    {
    	String message = new String();
    	// When either array is null the body is the empty string.
    	if( bodyStrings != null && bodyStyles != null)
    	{
    		for(int i = 0;i<bodyStrings.length;i++)
    		{
    			if(bodyStyles[i].equalsIgnoreCase("parameter"))
    			{
    				String paramName = bodyStrings[i];
    				String paramValue = "";
    				try
    				{
    					Variable var = null;
    					if(sdkEnv != null)
    					{
    						var = VariableUtil.findVariable(sdkEnv.getContext(),paramName);
    					}else
    					{
    						// Without a runtime the map is keyed by the name without indexes, the
    						// same as in getAttachmentList.
    						var = (Variable)scvars.get(VariableUtil.trimArrayIndexesFromName(paramName));
    					}
    					// A structure type other than 1 or 2 leaves paramValue empty, so that
    					// piece adds nothing.
    					int varStructureType = var.getStructure();
    					// 1 = scalar, 2 = array
    					if ( varStructureType == 1 )
    					{
    						paramValue = ((ScalarVariable)var).getValueObj().getAsString();
    					} else if ( varStructureType == 2 )
    					{
    						// The element is chosen by the indexes parsed from the name, so arr[2]
    						// reads element 2 of arr.
    						paramValue = ((ArrayVariable)var).getValueObj(VariableUtil.extractArrayIndexes(VariableUtil.splitVariablePath(paramName))).getAsString();
    					}
    				} catch (Exception e)
    				{
    					if(sdkEnv != null)
    					{
    						sdkEnv.getJobLog().logError(e, new IString(CLASS, 65854, "Could not get parameter value for {0}", paramName) );
    					}
    					// Any failure, including a name not found in the map, puts this marker
    					// into the body instead of stopping the mail. The failure is logged only
    					// when a runtime is present.
    					paramValue = "ERROR_GETTING_PARAMETER";
    				}
    				message = message + paramValue;
    			}
    			else
    			{
    				message = message + bodyStrings[i];
    			}
    		}
    	}
    	return message;
    	
    }
    
    /**
     * Traces: abc_xls.dat loses .dat and becomes abc.xls; report becomes report.dat; report.dat
     * keeps its dot and stays as is; _a has its underscore at index 0, so it becomes _a.dat.
     */
    private static String convertAttachedFileName(String fileName)
    
    {
    	//if the file name ends with ".dat" the suffix is dropped and
    	//the last underscore becomes the extension separator.
    	//For example if the existing name of the attached file
    	//is abc_xls.dat, we rename as abc.xls
    	String dataFlag = ".dat";
    	String tmpName = fileName;
	    	
    	//check the augname for .dat extension
       	if (fileName.endsWith(dataFlag))
    	{
    		tmpName = fileName.substring(0, fileName.length() - dataFlag.length());
    	}
    	
    	// The underscore index is taken from the full name, but it is always valid for tmpName
    	// because the stripped .dat suffix holds no underscore.
    	int augLen = tmpName.length();
    	String tempName = fileName;
    		
    	//check for the last occurence of the _
    	int underScoreIndex = tempName.lastIndexOf("_");
    	if ( underScoreIndex > 0 )
    	{
    		tempName = tmpName.substring(0, underScoreIndex) + "." + tmpName.substring(underScoreIndex + 1, augLen);
    	} else if (tempName.indexOf(".") < 0)
    	{
    		tempName = tmpName + ".dat";
    	}
    	try 
    	{
    		// encodeText returns plain ASCII names unchanged and turns others into a MIME
    		// encoded-word using the default charset. If encoding fails, the unencoded name is
    		// kept.
    		tempName = MimeUtility.encodeText(tempName, null, null);
    	} catch (Exception e)
    	{
    	}
    	return tempName;
    }
    
    
}
