/*
 * Keeps a set of SolidWorks geometry files for the editor's component as a newline-separated list
 * in its "swGeo" property, and mirrors each file as a file parameter of the component, tagged by
 * the parent's convertFileName of the file name. handleSAI opens a modal dialog whose list model
 * is loaded from that property. The user can browse for .sldprt or .sldasm files or remove
 * entries, and the list is written back on Done or window close. createSWGeoFileParams creates the
 * parameters, running an extracted helper on assemblies to find their parts and recording them as
 * "##"-joined app data. The removal methods read that data back so parts are dropped too, sparing
 * any that a listed file still uses.
 */
package com.elranex.component.abaqus.util;

import com.elranex.common.Util;
import com.elranex.common.io.IOUtil;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Utilities for attaching SolidWorks geometry files to an Abaqus component as file parameters.
 */
public class SolidWorksAssociativeInterfaceUtility
{
    /**
     * Editor whose component holds the "swGeo" property and the file parameters; the methods that
     * reach the component need it set by the one-argument constructor.
     */
    private AbaqusEditorInterface   parent;
    /**
     * Paths shown in the dialog list; it stays null until handleSAI runs, which
     * isSWGeoFileParamStillUsed allows for.
     */
    private DefaultListModel<String> browsedSWFileListModel;

    /**
     * Exposes the live model, so callers can feed its elements() to createSWGeoFileParams after
     * the dialog closes.
     */
    public DefaultListModel<String> getBrowsedSWFileListModel() {
		return browsedSWFileListModel;
	}

	/**
	 * Swing view of the model, kept as a field so the Remove handler can read its current
	 * selection.
	 */
	private JList<String> browsedSWFileList;
   
    /**
     * Key class passed to ResMgr for messages and to IconMgr for the dialog icon.
     */
    private static final transient Class<SolidWorksAssociativeInterfaceUtility> CLASS = SolidWorksAssociativeInterfaceUtility.class;
    
    /**
     * Constructor
     */
    public SolidWorksAssociativeInterfaceUtility()
    {
        // No constructor code.
    }

    /**
     * Constructor
     *
     * @param abaqusEditorInterface the editor owning the component
     */
    public SolidWorksAssociativeInterfaceUtility( AbaqusEditorInterface abaqusEditorInterface )
    {
        this.parent = abaqusEditorInterface;
    }
    
