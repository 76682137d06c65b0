/*
 * Wraps RemoteModelBrowserBean in a dialog with Select Model and Cancel buttons. The bean's
 * PROP_SELECTED events turn the select button on or off. Either button disposes the dialog.
 * Afterwards, getRemoteModelRef returns the reference captured at the select click, or null after
 * a cancel or a close without selecting.
 */
package com.elranex.component.b2b;

import com.elranex.common.gui.EButton;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/**
 * Dialog for displaying the remotely available models for partner sites.
 */
public class RemoteModelBrowserDialog extends JDialog
{
   private static final transient Class CLASS = RemoteModelBrowserDialog.class;
   
   private GridBagLayout gridBagLayout1 = new GridBagLayout();
   private RemoteModelBrowserBean browserBean = new RemoteModelBrowserBean();
   private EButton selectBtn = new EButton();
   private EButton cancelBtn = new EButton();
   /**
    * Set only by the button handlers; stays null if the window is closed some other way.
    */
   private RemoteModelRef selectedModel = null;
   
   public RemoteModelBrowserDialog(Dialog owner, boolean modal)
   {
      super(owner, modal);
      init();
   }
   
   public RemoteModelBrowserDialog(Frame owner, boolean modal)
   {
      super(owner, modal);
      init();
   }
   
   public RemoteModelBrowserDialog()
   {
      init();
   }

   /**
    * Shared by all constructors. The bean is added to the content pane before initialize() runs,
    * so it can find this dialog and show the wait cursor.
    */
   private void init()
   {
      try
      {
         jbInit();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      // If a model is selected in the browserBean then allow user to click
      // the "Select Model" button.
      browserBean.addPropertyChangeListener(new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent pce)
         {
            if (pce.getPropertyName().equals(RemoteModelBrowserBean.PROP_SELECTED))
            {
               // The bean fires boxed booleans, so comparing with Boolean.TRUE separates
               // "selected" from "deselected".
               if (pce.getNewValue().equals(Boolean.TRUE))
               {
                  // A model was selected.
                  selectBtn.setEnabled(true);
               }
               else
               {
                  selectBtn.setEnabled(false);
               }
            }
         }
      });
      
      browserBean.initialize();
   }

   private void jbInit() throws Exception
   {
      this.getContentPane().setLayout(gridBagLayout1);
      selectBtn.setText(ResMgr.getMessage(CLASS, 8012, "Select Model"));
      // Starts disabled until the bean reports a selected row.
      selectBtn.setEnabled(false);
      selectBtn.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            selectBtn_actionPerformed(e);
         }
      });
      
      cancelBtn.setText(ResMgr.getMessage(CLASS, 32001, "Cancel"));
      cancelBtn.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cancelBtn_actionPerformed(e);
         }
      });
      
      this.getContentPane().add(browserBean, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      this.getContentPane().add(selectBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
      this.getContentPane().add(cancelBtn, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
   }

   public static void main(String[] args)
   {
      RemoteModelBrowserDialog dialog = new RemoteModelBrowserDialog();
      
      dialog.setSize(500, 400);
      dialog.show();
   }

   /**
    * Captures the selection before dispose so it can be read after a modal show returns.
    */
   void selectBtn_actionPerformed(ActionEvent e)
   {
      selectedModel = browserBean.getSelectedModel();
      dispose();
   }

   /**
    * Clears any earlier choice so the caller sees null after a cancel.
    */
   void cancelBtn_actionPerformed(ActionEvent e)
   {
      selectedModel = null;
      dispose();
   }

   /**
    * Return a reference to the remote model selected in the browser.
    * @return Returns a description of the selected model, or null if
    * no model was selected.
    */
   public RemoteModelRef getRemoteModelRef()
   {
      return selectedModel;
   }
}
