/*
 * Desktop editor for the mail component. initEditor builds the Main panel through getEditorUI,
 * which binds the seven component properties to fields and fills the panel via populateGUI; open
 * repeats that fill. apply empties and rebuilds the property values and aggregates from the panel,
 * then offers to store the server and sender as "FIPER_Mail" preferences. populateGUI must have
 * bound the fields before apply or cancel can work. Empty server or sender properties are shown
 * with the stored preference values as defaults.
 */
package com.elranex.component.mail;

import com.elranex.common.i18n.IString;
import com.elranex.component.mail.gui.Main;
import com.elranex.component.mail.gui.Recipient;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This class manages the Mail editor (main panel).
 */
public class MailEditor extends AbstractDesktopEditor  {

    /**
     * Handles to the component's properties, bound in populateGUI and cleared in destroy.
     */
    private DtScalarVariable addressFrom;
    private DtScalarVariable addressMailServer;
    private DtScalarVariable subject;
    private DtAggregateVariable recipients;
    private DtAggregateVariable attachments;
    private DtAggregateVariable bodyStrings;
    private DtAggregateVariable bodyStyles;
    /**
     * The panel built by getEditorUI; apply, cancel and populateGUI all read or write it.
     */
    private Main main;

    public JComponent getEditorUI() throws SDKException
    {
        // Each call builds a fresh panel and replaces the reference held by the editor.
        main = new Main();
        main.setFIPERComponent(component);

        try {
            populateGUI();
        }
        catch (Exception e) {
            // Fill failures are only printed, so the panel is still returned and the editor opens
            // even when the fill fails.
            e.printStackTrace();
        }
        
        return main;
    }


