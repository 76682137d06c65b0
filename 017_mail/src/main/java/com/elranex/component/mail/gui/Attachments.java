package com.elranex.component.mail.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EList;
import com.elranex.common.gui.EPanel;
import com.elranex.common.io.IOUtil;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps two parallel lists, attachmentsList with entry names and attachmentsDescriptionList with
 * display rows; index i of one always belongs to index i of the other, and every add and remove
 * changes both at the same position.
 */
public class Attachments extends EPanel {
    /** Used for resource manager localized strings */
    private final static transient Class CLASS = Attachments.class;

    /** This is an arraylist holding the actual entity name */
    private ArrayList attachmentsList = new ArrayList();

    /** This is an arraylist holding a display description for each attachment */
    private ArrayList attachmentsDescriptionList = new ArrayList();

    /** The instance of the main panel holding the list of parameter branch */
    private Main main;

    /** holding the filenames to be used as a an attachment */
    private EList listFiles = new EList();

    /** Directory for the file browsing operation */
    private File fileCurrentDirectory = null;

    /** The button to remove a selected attachment */
    private EButton buttonRemove = new EButton();

    /** The dialog box to select file parameter/s to be used as attachment/s */
    private DisplayParamDialog dialog;

    /**
     * Builds the buttons and the attachment list of this panel.
     * 
     */
    private void jbInit() throws Exception {
        EButton addNewButton = new EButton();
        EButton addFileButton = new EButton();
        JScrollPane scrollPane = new JScrollPane();

        EPanel panel = new EPanel();

        this.setLayout(new GridBagLayout());
        this.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        panel.setLayout(new GridBagLayout());
        panel.add(addFileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        addFileButton.setToolTipText(ResMgr.getMessage(CLASS, 77640, "Add the file parameter as an attachment"));
        addFileButton.setIcon(new ImageIcon(this.getClass().getResource("fileRead.gif")));
        addFileButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        addFileButton.setBorderPainted(false);
        addFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addFileAttachment();
            }
        });
        panel.add(buttonRemove, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonRemove.setToolTipText(ResMgr.getMessage(CLASS, 93046, "Remove the selected attachment"));
        buttonRemove.setIcon(new ImageIcon(this.getClass().getResource("removeParameter.gif")));
        buttonRemove.setMargin(new java.awt.Insets(2, 0, 2, 2));
        buttonRemove.setBorderPainted(false);
        // Stays disabled until a row in the list is selected.
        buttonRemove.setEnabled(false);

        buttonRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeAttachment();
            }

        });
        panel.add(addNewButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        addNewButton.setToolTipText(ResMgr.getMessage(CLASS, 90330, "Add a new file as an attachment"));

        ImageIcon imageIcon = new ImageIcon(this.getClass().getResource("folder.gif"));
        // The folder icon is scaled to 16 by 16 pixels with smooth scaling.
        addNewButton.setIcon(new ImageIcon(imageIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));

        addNewButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        addNewButton.setBorderPainted(false);

        addNewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addNewAttachment();
            }
        });

        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        scrollPane.getViewport().add(listFiles);
        listFiles.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The remove button is enabled only while at least one row is selected.
                if (listFiles.getSelectedIndex() != -1)
                    buttonRemove.setEnabled(true);
                else
                    buttonRemove.setEnabled(false);
            }
        });
    }

    /**
     * This method adds current file parameter as attachment; they will be added to the list of attachments.
     * 
     */
    private void addFileAttachment() {
        // Nothing is opened when no file parameter exists anywhere, including members nested
        // inside aggregates.
        if (!checkFileParameterExist()) {
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 539, "No file parameters to select from!"),
                    ResMgr.getMessage(CLASS, 20500, "Info"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The dialog is kept in a field so that insertSelectedAttach can read its selection later.
        dialog = new DisplayParamDialog(Main.getFrame(this), ResMgr.getMessage(CLASS, 26416, "Select File Parameter"),
                true, this);
        dialog.show();
    }

    /**
     * This method checks a file parameter exists or not if no file parameter exists then prompt msg to be displayed to the user saying
     * that there is no file parameter to select from.
     * 
     */
    private boolean checkFileParameterExist() {
        boolean isFile = false;
        List beanParameterList = getbeanParameterList();
        try {
            for (int i = 0; i < beanParameterList.size(); i++) {
                DtVariable variable = (DtVariable) beanParameterList.get(i);
                isFile = checkFileParameterList(variable);

                if (isFile)
                    break;
            }

            return isFile;
        } catch (Exception e) {
            // On an exception the result found so far is returned, which is false if no file
            // parameter was reached.
            return isFile;
        }
    }

    /**
     * This method checks the variable if the variable is an instance of a file datatype or not
     * 
     * @param variable
     *            DtVariable instance of each parameter
     * @return isFile status of the datatype
     */
    private boolean checkFileParameterList(DtVariable variable) {
        boolean isFile = false;
        int structure;
        try {
            structure = variable.getStructure();
            // 1 = scalar, 2 = array, 3 = aggregate
            if (structure == 1 || structure == 2) {
                // Arrays count as file parameters when their declared type is File, the same as
                // scalars.
                if (variable.getType().equalsIgnoreCase("com.elranex.datatype.File")) {
                    isFile = true;
                }
            } else if (variable.getStructure() == 3) {
                List varList = ((DtAggregateVariable) variable).getMemberList();
                for (int j = 0; j < varList.size(); j++) {
                    DtVariable dtVar = (DtVariable) varList.get(j);
                    isFile = checkFileParameterList(dtVar);

                    if (isFile)
                        return isFile;

                }
            }
            return isFile;
        } catch (Exception e) {
            return isFile;
        }
    }

    /**
     * Adds a new attachemnt to the list of attachments. This file is NOT a file parameter its just a file added for attachement purpose.
     * So its diffrent from adding a file parameter to the attachements.
     * 
     */
    private void addNewAttachment() {
        JFileChooser fileDlg = new JFileChooser();
        // The first browse starts in the last directory opened anywhere; later browses in this
        // panel start where the previous one ended.
        if (fileCurrentDirectory == null) {
            fileCurrentDirectory = IOUtil.getLastOpenDir();
        }
        fileDlg.setCurrentDirectory(fileCurrentDirectory);
        if (fileDlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileDlg.getSelectedFile();
            IOUtil.setLastOpenDir(selectedFile);
            if (selectedFile != null && selectedFile.isFile()) {
                try {
                    // first need to create a new parameter with the name of
                    // the selected file...if this name already exists
                    // a number is appended to make it unique.
                    String parmName = getFindAndReplace(selectedFile.getName(), ".", "_");
                    // Brackets and commas are removed because array element entries are written as
                    // "name[i,j]" and are split on "[", "]" and "," in addVariable and
                    // addAttachment; a name containing them would be parsed wrongly.
                    parmName = getFindAndReplace(parmName, "[", "");
                    parmName = getFindAndReplace(parmName, "]", "");
                    parmName = getFindAndReplace(parmName, ",", "");
                    int i = 0;
                    String tempParam = parmName;
                    // The counter is appended to the cleaned base name, not to the previous
                    // attempt, so "data_txt" taken gives "data_txt0", then "data_txt1", and so on
                    // until a free name is found.
                    while (main.getFIPERComponent().hasParameter(parmName)) {
                        parmName = tempParam + i;
                        i++;
                    }

                    DtScalarVariable variable = DtModelManager.createScalarVariable(parmName, "com.elranex.datatype.File",
                            1, 4, null, null);
                    FileValueType value = (FileValueType) variable.getValueObj();
                    value.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline"));
                    FileValueType fileValue = value;
                    fileValue.getHandler().setResourceName(selectedFile.getPath());
                    main.addNewParameter(variable);
                    addAttachment(variable, null);
                } catch (Exception e) {

                    e.printStackTrace(System.out);
                }
            }
        }
        // this is done for maintaining the browsed path in memory.
        fileCurrentDirectory = fileDlg.getCurrentDirectory();
        fileDlg.removeAll();
        fileDlg = null;
    }

    /**
     * This method loads currently selected key from DisplayParamDialog box. The selection is within the file parameter list. This
     * loaded valued is then added to the attachement
     * 
     * @see com.elranex.component.mail.gui.DisplayParamDialog#getSelectedParams
     * 
     */
    public void insertSelectedAttach() {
        ArrayList selectedParms = dialog.getSelectedParams();
        List beanParameterList = getbeanParameterList();
        if (selectedParms.isEmpty())
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 9096, "No parameters selected."),
                    ResMgr.getMessage(CLASS, 20500, "Info"), JOptionPane.INFORMATION_MESSAGE);
        else {
            // Every top-level parameter is checked against the selection; a failure on one is
            // printed and the rest are still processed.
            for (int i = 0; i < beanParameterList.size(); i++) {
                try {
                    addVariable(selectedParms, (DtVariable) beanParameterList.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * adds the variable as attachment and also checks its structure so that if its of type array then the array indexes can be checked.
     * 
     * @param selList
     *            selected entity name
     * @param variable
     *            instance of DtVariable (parameter)
     */
    private void addVariable(List selList, DtVariable variable) {
        try {
            int structure = variable.getStructure();
            switch (structure) {
            case 1:
                // A scalar is added only when its full path is among the selections.
                if (selList.contains(VariableUtil.getVariablePathAsString(variable)))
                    addAttachment(variable, null);
                break;
            case 2:
                for (int k = 0; k < selList.size(); k++) {
                    String chk = selList.get(k).toString().trim();
                    // An array is matched only by selections of the form "path[...]"; a selection
                    // without a bracket is never added for an array.
                    if (chk.indexOf("[") != -1) {
                        if (chk.substring(0, chk.indexOf("[")).equals(VariableUtil.getVariablePathAsString(variable))) {
                            addAttachment(variable, chk);
                        }
                    }
                }
                break;
            case 3:
                // Aggregates are walked recursively, so file parameters at any depth are matched.
                List varList = ((DtAggregateVariable) variable).getMemberList();
                for (int j = 0; j < varList.size(); j++) {
                    addVariable(selList, (DtVariable) varList.get(j));
                }
                break;
            default:
            }
        } catch (Exception e) {
            // gobble becasue we don't want the whole method to go burst
            // if any one chunk of code inside it causes an exception.
        }
    }

    /**
     * Adds the attachemt to the list of attachment files. In addition it also have a list of short description of the files i.e. file
     * name.
     * 
     * @param variable
     *            the type of varaible trying to be added
     * @param arrVar
     *            in case of array type a path i.e. chk will be passed on which we can extract the datatype and the array indexes so that
     *            we can get a handle to the ScalarVariable i.e. file parameter.
     * @see com.elranex.component.mail.gui.Attachments#addVariable
     */
    private void addAttachment(DtVariable variable, String arrVar) {
        try {
            // Parameters whose type is not File are rejected with an error and are not added.
            if (variable.getType().equalsIgnoreCase("com.elranex.datatype.File")) {
                // there may a been a file added with the same name and now
                // it already exist for example an array or a particually
                // selected file list where def a file param exists
                int structure = variable.getStructure();
                String parmName = null;
                switch (structure) {
                case 1:
                    parmName = VariableUtil.getVariablePathAsString(variable);
                    break;
                case 2:
                    // For arrays the entry name is the full selected element path with its
                    // indices, so each element is a separate attachment.
                    parmName = arrVar;
                    break;
                default:
                }

                // The same scalar path or the same array element path can be attached only once; a
                // repeat only shows an error.
                if (!attachmentsList.contains(parmName)) {
                    String fName = "";
                    try {
                        ScalarVariable scalVar = null;
                        switch (structure) {
                        case 1:
                            scalVar = (ScalarVariable) variable;
                            break;
                        case 2:
                            // The indices between the brackets become the element coordinates,
                            // e.g. "files[1,2]" gives bracket "1,2" and dim {1, 2}; a token that
                            // is not an integer throws and is reported by the catch below.
                            String bracket = new String(arrVar.substring(arrVar.indexOf("[") + 1, arrVar.indexOf("]")));
                            StringTokenizer tok = new StringTokenizer(bracket, ",");
                            int k = 0;
                            int dim[] = new int[tok.countTokens()];
                            while (tok.hasMoreTokens()) {
                                dim[k] = Integer.parseInt(tok.nextToken());
                                k++;
                            }
                            scalVar = ((DtArrayVariable) variable).getElement(dim);
                            break;
                        default:
                        }
                        FileValueType fileValue = (FileValueType) scalVar.getValueObj();
                        String resource = fileValue.getHandler().getResourceName();
                        if (resource == null) {
                            fName = "   ";
                        } else {
                            File file = new File(resource);
                            fName = file.getName() + "   ";
                        }
                    } catch (Exception e) {
                        main.showError(ResMgr.getMessage(CLASS, 38961,
                                "An error occurred while adding the file parmeter {0} as attachment", parmName));
                    }

                    // The row shows the file name, three spaces, then the entry name in
                    // parentheses, e.g. "report.pdf   (files[0])"; a null resource gives only the
                    // spaces before the parentheses.
                    String longParmName = fName + "(" + parmName + ")";
                    attachmentsDescriptionList.add(longParmName);
                    attachmentsList.add(parmName);
                    main.addNewParameter(variable);
                    listFiles.setListData(attachmentsDescriptionList.toArray());
                } else
                    main.showError(ResMgr.getMessage(CLASS, 63599,
                            "The file parameter \" {0}\" is already an attachment", new Object[] { parmName }));
            } else
                main.showError(ResMgr.getMessage(CLASS, 51495, "The selected parameter is not a file parameter"));
        } catch (Exception e) {
            main.showError(ResMgr.getMessage(CLASS, 28982,
                    "An error occurred while adding the file parmeter(s) as attachment(s)"));
        }
    }

    /**
     * Removes the selected attachment from the list of attachments.
     * 
     */
    private void removeAttachment() {
        Object[] selectedfiles = listFiles.getSelectedValues();
        for (int i = 0; i < selectedfiles.length; i++) {
            // Each description contains its entry name, which is unique in attachmentsList, so
            // indexOf finds the right row, and the same index is then removed from both lists to
            // keep them aligned.
            int index = attachmentsDescriptionList.indexOf(selectedfiles[i]);
            attachmentsDescriptionList.remove(index);
            attachmentsList.remove(index);
            listFiles.setListData(attachmentsDescriptionList.toArray());
        }
        // Resetting the list data drops the selection, so the button is disabled to match.
        buttonRemove.setEnabled(false);
    }

    /**
     * Returns the list of attachment entity names.
     * 
     * @return the list of attachments
     */
    public ArrayList getAttachments() {
        // This is the live list, so changes made by the caller show up in this panel's state.
        return attachmentsList;
    }

    /**
     * This method sets the list of files which are going to be sent as an attachment.
     * 
     * @param files
     *            the list of file names which are to be sent as attachments
     * @param descriptionList
     *            the list of string describing (adding more information along the file names )them.
     */
    public void setAttachments(ArrayList files, ArrayList descriptionList) {
        // The given lists are stored themselves, not copied, so later adds and removes also change
        // the caller's lists; both must be the same length and in matching order.
        attachmentsDescriptionList = descriptionList;
        attachmentsList = files;
        listFiles.setListData(descriptionList.toArray());
        listFiles.clearSelection();
        buttonRemove.setEnabled(false);
    }

    /**
     * This method replaces a string in the source with a target string.
     * 
     * @param source
     *            the source string
     * @param replace
     *            this sub string will be replaced in the source string
     * @param replaceWith
     *            replacement for the substring
     * @return returns the new string with the substring replaced in it
     */
    private String getFindAndReplace(String source, String replace, String replaceWith) {
        // Each pass searches again from the start of the whole string and replaces every
        // occurrence, e.g. source "report.v1.txt", replace ".", replaceWith "_" gives
        // "report_v1_txt".
        StringBuffer buf = new StringBuffer(source);
        int offset = 0;
        int i = 0;
        String bufString;
        bufString = buf.toString();
        i = bufString.indexOf(replace);
        int replaceLength = replace.length();
        offset = i + replaceLength;

        while (i != -1) {
            buf = buf.replace(i, offset, replaceWith);
            bufString = buf.toString();
            i = bufString.indexOf(replace);
            offset = i + replaceLength;
        }

        return buf.toString();
    }

    /**
     * Constructs an object of this class. Instance of the Main object is used for looking into the parameter list. This is essential
     * for adding the attachments as files.
     * 
     * @param main
     *            Instance of the main panel holding the list of parameter branch
     */
    public Attachments(Main main) {
        this.main = main;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method gets the mail component's list of available parameters.
     * 
     */
    public List getbeanParameterList() {
        return main.getAllParameterList();
    }

    /**
     * Disposes this component
     */
    public void dispose() {
        // The lists cleared here may be the ones handed in through setAttachments, so those are
        // emptied too; the panel cannot be used after this.
        attachmentsList.clear();
        attachmentsList = null;

        attachmentsDescriptionList.clear();
        attachmentsDescriptionList = null;

        main = null;
        fileCurrentDirectory = null;
        buttonRemove = null;

        if (listFiles != null) {
            listFiles.removeAll();
            listFiles = null;
        }
        dialog = null;
        removeAll();
    }

}
