/*
 * Displays the parameters of one DtComponent in a parameter table, with a filter panel above it
 * and select-all, unselect-all and delete buttons to its right. setCurrentDtComponent stores the
 * component, and update reloads the table from it, leaving out scalar File-type parameters.
 * addParameters, removeParameters and the delete button act on that component and change it and
 * the table together. Only the value column is editable, and the table's own deletor refuses every
 * row, so parameters leave through removeParameters. Failures in reloading, selecting and removing
 * are logged; only addParameters throws.
 */
package com.elranex.component.fmu.widgets;

import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.EsiParameterTableModel;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceDeletor;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.VariableFilterPanel;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableFilter;
import com.elranex.sdk.vars.VariableReference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel that contains a ParameterTable and related controls for adding/removing parameters from the DtComponent.
 */
public class IsightParametersPanel extends JPanel {

   private static final transient Class<IsightParametersPanel> CLASS = IsightParametersPanel.class;
   private static final long serialVersionUID = 1L;

   /**
    * Table for showing the parameters.
    */
   private EsiParameterTable table;
   
   
   /**
    * Component whose parameters are shown; null until setCurrentDtComponent. While it is null,
    * addParameters does nothing and removeParameters only logs an error.
    */
   private DtComponent currentComponent;
   
   /**
    * Constructor.
    */
   public IsightParametersPanel() {
      super();

      // The table starts empty; rows arrive when update sets the variable list.
      this.table = new EsiParameterTable( new EsiTableModel(), new ArrayList<DtVariable>());

      // set up the table
      this.table.setAllowedVariableChoices( 2);
      // Name, mode and type are read-only, so only values can be edited in place.
      this.table.setColumnEditable( this.table.getNameColumn(), false);
      this.table.setColumnEditable( this.table.getModeColumn(), false);
      this.table.setColumnEditable( this.table.getValueColumn(), true);
      this.table.setColumnEditable( this.table.getTypeColumn(), false);
      // Reports every reference and container as not deletable, so removal goes through the delete
      // button rather than the table.
      this.table.setVariableDeletor( new VariableReferenceDeletor() {
            public boolean isDeletable( VariableReference variableReference, VariableContainer variableContainer) {
               return false;
            }

            public boolean isDeletable( VariableContainer variableContainer) {
               return false;
            }
         });

      // create a panel for filter the parameters
      final VariableFilterPanel filterPanel = new VariableFilterPanel( true);
      filterPanel.addFilterListener( new VariableFilterPanel.VariableFilterListener() {
            public void variableFilterChanged( final VariableFilter filter) {
               // Each filter change replaces the table's filter with a wrapper that tests each
               // reference's variable against the new filter.
               table.setVariableFilter( new VariableReferenceFilter() {
                     public boolean isDisplayable( VariableReference variableReference, VariableContainer variableContainer, DtComponentPath componentFilter) {
                        try {
                           // A reference whose variable cannot be read is logged and hidden rather
                           // than shown.
                           return filter.accept( variableReference.getVariable());
                        } catch (VariableException e) {
                           SysLog.log( 3, e);
                        }
                        return false;
                     }

                     // Containers are always displayed, so only individual references are
                     // filtered; the componentFilter argument is not consulted.
                     public boolean isDisplayable( VariableContainer variableContainer) {
                        return true;
                     }
                  });
            }
         });
      
      //
      // create buttons for the table
      //
      // select-all
      JButton selectAllButton = new JButton( IconMgr.getIcon( CLASS, "/com/elranex/sdk/resources/selected.gif"));
      selectAllButton.setToolTipText( ResMgr.getMessage( CLASS, 22, "Select All"));
      selectAllButton.addActionListener(
            new ActionListener() {
               public void actionPerformed( ActionEvent e) {
                  Set<VariableReference> referenceSet = new HashSet<VariableReference>();
                  // The cast through raw List lets the table's list be iterated as DtVariable.
                  // Each variable is mapped back to its table reference, so the whole list becomes
                  // the selection.
                  for(DtVariable variable : (List<DtVariable>) (List) table.getVariableList())
                     referenceSet.add( table.getReferenceForVariable( variable));
                  table.setSelectedVariableSet( referenceSet, false);
               }
            });
      // unselect-all
      JButton unselectAllButton = new JButton( IconMgr.getIcon( CLASS, "/com/elranex/sdk/resources/unselected.gif"));
      unselectAllButton.setToolTipText( ResMgr.getMessage( CLASS, 23, "Unselect All"));
      unselectAllButton.addActionListener(
            new ActionListener() {
               public void actionPerformed( ActionEvent e) {
                  // Clears only the table selection; no parameter is changed.
                  table.clearSelection();
               }
            });

      // delete
      JButton deleteButton = new JButton( IconMgr.getIcon( CLASS, "/com/elranex/sdk/resources/remove.gif"));
      deleteButton.setToolTipText( ResMgr.getMessage( CLASS, 24, "Delete Isight Parameter"));
      deleteButton.addActionListener(
            new ActionListener() {
               public void actionPerformed( ActionEvent e) {
                  // Removes the current selection from both the component and the table; with
                  // nothing selected the list is empty and nothing is removed.
                  List<DtVariable> paramList = getSelectedParameters();
                  removeParameters( paramList);
               }
            });

      // The title sits on an empty 4-pixel inset border, so no line is drawn.
      this.setBorder( BorderFactory.createTitledBorder( 
            BorderFactory.createEmptyBorder( 4, 4, 4, 4), ResMgr.getMessage( CLASS, 25, "Isight Parameters")));

      final JPanel buttonPanel = new JPanel();
      GroupLayout buttonLayout = new GroupLayout(buttonPanel);
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setAutoCreateGaps(true);
      buttonLayout.setHorizontalGroup(
            buttonLayout.createSequentialGroup()
            .addGroup(buttonLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(selectAllButton) 
                     .addComponent(unselectAllButton)
                     .addComponent(deleteButton)));
      // The buttons stack top to bottom in a single column.
      buttonLayout.setVerticalGroup(buttonLayout.createSequentialGroup()
                     .addComponent(selectAllButton) 
                     .addComponent(unselectAllButton)
                     .addComponent(deleteButton));
      // Gives the three buttons the same width, that of the widest.
      buttonLayout.linkSize( SwingConstants.HORIZONTAL, selectAllButton, unselectAllButton, deleteButton);

      final JPanel tablePanel = new JPanel();
      GroupLayout tableLayout = new GroupLayout( tablePanel);
      tablePanel.setLayout( tableLayout);
      buttonLayout.setAutoCreateGaps(true);
      // The filter panel sits above the table, and both are left-aligned in one column.
      tableLayout.setVerticalGroup( tableLayout.createSequentialGroup()
            .addComponent( filterPanel)
            .addComponent( table));
      tableLayout.setHorizontalGroup( tableLayout.createSequentialGroup()
            .addGroup( tableLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent( filterPanel) 
                  .addComponent( table)));
      
      // Create a GroupLayout manager.
      GroupLayout layout = new GroupLayout( this);
      this.setLayout(layout);

      // Turn on automatically adding gaps between components.
      layout.setAutoCreateGaps(true);
      
      // The table block is on the left and the button column on the right, centred vertically
      // against each other.
      layout.setHorizontalGroup( layout.createSequentialGroup()
            .addComponent( tablePanel) 
            .addComponent( buttonPanel));
      
      layout.setVerticalGroup( layout.createSequentialGroup()
            .addGroup( layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                     .addComponent( tablePanel) 
                     .addComponent( buttonPanel)));
   }