    /**
     * To get the referenced SolidWorks geometry files paths
     */
    public String getSAIrelatedFilePaths() {
    	// Returns the raw newline-separated string, or "" when the component has no "swGeo"
    	// property or reading it fails; callers must treat "" as an empty list.
    	DtComponent component   = parent.getComponent();
        String filePaths = "";
        try {
			if(component.hasPropertyByTag("swGeo")) {
				filePaths = component.getPropertyByTag("swGeo").getReference().getValueObj().getAsString();
			}
		} 
        catch (DtModelException e) {
            // Both model and variable failures are logged and swallowed, so the method never
            // throws and falls back to "".
            SysLog.log( 3, e,
                        ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
        } 
        catch (VariableException e) {
            SysLog.log( 3, e,
                    ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
        }
        return filePaths;
    }
    
    /**
     * Read the SolidWorks file path and create corresponding DtFile parameter
     */
    public void handleSAI() {
    	// Only the file name of the input path is used, in the label text naming where the
    	// geometry is exported.
    	File caeFile        = new File(parent.getInputPath());
    	
    	String swfilePaths  = getSAIrelatedFilePaths();
    	// A null owner with APPLICATION_MODAL makes setVisible(true) below block until a handler
    	// hides the dialog.
    	final JDialog dialog           = new JDialog((Window)null, ResMgr.getMessage( CLASS, 99730, "Select File(s)"), Dialog.ModalityType.APPLICATION_MODAL );  
    	Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    	// The size is a fixed fraction of the screen, e.g. 1920x1080 gives 960x308 (1080/3.5 =
    	// 308.57 truncated), and resizing is then turned off.
    	screensize.height = (int) (screensize.height/3.5);
    	screensize.width  = screensize.width/2; 
    	dialog.setSize(screensize);
    	dialog.setResizable(false);
    	
    	JLabel exportFileLabel = new JLabel("<HTML><p><B>"+
              ResMgr.getMessage( CLASS, 99731, "Choose SolidWorks geometry files to be exported to {0} at runtime", caeFile.getName()) +"</B></p></HTML>");
    	
    	
    	// A fresh model on every call, so the list always starts from what the property holds now.
    	browsedSWFileListModel = new DefaultListModel();
    	// Splitting "" yields one empty entry, which is why the loop is guarded by the trim check.
    	String[] swfilePathList = swfilePaths.split("\n");
    	// Reading the existing file parameters
    	if(!swfilePaths.trim().isEmpty()) {
    		for(String sw:swfilePathList) {
    			// Duplicate paths in the property appear once; a path is shown only if its tagged
    			// parameter still exists on the component.
    			if(!browsedSWFileListModel.contains(sw)) {
    				String tag = parent.convertFileName(new File(sw).getName());

    				try {
    					if(parent.getComponent().hasParameterByTag(tag)) {
    						browsedSWFileListModel.addElement(sw);
    					}
    				} catch( DtModelException e )
                    {
    					SysLog.log( 3, e,
    							ResMgr.getMessage( CLASS, 99732, "Error in fetching existing SolidWorks geometry file parameter" ));
    				}
    			}
    		}
    	}

    	browsedSWFileList = new JList(browsedSWFileListModel);
    	browsedSWFileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	// Preselects the first row; with an empty model this selects nothing.
    	browsedSWFileList.setSelectedIndex(0);
    	browsedSWFileList.setVisibleRowCount(8);
    	browsedSWFileList.setAutoscrolls(true);

		
    	JScrollPane selectedSwFilesListPane = new JScrollPane(browsedSWFileList);
    	selectedSwFilesListPane.setSize(300, 200); 
    	selectedSwFilesListPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    	selectedSwFilesListPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    	selectedSwFilesListPane.setAutoscrolls(false);
    	selectedSwFilesListPane.setVisible(true);

    	JButton browseButton = new JButton( ResMgr.getMessage( CLASS, 35965, "Browse...") );
    	browseButton.setToolTipText( ResMgr.getMessage(CLASS, 99733, "Click on Browse button to select SolidWorks Geometry file(s) to be exported to the browsed cae file"));
    	browseButton.setVisible(true);
    	browseButton.addActionListener( new ActionListener(){
    		public void actionPerformed( ActionEvent ae )
    		{
    			// swfileBrowser returns a File on approval, null when the choice is not an
    			// existing file, or Boolean.FALSE on cancel; only the File case changes the list.
    			final Object file = swfileBrowser(ResMgr.getMessage( CLASS, 99734, "Select SolidWorks geometry File(s)"));
    			if( file instanceof File ) {
    				// Duplicate paths are ignored, keeping one entry per path in the property
    				// string.
    				if(!browsedSWFileListModel.contains(((File) file).getPath())) {
    					browsedSWFileListModel.addElement(((File) file).getPath());
    				}
    			}
    			else if( file instanceof Boolean ) {
    				// Do nothing.
    			}
    		}
    	});

    	
    	JButton doneButton = new JButton(ResMgr.getMessage(CLASS, 99735, "Done"));
    	doneButton.setToolTipText( ResMgr.getMessage(CLASS, 99736, "Click on \"Done\" button to create file parameter(s) for the browsed SolidWorks geometry file(s) and close the dialog"));
    	doneButton.setVisible(true);
    	doneButton.addActionListener( new ActionListener()
                                      {			
				                          public void actionPerformed( ActionEvent e )
						                  {
                                               // Done only rewrites the property from the list;
                                               // creating the parameters is left to
                                               // createSWGeoFileParams.
                                               DtComponent component   = parent.getComponent();
					                          try
					                          {
					                              
					                              if(component.hasPropertyByTag("swGeo")) {
					                            	  component.getPropertyByTag("swGeo").getReference().getValueObj().setValue(getBrowsedSWGeoFiles(browsedSWFileListModel.elements()));
					                              }
					                          }
					                          catch( Exception exception )
					                          {
							                      SysLog.log( 3, exception,
                                              	       ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
					                          } 
					                          // Hiding the dialog releases the blocking setVisible
					                          // call at the end of handleSAI, which then disposes
					                          // it.
					                          dialog.setVisible(false);
						                  }					
                                      } );
    	
    	
    	JButton removeButton = new JButton(ResMgr.getMessage( CLASS, 99737, "Remove") );
    	removeButton.setToolTipText( ResMgr.getMessage(CLASS, 99738, "Click on \"Remove\" button to remove the selected file(s)") );
    	removeButton.setVisible(true);
    	removeButton.addActionListener(new ActionListener(){

    		public void actionPerformed(ActionEvent e) {
    			// Each selected path leaves the model before its parameters are removed, so
    			// isSWGeoFileParamStillUsed no longer counts the path itself and only other listed
    			// files keep a parameter alive.
    			java.util.List<String> selectedValues =  browsedSWFileList.getSelectedValuesList();
    			for( String filePath : selectedValues )
    			{
    				browsedSWFileListModel.removeElement(filePath);
    				removeSelectedSWGeoFileParams(filePath);
    			}
    			try {
					// The property is rewritten right away so it matches the reduced list even if
					// the dialog is later closed without Done.
					parent.getComponent().getPropertyByTag("swGeo").getReference().getValueObj().setValue(getBrowsedSWGeoFiles(browsedSWFileListModel.elements()));
				} catch (VariableException e1) {
					SysLog.log( 3, e1,
	                        ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
				} catch (DtModelException e2) {
					SysLog.log( 3, e2,
	                        ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
				}
    		}
    	});
    	
    	// Closing the window saves the list just as Done does, so closing never drops additions
    	// made in the dialog.
    	dialog.addWindowListener( new WindowAdapter()
		{
            @Override
			public void windowClosing( WindowEvent e )
    		{
                DtComponent component = parent.getComponent();
                try
                {
                    if(component.hasPropertyByTag("swGeo")) {
                  	  component.getPropertyByTag("swGeo").getReference().getValueObj().setValue(getBrowsedSWGeoFiles(browsedSWFileListModel.elements()));
                    }
                }
                catch( Exception exception )
                {
                    SysLog.log( 3, exception,
                    			ResMgr.getMessage( CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo" ));
                }  
    			dialog.setVisible(false);
    		}
		});
    	
    	
    	// Layout Manager
    	JPanel panel = new JPanel();
    	// A GroupLayout puts the label above, the list on the left and the three buttons stacked
    	// beside it.
    	dialog.setContentPane( panel );
    	GroupLayout layout = new GroupLayout(panel);
    	panel.setLayout(layout);

    	layout.setAutoCreateContainerGaps(true);
    	layout.setAutoCreateGaps(true);

    	// The two unrelated gaps push Done apart from Browse and Remove.
    	layout.setVerticalGroup(
    			layout.createSequentialGroup()
    			.addComponent( exportFileLabel )
    			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
    					.addComponent(selectedSwFilesListPane)
    					.addGroup(layout.createSequentialGroup()
    							.addComponent(browseButton)
    							.addComponent( removeButton )
    							.addPreferredGap(  LayoutStyle.ComponentPlacement.UNRELATED )
    							.addPreferredGap(  LayoutStyle.ComponentPlacement.UNRELATED )
    							.addComponent( doneButton ) ) ) );


    	layout.setHorizontalGroup(
    			layout.createParallelGroup(GroupLayout.Alignment.CENTER)
    			.addComponent( exportFileLabel )
    			.addGroup(layout.createSequentialGroup()
    					.addComponent(selectedSwFilesListPane)
    					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
    							.addComponent(browseButton)
    							.addComponent(removeButton)
    							.addComponent( doneButton ) ) ));
    	// Gives the three buttons a common width, that of the widest label.
    	layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {browseButton,removeButton,doneButton});
    	
    	//Icon
    	dialog.setIconImage(IconMgr.getIcon(CLASS, "com/elranex/component/abaqus/gui/resources/FIPER_16.gif").getImage());
    	dialog.setLocationRelativeTo(null);
    	// Blocks here until Done or window close hides the dialog; dispose then frees the window.
    	dialog.setVisible(true);
    	dialog.dispose();
    }

   /**
    * Joins paths with "\n" and drops the final separator, e.g. "a","b" gives "a\nb\n" and then
    * "a\nb"; a null or empty enumeration gives "".
    */
   public String getBrowsedSWGeoFiles(Enumeration<String> enumeration) {
	   String swfilePaths = "";
	   while(enumeration != null && enumeration.hasMoreElements()) {
		   String filePath = enumeration.nextElement();
		   swfilePaths += filePath + "\n";
	   }
	   // The trim check skips stripping when the text is only whitespace, so a single " " entry is
	   // returned as " \n".
	   if(!swfilePaths.trim().isEmpty()) {
		   swfilePaths = swfilePaths.substring(0, swfilePaths.length() - 1);
	   }
	   return swfilePaths;
   }
   
   /**
	 * Lets the user pick a SolidWorks part or assembly file.
	 * 
	 * @param title the dialog title
	 * @return the chosen file, null if the selection is not an existing file, or Boolean.FALSE if cancelled
	 */
	private Object swfileBrowser(final String title)
	{
		// Starts in the directory remembered from the last successful pick.
		File path = IOUtil.getLastOpenDir();
		final JFileChooser chooser = new JFileChooser( path );
		chooser.setDialogTitle( title );

		//Filter for only supported file formats.
		final javax.swing.filechooser.FileFilter filter = new FileFilter()
		{
			@Override
			public boolean accept( File file )
			{
				String fileName = file.getName();
				// Directories are accepted so the user can navigate; extensions match without
				// regard to case, so ".SLDPRT" also passes.
				if( file.isDirectory() || fileName.toLowerCase().endsWith(".sldprt") || fileName.toLowerCase().endsWith(".sldasm"))
				{
					return true;
				}
				return false;
			}

			@Override
			public String getDescription()
			{
				return "*.sldprt, *.sldasm";
			}
		};

		chooser.addChoosableFileFilter( filter );
		// Making the filter the active one hides other files by default.
		chooser.setFileFilter( filter );
		int returnVal = chooser.showOpenDialog(null);
		if( returnVal == JFileChooser.APPROVE_OPTION )
		{
			final File file = chooser.getSelectedFile();
			// An approved choice that is not an existing regular file returns null rather than
			// FALSE, letting callers tell it apart from a cancel.
			if(file == null || !file.exists() || !file.isFile())
			{
				return null;
			}
			// Remembers the folder only after a valid pick.
			IOUtil.setLastOpenDir( file.getParentFile() );
			return file;
		}
		return Boolean.FALSE;
	}

    /**
     * Creates file parameters for the given SolidWorks geometry files and,
     * for assemblies, for the parts they reference.
     *
     * @param enumeration files path
     */
    public void createSWGeoFileParams(Enumeration<String> enumeration) throws MetaModelException, VariableException, DtModelException, IOException
    {
        //Create file parameters for these files
    	 while( enumeration.hasMoreElements() )
         {
    		 // Each path first gets its own export parameter; the assembly branch runs only when
    		 // that parameter was newly created, so an assembly that is already present is not
    		 // scanned again.
    		 String filePath = enumeration.nextElement();
    		 File swfile = new File(filePath);
    		// First create the parent file params
    		 if(createFileParams(swfile, true)) {
    			 SysLog.log(1, ResMgr.getMessage(CLASS, 99739, "Parameter for SolidWorks geometry file \"{0}\" already exists", swfile.getName())); 
    		 } else {
    			 if(filePath.toLowerCase().endsWith(".sldasm"))  {
    				
    				// The helper executable is copied out of the jar into a temp file because it
    				// has to exist on disk to be run.
    				File tmp = File.createTempFile("Extract_PartsPathIncludedInAssem", ".exe");
    				try {
    				FileExtractor.unpack( "/com/elranex/component/abaqus/util/python/Extract_PartsPathIncludedInAssem.exe", tmp );
    				// If SolidWorks geometry is of type assembly, create objects to store all the paths for sub-parts 
    				String[] command = new String[]
    		                {
    		                 	tmp.getAbsolutePath(),
    		                 	filePath.replace("\\","\\\\")
    		                };
    				 // Stays -1 if the command throws, so a failure is logged both in the catch
    				 // and by the non-zero check, and processing still goes on to look for the
    				 // parts file.
    				 int val = -1;
    		        	try {
    	                     val = Util.runSystemCommand( command, (File)null, (String) null, (String) null,
                                                          (String) null, (String)null, -1, (File)null, new String[]{"DSLS_CONFIG"} );
    	                } catch (Util.SysCommandFailedException e) {
	                    	SysLog.log( 3, e,
	                                ResMgr.getMessage( CLASS, 99740, "Error in finding out the parts/assemblies referenced by SolidWorks assembly file: {0}", filePath));
	                    	
	                    }
    		        	if(val != 0){
    		        		SysLog.log( 3, 
    		                                 ResMgr.getMessage( CLASS, 99740, "Error in finding out the parts/assemblies referenced by SolidWorks assembly file: {0}", filePath));
    		        	}
    		        	
    		        	String partsFilePath = "";
                        // The helper's output is read from a fixed name in the assembly's own
                        // folder, joined with a backslash, e.g. C:\m\a.sldasm gives
                        // C:\m\SW_GeoPartsPath.txt.
                        File partsFile = new File(new File(filePath).getParent()+"\\SW_GeoPartsPath.txt");
                        
                        if(partsFile.exists()) {
                        	// One part path per line; each is added to the "##" list even if
                        	// missing, but only existing parts get a parameter, created as
                        	// non-export.
                        	BufferedReader br = new BufferedReader(new FileReader(partsFile));
                        	try {
                        	String partPath = br.readLine();
                        	while(partPath != null) {
                        		File part = new File(partPath);
                        		partsFilePath += part.getAbsolutePath() + "##";
                        		
                        		if(part.exists()) {
                        			createFileParams(part,false);
                        		}
                        		partPath = br.readLine();
                        	}
                        	} finally {
                        		br.close();
                        	}
                        	
                        	//Deleting this temporary file after creating all the required DtFiles;
                        	//the helper is deleted in the finally block below
                        	partsFile.delete();
                        }
                        if(!partsFilePath.isEmpty()) {
                        	// Drops the trailing "##", e.g. "C:\p1##C:\p2##" becomes
                        	// "C:\p1##C:\p2".
                        	partsFilePath = partsFilePath.substring(0, partsFilePath.length()-2);
                        }
                        // Stores the parts list on the assembly's parameter;
                        // removeSelectedSWGeoFileParams and isSWGeoFileParamStillUsed read it back
                        // by the same "SLDASM"/"PARTS" keys.
                        parent.getComponent().getParameterByTag(parent.convertFileName(swfile.getName())).setAppData("SLDASM", "PARTS", partsFilePath);
    				} finally {
    					// Deletes the helper copy whether the extraction, the run or the reading
    					// failed.
    					tmp.delete();
    				}
    			 }
    			 else if(filePath.toLowerCase().endsWith(".sldprt")) 
    			 {
    				//Create parameter for all SolidWorks geometry parts
               		createFileParams(new File(filePath),true);
    			 }
    		 }
         }
     }
    
    /**
     * Remove all the file parameters corresponding to all the selected SolidWorks geometry files
     */
    public void removeAllSWgeoFileParams() {
    	// Removes parameters for every path in the property and then clears the property; paths
    	// still present in the dialog's list model are spared by isSWGeoFileParamStillUsed.
    	DtComponent component   = parent.getComponent();
        	
        try
        {
            if(component.hasPropertyByTag("swGeo")) {
            	DtVariable var = component.getPropertyByTag("swGeo");
            	// The whole newline-separated value is passed, since the remover splits it itself.
            	removeSelectedSWGeoFileParams(var.getReference().getValueObj().getAsString());
            	var.getReference().getValueObj().setValue("");
            }
        } 
        catch (DtModelException e) {
            SysLog.log( 3, e,
                        ResMgr.getMessage( CLASS, 99741, "Error while removing SolidWorks geometry parameters") );
        }       
        catch (VariableException e) {
            SysLog.log( 3, e,
                        ResMgr.getMessage( CLASS, 99741, "Error while removing SolidWorks geometry parameters") );
        }       
    }
    
    
    /**
     * To remove the DtFile parameters for the given newline-separated file paths,
     * including the parts referenced by assemblies, but not one that a listed file still uses.
     */
    private void removeSelectedSWGeoFileParams(String filePaths) {
    	// A single path without newlines gives one entry, which is how the recursive calls for
    	// assembly parts pass one part at a time.
    	String[] filePathList = filePaths.split("\n");
    	File swfile;
    	String tag;
    	DtComponent component   = parent.getComponent();
    	for(String filePath: filePathList) {
			try {
				swfile = new File(filePath);
                tag    = parent.convertFileName(swfile.getName());
                //Confirm if corresponding exists and no listed file still uses it.
                if( component.hasParameterByTag(tag) && !isSWGeoFileParamStillUsed(tag) ) {
                	if(swfile.getName().toLowerCase().endsWith(".sldasm")) {
						DtVariable file = component.getParameterByTag(tag);
						try {
							// Parts of an assembly are removed first by recursion, under the same
							// still-used check, before the assembly's own parameter.
							String parts = file.getAppData("SLDASM", "PARTS");
							// A sub-assembly's parameter, made as a part's, has no parts list.
							String[] partsPathList = parts == null ? new String[0] : parts.split("##");
							for(String part: partsPathList) {
								removeSelectedSWGeoFileParams(part);
							}
						} 
						catch (VariableException e) {
								SysLog.log( 3, e,
							                ResMgr.getMessage( CLASS, 99741, "Error while removing SolidWorks geometry parameters") );
						}
					}
                    // Errors are caught per path, so one failing entry does not stop removal of
                    // the rest.
                    component.removeParameterByTag(tag);
                }
            } catch( DtModelException | VariableException exception ) {
                SysLog.log( 3, exception,
                		ResMgr.getMessage( CLASS, 99741, "Error while removing SolidWorks geometry parameters") );
            }
    	}
    }
    
    /**
     * Whether a file still in the list, or a part of an assembly still in the list, has the given tag.
     */
    private boolean isSWGeoFileParamStillUsed(String tag) throws DtModelException, VariableException {
    	DtComponent component = parent.getComponent();
    	// Tolerates a null model, in which case nothing counts as used and the method returns
    	// false.
    	for(int i = 0; browsedSWFileListModel != null && i < browsedSWFileListModel.size(); i++) {
    		String listed    = browsedSWFileListModel.get(i);
    		String listedTag = parent.convertFileName(new File(listed).getName());
    		String parts     = component.hasParameterByTag(listedTag) ? component.getParameterByTag(listedTag).getAppData("SLDASM", "PARTS") : null;
    		// Candidates are the listed file plus its stored parts, e.g. listed C:\m\a.sldasm with
    		// parts C:\m\p1.sldprt##C:\m\p2.sldprt gives a, p1 and p2 to compare against the tag.
    		for(String used: (parts == null ? listed : listed + "##" + parts).split("##")) {
    			// Comparison is by converted tag, not full path, so two files with the same name
    			// in different folders count as the same parameter.
    			if(tag.equals(parent.convertFileName(new File(used).getName()))) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Creates a file parameter for the given file unless one already exists.
     * 
     * @param file the file to reference
     * @param isExportFile whether the file is to be exported to Abaqus
     * @return true if the parameter already existed, false if it was created
     */
    private Boolean createFileParams(File file, boolean isExportFile) throws VariableException, MetaModelException, DtModelException{
    	DtComponent component = parent.getComponent();
    	// The tag comes from the file name alone, so the folder plays no part in duplicate
    	// detection.
    	String tag = parent.convertFileName(file.getName());
    	//Check for parameter duplication.
        if( component.hasParameter(tag) || component.hasParameterByTag(tag) ) 
        {
            // Reports an existing parameter as true without changing it, so a file already present
            // keeps its old path and export marking.
            return true;
        }

        //Create the parameter.
        final DtScalarVariable param = DtModelManager.createScalarVariableByTag( tag,
                "com.elranex.datatype.File", 1,
                1, null, null );
        final FileValueType val = (FileValueType)param.getValueObj();
        // The handler type has to be set before getHandler is used to record the full path as its
        // resource name.
        val.setHandlerType( MetaModelManager.instance().lookupMetaModel(
                    "com.elranex.plugin.DataHandlerFile", Version.LATEST, param.getModelManager() ) );
        val.getHandler().setResourceName(file.getPath());
        param.setSaveToDB(true);
        // Keeps the bare file name as the local name, while the handler keeps the full path.
        val.setLocalFileName( file.getName() );
        val.setDataType("application/octet-stream");
        val.setToOption( 6 );
        
        if(isExportFile) {
        	// Export files are marked by this description; assembly parts created with false get
        	// no description.
        	param.setDescription("Export2Abq");
        }
        
        if( !component.hasParameterByTag(tag)) {
        	component.addParameter( param );
        }
    	// False means a parameter was created and added in this call.
    	return false;
    }
}
