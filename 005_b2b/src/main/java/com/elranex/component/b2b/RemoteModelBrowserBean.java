/*
 * Shows a split view in which the left list holds partner profiles and the right area holds the
 * models the selected partner offers. initialize() starts a background thread that fetches the
 * partner list, and the list is filled back on the event thread. Selecting a partner swaps the
 * right area to a "Searching..." panel and starts a query thread for that partner. Its results
 * fill a four-column table only if that thread is still the one held in queryThread. Row selection
 * changes fire the boolean PROP_SELECTED property, and getSelectedModel() builds a RemoteModelRef
 * from the selected row.
 */
package com.elranex.component.b2b;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EList;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETable;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.pse.SysPSE;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.version.Version;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * GUI widget to display the models that are available remotely from
 * partner sites.
 */
public class RemoteModelBrowserBean extends JPanel
{
   /**
    * @semantics Reference to this class' Class object.
    */
   private static final transient Class CLASS = RemoteModelBrowserBean.class;

   /**
    * Bean property name (String) that is fired when a model is selected.
    */
   public static final String PROP_SELECTED = "modelSelected";
   
   private GridBagLayout gridBagLayout1 = new GridBagLayout();
   private JSplitPane jSplitPane1 = new JSplitPane();
   private EPanel ePanel1 = new EPanel();
   private EPanel ePanel2 = new EPanel();
   private GridBagLayout gridBagLayout2 = new GridBagLayout();
   private ELabel eLabel1 = new ELabel();
   private JScrollPane jScrollPane1 = new JScrollPane();
   private EList partnerList = new EList();
   private GridBagLayout gridBagLayout3 = new GridBagLayout();
   private ELabel eLabel2 = new ELabel();
   private EPanel rightPanel = new EPanel();
   private EPanel searchingPanel = new EPanel();
   private EPanel libListPanel = new EPanel();
   private GridBagLayout gridBagLayout4 = new GridBagLayout();
   private ELabel searchLabel = new ELabel();
   private EButton searchCancelBtn = new EButton();
   private BorderLayout borderLayout1 = new BorderLayout();
   private ImageIcon searchIcon;
   
   // Top window use to set cursor.
   private Window rootWindow =  null;
   
   private PartnerThread partnerThread =  null;
   /**
    * The single query whose results may still be shown; a newer selection or a cancel replaces or
    * clears it, so results from older threads are dropped.
    */
   private ModelQueryThread queryThread = null;
   private JScrollPane jScrollPane2 = new JScrollPane();
   /**
    * Holds four columns: name, version, description and the partner value. getSelectedModel relies
    * on that order.
    */
   private ETable modelTable = new ETable();
   private BorderLayout borderLayout2 = new BorderLayout();

   
   /**
    * Fetches partner profiles off the event thread, then hands the list and any error to
    * processPartnerResults through invokeLater. On failure the list is empty rather than null.
    */
   private class PartnerThread extends Thread
   {
      private List partnerThreadResults = null;
      private Throwable error = null;
      