   /**
    * Returns the selected parameters.
    *
    * @return the selected parameters
    */
   public List<DtVariable> getSelectedParameters() {
      // A set is used, so several selected references with the same root variable yield one entry.
      // The result order follows the HashSet, not the table order.
      Set<DtVariable> paramSet = new HashSet<DtVariable>();
      VariableReference[] selectedRefList = this.table.getSelectedVariableReferenceList();
      // A null selection array yields an empty list rather than null.
      if(selectedRefList!=null) {
         for (VariableReference selectedRef: selectedRefList) {
            try {
               Variable variable = selectedRef.getRootVariable();
               // A root that is not a DtVariable is skipped with a warning, and a DtModelException
               // skips only that reference.
               if( variable instanceof DtVariable)
                  paramSet.add( (DtVariable)variable);
               else
                  SysLog.logWarn( ResMgr.getMessage( CLASS, -1, "The Varible '{0}' is not a DtVariable.", variable.getName()));
            } catch (DtModelException e) {
               SysLog.log( 3, e);
            }
         }
         return new ArrayList<DtVariable>(paramSet);
      }else
         return new ArrayList<DtVariable>();
   }

   /**
    * Adds the parameters.
    *
    * @param paramList the parameter list
    * @throws SDKException if a parameter cannot be added
    */
   public void addParameters( List<DtVariable> paramList) throws SDKException {
      try {
         // With no component set, nothing is added and no error is raised.
         if( this.currentComponent!=null) {
            for(DtVariable newParam : paramList) {
               // Parameters are matched by name: for [a, b] where the component already has a,
               // only b is added, first to the component and then to the table.
               if( !this.currentComponent.hasParameter( newParam.getName())) {
                  this.currentComponent.addParameter( newParam);
                  this.table.addVariable( newParam);
               }
            }
         }
      } catch (DtModelException e) {
         // Failures are wrapped in SDKException; parameters added before the failure remain in
         // both the component and the table.
         throw new SDKException( e);
      } catch (VariableException e) {
         throw new SDKException( e);
      }
   }

