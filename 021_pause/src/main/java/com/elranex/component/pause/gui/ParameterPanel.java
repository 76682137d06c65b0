/*
 * Supplies the panels for the parameters action of a Pause component: at design time a checklist
 * of the workflow's parameters, and at run time an editable name/value table of them.
 * setParameters must be called before either panel is requested, and getConfigPanel must run
 * before getResultParameters, because both read the parameter list and the chooser that
 * getConfigPanel builds lazily. Parameters that already carry Pause app data start out chosen, and
 * the chosen references are reduced to distinct root variables. Resume is never custom, and there
 * are no action options or result.
 */
package com.elranex.component.pause.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.helpers.SortFilterConfig;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.desktop.sdk.gui.VariableChooserListBean;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.table.TableColumn;

public class ParameterPanel implements PausePanelIfc {

   private static final transient Class CLASS = ParameterPanel.class;

   private VariableBean varBean;
   private JPanel configPanel;
   private JPanel runtimePanel;
   /**
    * Holds the copy made by setParameters; both panels read it.
    */
   private List<Variable> parameters;
   private DtComponent component;
   private MetaModel metaModel = null;
   /**
    * Created by jbInit on the first getConfigPanel call and reused afterwards.
    */
   private VariableChooserListBean varChooser;
   private EButton selectAllButton;
   private EButton deselectAllButton;

   /** App Data Key for this component */
   public static final String AppData_Key = "Pause";

   /**
    * Builds the config panel once: a wrapped description across both columns, the chooser filling
    * column 0 over rows 1 and 2, and the two buttons stacked in column 1.
    */
   private void jbInit() throws Exception {
      configPanel = new JPanel();
      configPanel.setLayout(new GridBagLayout());
      JTextArea desc = new JTextArea();
      // The background is matched to the panel so the text area reads as a label.
      desc.setBackground(configPanel.getBackground());
      desc.setWrapStyleWord(true);
      desc.setLineWrap(true);
      desc.setText(ResMgr.getMessage(CLASS, 87521, "The following parameters are available in this workflow. " +
                                    "Select those that you want displayed during execution."));
      // create the bean and set some properties on it.
      varChooser = new VariableChooserListBean();
      varChooser.setViewOptionsPreferenceKey("com.elranex.component.Pause");
      varChooser.setViewOptionsEnable(true);
      varChooser.setAllowedVariableChoices(2);
      selectAllButton = new EButton();
      selectAllButton.setText(ResMgr.getMessage(CLASS, 17933, "Select All"));
      selectAllButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            // Marks every listed reference as chosen, then mirrors that in the visible selection.
            varChooser.setChosenVariables(varChooser.getVariableReferenceList());
            varChooser.selectAll();
         }
      });
      deselectAllButton = new EButton();
      deselectAllButton.setText(ResMgr.getMessage(CLASS, 11768, "Deselect All"));
      deselectAllButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            varChooser.selectAll();
            // Clears both the chosen set and the visible selection.
            varChooser.setChosenVariables(null);
            varChooser.clearSelection();
         }
      });

      configPanel.add(desc,
         new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
         GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      configPanel.add(varChooser,
         new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0,GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		configPanel.add(selectAllButton,
         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		configPanel.add(deselectAllButton,
         new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
   }

   public String getDescription() {
      return ResMgr.getMessage(CLASS, 65639, "The workflow will pause and present the current set of parameters to the user, allowing the user to " +
                                           "change the values before the workflow proceeds");
   }

   public HashMap getActionOptions() {
      return new HashMap();
   }

   public void setActionOptions(HashMap actionOptions) {
      // no options
   }

   public void setComponent(DtComponent comp) {
      component = comp;
      try
      {
         // If the metamodel cannot be read, it stays null and getRuntimePanel then skips the saved
         // view options.
         metaModel = comp.getMetaModel();
      } catch (Exception ex) {
         // for some reason can't get the metamodel, the user impact is minimal though
      }
   }

   public JPanel getConfigPanel() throws SDKException {
      if (configPanel == null) {
         try {
            jbInit();
         } catch (Exception ex) {
            throw new SDKException(ex, new IString(CLASS, 8444, "Error creating Parameter configuration panel"));
         }
      }
      // The list and its chosen set are refreshed on every call, not only the first.
      varChooser.setVariableList(parameters);
      try {
         List<String> names = new ArrayList<String>();
         for (Variable var : parameters) {
            // A variable counts as previously chosen when it has app data under the Pause key; the
            // chooser matches chosen entries by path string.
            if (var.getAppData("Pause", "Pause") != null) {
               names.add(VariableUtil.getVariablePathAsString(var));
            }
         }
         varChooser.setChosenVariablesByName(names);
      } catch (Exception ex) {
         throw new SDKException(ex, new IString(CLASS, 83624, "Error setting chosen variables in Parameters GUI"));
      }
      return configPanel;
   }

   public JPanel getRuntimePanel() {
      // A new panel and a new VariableBean are built on each call.
      JPanel runtimePanel = new JPanel(new GridBagLayout());

      varBean = new VariableBean();
      TableColumn[] columns ={varBean.getNameColumn(), varBean.getValueColumn()};
      varBean.setColumns(columns);

      // View options are keyed by the metamodel name when one is known.
      if (metaModel != null) {
         String appName = metaModel.getName();
         varBean.setViewOptionsPreferenceKey(appName);
         varBean.setViewOptionsEnable(true);
      }
      SortFilterConfig sortFilterConfig = new SortFilterConfig(varBean.getTable().getColumnCount());
      sortFilterConfig.getSortInfo()[0] = 1;
      sortFilterConfig.getSortOrder()[0] = 0;
      varBean.setSortFilterConfig(sortFilterConfig);
      varBean.setVariableList(parameters);

      varBean.setEditMode(4);

      runtimePanel.setPreferredSize(new Dimension(400, 250));
      runtimePanel.add(varBean,
                     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                     GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      return runtimePanel;
	}

   public String[] getButtonLabels() {
      return new String[] { ResMgr.getMessage(CLASS, 95876, "OK")};
   }

   public void setParameters(Collection<? extends Variable> params) {
      // Copying means later changes to the caller's collection do not alter this panel's list.
      parameters = new ArrayList<Variable>(params);
   }
   
   public void setRuntimeEnv(RuntimeEnv env) {
      
   }
   
   public ArrayList getResultParameters() {
      // Reads varChooser, so getConfigPanel must have run first.
      Collection<VariableReference> chosenVars = varChooser.getChosenVariables();
      ArrayList<Variable> newChosenVars = new ArrayList<Variable>();
      for (VariableReference nxtChoice : chosenVars) {
         try {
            // Component mode variable references aren't useful once removed from
            // an unlinked component
            Variable root = nxtChoice.getRootVariable();
            // Deduplicated, so two chosen members of one root variable yield a single entry.
            if (!newChosenVars.contains(root)) {
               newChosenVars.add(root);
            }
         } catch (Exception ex) {
            // A failed reference is reported and skipped; the rest are still collected.
            ExceptionHandler.showSystemError(configPanel, ex, new IString(CLASS, 5500, "Failed while getting chosen parameters"));
         }
      }
      return newChosenVars;
   }

   public void setResult(Object obj, RuntimeEnv env) throws RtException {
      // no result
   }


   /**
    * No custom resume: the interval is 0 and checkResume always answers false.
    */
   public boolean hasCustomResume() {
      return false;
   }

   public int getCustomResumeInterval() {
      return 0;
   }

   public boolean checkResume() throws RtException {
      // no resume condition
      return false;
   }
}