      public void run()
      {
         try
         {
            partnerThreadResults = SysPSE.getPSE().getPartnerProfileList();
         }
         catch (Exception e)
         {
            error = e;
            // An empty list lets processPartnerResults iterate without a null check after it
            // reports the error.
            partnerThreadResults = new ArrayList();
         }
         
         // Post results back to AWT event queue for processing.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               processPartnerResults(partnerThreadResults, error);
            }
         });
      }
   }
   
   /**
    * Fetches one partner's library groups off the event thread. It passes itself as the owner, so
    * processModelQueryResults can tell whether this query is still current.
    */
   private class ModelQueryThread extends Thread
   {
      private List queryResults = null;
      private String partnerId = null;
      private Throwable error = null;
      
      public ModelQueryThread(String partnerId)
      {
         this.partnerId = partnerId;
      }
      
      public void run()
      {
         try
         {
            queryResults = SysPSE.getPSE().getPartnerLibList(partnerId);
         }
         catch (Exception e)
         {
            error = e;
            queryResults = new ArrayList();
         }
         
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               processModelQueryResults(queryResults, ModelQueryThread.this, error);
            }
         });
      }
   }
   
   /**
    * Layout errors from jbInit are only printed, so construction always completes and the
    * selection listeners are still attached.
    */
   public RemoteModelBrowserBean()
   {
      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      partnerList.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent lse)
         {
            // Only the final selection event starts a query, so a drag across the list does not
            // start one thread per row.
            if (lse.getValueIsAdjusting() == false)
            {
               selectPartner((PartnerInfoValue)partnerList.getSelectedValue());
            }
         }
      });
      
      modelTable.getSelectionModel().addListSelectionListener(
              new ListSelectionListener()
              {
                 public void valueChanged(ListSelectionEvent lse)
                 {
                    // A row index of -1 (no selection) becomes a "deselected" event; any index of
                    // 0 or more becomes "selected".
                    selectModel(modelTable.getSelectedRow());
                 }
              });
   }
   
   /**
    * Call this after the bean is inside a window. Otherwise getWindowAncestor returns null, no
    * wait cursor is shown, and processPartnerResults has no cursor to restore.
    */
   public void initialize()
   {
      // Find the window ancestor.
      rootWindow = SwingUtilities.getWindowAncestor(this);
      if (rootWindow != null)
      {
         rootWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      
      partnerThread = new PartnerThread();
      partnerThread.start();
   }
   
   /**
    * Runs on the event thread. It restores the cursor, reports any error, and still replaces the
    * list model, which is empty after a failure.
    */
   private void processPartnerResults(List results, Throwable error)
   {
      if (rootWindow != null)
      {
         rootWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }

      if (error != null)
      {
         ExceptionHandler.showSystemError(this, error, new IString(CLASS, 93094,
              "Failed to get list of partners."));            
      }
      
      DefaultListModel model = new DefaultListModel();
      Iterator iter = results.iterator();
      while (iter.hasNext())
      {
         model.addElement(iter.next());
      }
      partnerList.setModel(model);
   }
   
   /**
    * Runs on the event thread, either from a query thread or from the cancel button. In both cases
    * it rebuilds the table and returns the right area from the searching panel to the table.
    */
   private void processModelQueryResults(List results, ModelQueryThread queryOwner,
           Throwable error)
   {
      // A cancel passes null while queryThread is also null, so the two match and the table is
      // rebuilt empty. A late query thread then compares non-null against null and is ignored.
      if (queryOwner != queryThread)
      {
         // This query was not initiated by the current partner selection
         // so just ignore these results.
         return;
      }
      
      if (error != null)
      {
         ExceptionHandler.showSystemError(this, error, new IString(CLASS, 48073,
              "Failed to get list of models."));
      }
      
      DefaultTableModel model = new DefaultTableModel();
      model.addColumn(ResMgr.getMessage(CLASS, 23833, "Name"));
      model.addColumn(ResMgr.getMessage(CLASS, 90748, "Version"));
      model.addColumn(ResMgr.getMessage(CLASS, 1084, "Description"));
      model.addColumn(ResMgr.getMessage(CLASS, 90180, "Partner"));
      // Results are null only on the cancel path, which leaves a table with headers and no rows.
      if (results != null)
      {
         for (Iterator iter = results.iterator(); iter.hasNext();)
         {
            LibraryRecordGroup lrg = (LibraryRecordGroup)iter.next();
            List versions = lrg.getVersionGroup();
            // Each version in a group becomes its own row. For example, a group with versions 1.0
            // and 2.0 yields two rows that share a name.
            for (int i = 0; i < versions.size(); ++i)
            {
               LibraryRecord lr = (LibraryRecord)versions.get(i);
               Object[] rowData = new Object[] {lr.getName(), lr.getVersion(),
                       lr.getDescription(), partnerList.getSelectedValue() };
               model.addRow(rowData);
            }
         }
      }
      modelTable.setModel(model);
      // The searching panel is removed and the table panel put back; updateRightPanel then lays
      // the area out again.
      rightPanel.removeAll();
      rightPanel.add(libListPanel, BorderLayout.CENTER);
      updateRightPanel();
      // Clearing the owner means a repeat delivery for this query would be ignored.
      queryThread = null;
   }
   
   /**
    * Because the old and new values always differ, each call fires an event. Listeners read only
    * the new value.
    */
   private void selectModel(int row)
   {
      if (row < 0)
      {
         // No selection.
         firePropertyChange(PROP_SELECTED, true, false);         
      }
      else
      {
         firePropertyChange(PROP_SELECTED, false, true);
      }
   }
   
   /**
    * Clears the right area and reports no model selected before anything else, so the dialog's
    * select button is disabled while a search runs.
    */
   private void selectPartner(PartnerInfoValue piv)
   {
      rightPanel.removeAll();
      selectModel(-1);
      if (piv == null)
      {
         // Not a valid selection.
         queryThread = null;
         updateRightPanel();
         return; 
      }

      rightPanel.add(searchingPanel, BorderLayout.CENTER);
      updateRightPanel();

      // Using query thread to make sure we only process results for the
      // current partner selection.
      queryThread = new ModelQueryThread(piv.getPartnerId());
      queryThread.start();
   }

   void searchCancelBtn_actionPerformed(ActionEvent e)
   {
      // Set reference to query thread to null so we ignore the results
      // of this query when it comes in.
      queryThread = null;
      // Both arguments are null, which passes the owner check because queryThread is now null as
      // well. The table is shown empty instead of the searching panel.
      processModelQueryResults(null, null, null);
   }
   
   /**
    * Return a RemoteModelRef that describes the model currently selected
    * in the browser or null if there is no model selected.
    * @return A reference describing the selected model.
    */
   public RemoteModelRef getSelectedModel()
   {
      // The row index reads the current table model, whose column order is set in
      // processModelQueryResults.
      int modelRow = modelTable.getSelectedRow();
      if (modelRow < 0)
      {
         return null;
      }
      
      TableModel tableModel = modelTable.getModel();
      // These casts assume the column types built from LibraryRecord and the partner list. Column
      // 2 (description) is not part of the reference.
      String modelName = (String)tableModel.getValueAt(modelRow, 0);
      Version version = (Version)tableModel.getValueAt(modelRow, 1);
      PartnerInfoValue partnerInfo = (PartnerInfoValue)tableModel.getValueAt(
              modelRow, 3);
      
      return new RemoteModelRef(modelName, version, partnerInfo);
   }
   
   /**
    * Builds the split pane. The left side has a label over the scrolling partner list. The right
    * side has a label over rightPanel, whose centre alternates between searchingPanel and
    * libListPanel.
    */
   private void jbInit() throws Exception
   {
      try
      {
         // A missing icon resource is swallowed, so the searching label shows text only.
         searchIcon = new ImageIcon(getClass().getResource("search.gif"));
         searchLabel.setIcon(searchIcon);
      }
      catch (Exception e)
      {
      }
      
      this.setLayout(gridBagLayout1);
      ePanel1.setLayout(gridBagLayout2);
      eLabel1.setText(ResMgr.getMessage(CLASS, 93498, "Partners"));
      ePanel2.setLayout(gridBagLayout3);
      eLabel2.setText(ResMgr.getMessage(CLASS, 87420, "Available Models"));
      searchingPanel.setLayout(gridBagLayout4);
      searchLabel.setText(ResMgr.getMessage(CLASS, 16307, "Searching..."));
      searchCancelBtn.setText(ResMgr.getMessage(CLASS, 32001, "Cancel"));
      searchCancelBtn.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            searchCancelBtn_actionPerformed(e);
         }
      });
      libListPanel.setLayout(borderLayout1);
      rightPanel.setLayout(borderLayout2);
      
      this.add(jSplitPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      jSplitPane1.add(ePanel1, JSplitPane.LEFT);
      ePanel1.add(eLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      ePanel1.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      jScrollPane1.getViewport().add(partnerList, null);
      jSplitPane1.add(ePanel2, JSplitPane.RIGHT);
      ePanel2.add(eLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      ePanel2.add(rightPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      searchingPanel.add(searchLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
      searchingPanel.add(searchCancelBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      libListPanel.add(jScrollPane2, BorderLayout.CENTER);
      jScrollPane2.getViewport().add(modelTable, null);
      // Starts the divider 100 pixels from the left edge.
      jSplitPane1.setDividerLocation(100);
   }

   /**
    * Needed after rightPanel's child is swapped; without the validate and repaint, the old panel
    * can stay on screen.
    */
   private void updateRightPanel()
   {
      rightPanel.invalidate();
      this.validate();
      this.repaint();      
   }
}