   /**
    * Removes the paramters.
    * 
    * @param paramList the parameter list
    */
   public void removeParameters( final List<DtVariable> paramList) {
      if( this.currentComponent!=null) {
         List<DtVariable> removedList = new ArrayList<DtVariable>();
         try {
            for(DtVariable param : paramList) {
               // Parameters the component lacks are still put on removedList, so they leave the
               // table even though the component needs no change.
               if( this.currentComponent.hasParameter( param.getName()))
                  this.currentComponent.removeParameter(param);
               removedList.add( param);
            }
         } catch (DtModelException e) {
            SysLog.logError( ResMgr.getMessage( CLASS, -1, "Failed to remove the parameter."));
            SysLog.log( 3, e);
         }
         // This runs after the loop whether or not the loop failed, and it removes from the table
         // only the parameters handled before any failure.
         this.table.deleteVariables( removedList);
         // Repaints so the removed rows disappear at once.
         this.table.repaint();
      }else
         SysLog.logError( ResMgr.getMessage( CLASS, -1, "Current DtComponent is not set."));
   }

   /**
    * Sets the up the current DtComponent.
    * 
    * @param currentComponent the current DtComponent.
    */
   public void setCurrentDtComponent( DtComponent currentComponent) {
      // A null component is stored as well; update then logs an error and the table keeps its
      // previous rows.
      this.currentComponent = currentComponent;
      update();
   }


   /**
    * Rebuilds the table's list from the component's parameter list on every call, so changes made
    * to the component elsewhere appear only after this runs.
    */
   public void update() {
      if( this.currentComponent==null)
         SysLog.logError( ResMgr.getMessage( CLASS, -1, "Current DtComponent is not set."));
      else {
         try {
            List<DtVariable> allParamList = this.currentComponent.getParameterList(); 
            List<DtVariable> nonFMUParamList = new ArrayList<DtVariable>();
            // skip scalar file parameters
            for( DtVariable param : allParamList) {
               // Aggregates are kept whatever their type; a non-aggregate is dropped only when its
               // type is exactly "com.elranex.datatype.File".
               if(param instanceof DtAggregateVariable || !param.getType().equals("com.elranex.datatype.File"))
                  nonFMUParamList.add( param);
            }
            this.table.setVariableList( nonFMUParamList);
         } catch (Exception e) {
            // On any failure while reading or filtering, the error is logged and the table keeps
            // its previous list.
            SysLog.logError( ResMgr.getMessage( CLASS, -1, "Failed to update the parameter list in Isight Parameters Panel."));
            SysLog.log( 3, e);
         }
      }
   }
   
   /**
    * Table model that supplies only the column layout. Every other method throws
    * UnsupportedOperationException, so it works only where the table asks it for nothing but
    * getColumnStructure.
    */
   private static class EsiTableModel implements EsiParameterTableModel {
      
      public EsiTableModel() {
         super();
      }
      
      public Object[] getChoiceValues( int column) {
         throw new UnsupportedOperationException();
      }

      public String getColumnName( int column) {
         throw new UnsupportedOperationException();
      }

      public int[] getColumnStructure() {
         // name, mode, value and type columns
         return new int[] {
               -999,
               -997,
               -996,
               -998
         };
      }

      public int getColumnType( int column) {
         throw new UnsupportedOperationException();
      }

      public Object getValueAt( VariableReference variableReference, int column) {
         throw new UnsupportedOperationException();
      }

      public boolean isCellEditable( VariableReference variableReference, int column) {
         throw new UnsupportedOperationException();
      }

      public void setValueAt( VariableReference variableReference, int column, Object value) {
         throw new UnsupportedOperationException();
      }
      
   };
}