    /**
     * Initializes the editor and lays out the mail panel.
     *
     * @param pComponent Component being edited
     * @param pMonitor Progress monitor
     * @throws SDKException If the editor cannot be initialized
     */
    @Override
    public void initEditor(DtComponent pComponent, ProgressRange pMonitor) throws SDKException {
        super.initEditor(pComponent, pMonitor);

        // The single panel sits at the north-west cell and stretches in both directions to fill
        // the editor.
        setLayout(new GridBagLayout());
        add(getEditorUI(), new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
        setPreferredSize(new Dimension(500, 450));

    }


    public void open() throws SDKException {
        try {
            // Re-reads the model into the existing panel; failures are printed, not thrown.
            populateGUI();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void apply() throws SDKException
    {
        try {

            // All four aggregates are emptied first so entries deleted in the panel vanish from
            // the model; a failure later in apply can leave them partly rebuilt.
            recipients.removeAll();
            attachments.removeAll();
            bodyStrings.removeAll();
            bodyStyles.removeAll();

            try {
                addressFrom.getValueObj().setValue(main.getAddressFrom());
                addressMailServer.getValueObj().setValue(main.getAddressMailServer());
                subject.getValueObj().setValue(main.getSubject());
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 86967, "Failed while setting the from addres, mail server address and the subject line in the Mail component"));
            }

            try {
                ArrayList list = main.getRecipients();
                for (int i=0; i<list.size(); i++)
                {
                    Recipient r = (Recipient)list.get(i);
                    int mode = r.getMode();
                    String address = r.getAddress();
                	// Each recipient becomes an aggregate "recipientN" holding an "address" String
                	// and a "mode" Integer, with N following the panel's list order.
                	DtAggregateVariable recVar = DtModelManager.createAggregateVariableByTag("recipient" + i, 2, 1);
        			DtScalarVariable addressVar = DtModelManager.createScalarVariable("address", "com.elranex.datatype.String", 2, 1, null, null);
                    addressVar.getValueObj().setValue(address);
        			DtScalarVariable modeVar = DtModelManager.createScalarVariable("mode", "com.elranex.datatype.Integer", 2, 1, null, null);
                    modeVar.getValueObj().setValue(mode);                	
                	
                	recVar.addMember(addressVar);
                	recVar.addMember(modeVar);
                	recipients.addMember(recVar);
                }
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 34052, "Failed while setting the To Address in the Mail component"));
            }

            try {
                ArrayList list = main.getAttachments();
                DtScalarVariable a = null;
                for (int i=0; i<list.size(); i++)
                {
                    // Tags run "attachment0", "attachment1", ... in list order; MailComp and
                    // populateGUI read them back by the same tags.
                    a = DtModelManager.createScalarVariableByTag("attachment" + i, "com.elranex.datatype.String", 2, 1, null, null);
                    a.getValueObj().setValue(list.get(i).toString());
                    attachments.addMember(a);
                }

            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 34500, "Failed while setting the attachment list in the Mail component"));
            }


            try {
                DtScalarVariable b = null;
                String[] list = main.getBodyStrings();
                String[] styles = main.getBodyStyles();
                // A null list leaves the body aggregates empty; styles is indexed with the same i,
                // so it must hold at least as many entries as list.
                if (list != null)
                {
                    for (int i=0; i<list.length; i++)
                    {
                        // String i and style i share an index, so MailUtility can later rebuild
                        // them as parallel arrays.
                        b = DtModelManager.createScalarVariableByTag("string" + i, "com.elranex.datatype.String", 2, 1, null, null);
                        b.getValueObj().setValue(list[i]);
                        bodyStrings.addMember(b);

                        b = DtModelManager.createScalarVariableByTag("style" + i, "com.elranex.datatype.String", 2, 1, null, null);
                        b.getValueObj().setValue(styles[i]);
                        bodyStyles.addMember(b);
                    }
                }
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 8432, "Failed while setting the body text in the Mail component"));
            }
        	
            // Reached only when every model update above succeeded.
            main.addNewParameters();
            main.clearNewParameters();
        }

        catch (Exception e) {
            // Failures from the inner blocks arrive already wrapped and are wrapped once more with
            // the general message.
            throw new SDKException(e, new IString(CLASS, 24664, "Failed while applying changes to Mail component"));
        }
        
    	{
			// This preference handling runs after the model has been updated, so the dialog answer
			// never changes what was applied. The first non-empty server not starting with "{var "
			// is saved silently. A
			// different one prompts unless it starts with "{var ".
			String address = main.getAddressMailServer();
			if (address != null && address.length() > 0)
			{
				// With no stored host, "mail1" is saved silently; with "mail1" stored, entering
				// "mail2" asks first, while "{var host}" changes nothing.
				String prefHostSet = PreferencesMgr.get("FIPER_Mail", "host");
				if (prefHostSet == null || prefHostSet.length() == 0)
				{
					if (!address.startsWith("{var ")) // ensure this is not a variable
						PreferencesMgr.put("FIPER_Mail", "host", address);
				}
				else if (!prefHostSet.equals(address))
				{
					if (!address.startsWith("{var ")) // ensure this is not a variable
					{
						// The modal dialog blocks until answered, and only a Yes answer replaces
						// the stored preference.
						int result = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(CLASS, 43733, "The specified mail server is different than the one set in your preferences.\nDo you want your preference changed?"), ResMgr.getMessage(CLASS, 78535, "Change Server Preference?"), JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION)
						{
							PreferencesMgr.put("FIPER_Mail", "host", address);
						}
					}
				}
			}
		}


		{
			// The sender follows the same rules as the server, stored under the "address" key with
			// its own confirmation text.
			String address = main.getAddressFrom();
			if (address != null && address.length() > 0)
			{
				String prefAddressSet = PreferencesMgr.get("FIPER_Mail", "address");
				if (prefAddressSet == null || prefAddressSet.length() == 0)
				{
					if (!address.startsWith("{var ")) // ensure this is not a variable
						PreferencesMgr.put("FIPER_Mail", "address", address);
				}
				else if (!prefAddressSet.equals(address))
				{
					if (!address.startsWith("{var ")) // ensure this is not a variable
					{
						int result = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(CLASS, 51692, "The specified \"From\" address is different than the e-mail address set in your preferences.\nDo you want your preference changed?"), ResMgr.getMessage(CLASS, 47155, "Change E-mail Address Preference?"), JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION)
						{
							PreferencesMgr.put("FIPER_Mail", "address", address);
						}
					}
				}
			}
		}
    }



    public void cancel() throws SDKException
    {
        // Only the panel's pending parameters are dropped; the model is untouched, since apply is
        // its only writer here.
        main.clearNewParameters();
    }

// -----------------------------------
// Populate the UI from the data model
// -----------------------------------

    private void populateGUI() throws SDKException
    {
        try {
            // obtain handles to the local variables
            addressFrom = (DtScalarVariable) component.getPropertyByTag("addressFrom");
            addressMailServer = (DtScalarVariable) component.getPropertyByTag("addressMailServer");
            subject = (DtScalarVariable) component.getPropertyByTag("subject");
            recipients = (DtAggregateVariable) component.getPropertyByTag("recipients");
            attachments = (DtAggregateVariable) component.getPropertyByTag("attachments");
            bodyStrings = (DtAggregateVariable) component.getPropertyByTag("bodyStrings");
            bodyStyles = (DtAggregateVariable) component.getPropertyByTag("bodyStyles");

            // set the data in the UI
            try {
                String address = addressFrom.getValueObj().getAsString();
                
                // An empty property falls back to the stored preference, which is shown but
                // reaches the model only when apply runs.
                if (address == null || address.equals(""))
                { // if the address is not filled get if from the preferences
                	address = PreferencesMgr.get("FIPER_Mail", "address");
                	if (address == null || address.equals(""))
                	   address = "";	
                }
                    main.setAddressFrom( address );
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 13597, "Error while setting the From address in the UI"));
            }

            try {
				String server = addressMailServer.getValueObj().getAsString();
                
                // A missing server preference becomes an empty string, so the panel never receives
                // null.
                if (server == null || server.equals(""))
                { // if the server is not filled find from preferences
                	server = PreferencesMgr.get("FIPER_Mail", "host");
                	if (server == null || server.equals(""))
                	   server = "";	
                }


                main.setAddressMailServer( server );
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 7914, "Error while setting the address of mail server in the UI"));
            }

            try {
                main.setSubject( subject.getValueObj().getAsString() );
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 31016, "Error while setting the subject line in the UI"));
            }

            try {
                // Recipients are parsed by the same MailUtility call that MailComp uses at run
                // time.
                main.setRecipients( MailUtility.getRecipienList( recipients ));
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 16228, "Error while setting recipients in the To list in the UI"));
            }

            try {
                ArrayList list = new ArrayList();
                // Reads attachments by tag in index order, the reverse of what apply writes.
                for (int i=0; i<attachments.getValueList().size(); i++)
                    list.add(((ScalarVariable) attachments.getMemberByTag("attachment" + i)).getValueObj().getAsString());
                main.setAttachments( list );
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 90752, "Error while setting the attachment list in the UI"));
            }


            try {
				// Both arrays are sized by the body-string count and filled in place as
				// index-matched pairs.
				String bodyStrings1[] = new String[bodyStrings.getValueList().size()];
				String bodyStyles1[] = new String[bodyStrings1.length];
				MailUtility.getBodyStylesAndBodyStrings(bodyStrings, bodyStyles, bodyStrings1, bodyStyles1);
                main.setBodyText( bodyStrings1, bodyStyles1 );
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 28234, "Error while setting the body text in the UI"));
            }

            // The panel refreshes once, after all its fields are set.
            main.updateGUI();

        }
        catch (SDKException e) {
            // Already-specific SDKExceptions pass through; anything else gets the generic message.
            throw e;
        }
        catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 60779, "Error updating user interface"));
        }
    }


    /**
     * Releases the references held by the editor.
     */
    @Override
    public void destroy(ProgressRange monitor) throws SDKException
    {
        // The superclass is torn down first, then the property handles are dropped and the panel
        // is disposed and removed.
        super.destroy(monitor);
        addressFrom = null;
        addressMailServer = null;
        subject = null;
        recipients  = null;
        attachments = null;
        bodyStrings = null;
        bodyStyles = null;
        if (main != null)
        {
            main.dispose();
            main = null;
        }
        // Detaches the panel added in initEditor from this editor container.
        removeAll();
    }
    
    /**
     * Owner class used as the key for localized messages.
     */
    static private final transient Class CLASS = MailEditor.class;
}
