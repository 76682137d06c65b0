/*
 * Builds a Swing panel of three editable combo boxes, one each for PowerFLOW, PowerDELTA and
 * PowerINSIGHT versions, filled from the preferences configuration returned by
 * PowerFLOWPrefReader.ReadConfig. The constructor runs init, which lays out a label/selector grid,
 * attaches a listener to the PowerFLOW box and then calls ReloadConfig, so the listener already
 * sees selection changes made during loading. When the chosen PowerFLOW version is one of its
 * listed items, the listener disables the PowerINSIGHT box and copies the same version into it;
 * otherwise it re-enables that box. Callers read and write the selections through the Get/Set
 * methods and can call ReloadConfig again to refresh the lists.
 */
package com.norlaria.powerflow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class VersionSelectionComponent extends JComponent {
  private JLabel powerflow_label = new JLabel("PowerFLOW");
  private JLabel powerdelta_label = new JLabel("PowerDELTA");
  private JLabel powerinsight_label = new JLabel("PowerINSIGHT");
  private JComboBox<String> powerflow_version ;
  private JComboBox<String> powerdelta_version ;
  private JComboBox<String> powerinsight_version ;

  /**
   * Last configuration read by ReloadConfig; stays null if the reader returns null, in which case
   * all three lists stay empty.
   */
  private PowerFLOWPrefConfig m_powerflowConfig = null;

  /**
   * Any exception from init is only printed, and the constructor still returns, leaving whatever
   * part of the layout was built before the failure.
   */
  VersionSelectionComponent() {
    try {
      init();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void init() throws Exception {

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Column 1 gets a minimum width of 30 pixels, and column 2, which holds no components, takes
    // all extra horizontal space because it alone has weight 1.0.
    gridBagLayout.columnWidths = new int[]{0, 30, 0};  // Increase the separation between labels and cbox
    gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
    gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0};
    // The empty fourth row has the only vertical weight, so spare height collects below the three
    // rows and keeps them at the top.
    gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
    setLayout(gridBagLayout);

    // PowerFLOW version label
    powerflow_label.setBorder(BorderFactory.createCompoundBorder( powerflow_label.getBorder(),
                    BorderFactory.createEmptyBorder(5,5,5,5)
            ));

    GridBagConstraints GBC_powerflow_label = new GridBagConstraints();
    GBC_powerflow_label.anchor = GridBagConstraints.EAST;
    GBC_powerflow_label.insets = new Insets(0, 0, 5, 5);
    GBC_powerflow_label.gridx = 0;
    GBC_powerflow_label.gridy = 0;
    add(powerflow_label, GBC_powerflow_label);

    // PowerFLOW version selector
    powerflow_version = new JComboBox<String>();
    powerflow_version.setEditable(true);

    GridBagConstraints GBC_powerflow_version = new GridBagConstraints();
    GBC_powerflow_version.insets = new Insets(0, 0, 5, 5);
    GBC_powerflow_version.fill = GridBagConstraints.HORIZONTAL;
    GBC_powerflow_version.gridx = 1;
    GBC_powerflow_version.gridy = 0;
    add(powerflow_version, GBC_powerflow_version);

    // PowerDELTA version label
    powerdelta_label.setBorder(BorderFactory.createCompoundBorder( powerdelta_label.getBorder(),
            BorderFactory.createEmptyBorder(5,5,5,5)
    ));
    GridBagConstraints GBC_powerdelta_label = new GridBagConstraints();
    GBC_powerdelta_label.anchor = GridBagConstraints.EAST;
    GBC_powerdelta_label.insets = new Insets(0, 0, 5, 5);
    GBC_powerdelta_label.gridx = 0;
    GBC_powerdelta_label.gridy = 1;
    add(powerdelta_label, GBC_powerdelta_label);

    // PowerDELTA version selector
    powerdelta_version = new JComboBox<String>();
    powerdelta_version.setEditable(true);
    GridBagConstraints GBC_powerdelta_version = new GridBagConstraints();
    GBC_powerdelta_version.insets = new Insets(0, 0, 5, 5);
    GBC_powerdelta_version.fill = GridBagConstraints.HORIZONTAL;
    GBC_powerdelta_version.gridx = 1;
    GBC_powerdelta_version.gridy = 1;
    add(powerdelta_version, GBC_powerdelta_version);

    // PowerINSIGHT version label
    powerinsight_label.setBorder(BorderFactory.createCompoundBorder( powerinsight_label.getBorder(),
            BorderFactory.createEmptyBorder(5,5,5,5)
    ));
    GridBagConstraints GBC_powerinsight_label = new GridBagConstraints();
    GBC_powerinsight_label.anchor = GridBagConstraints.EAST;
    // Bottom inset is 0 on the last row, whereas rows 0 and 1 use 5, so the 5-pixel gap only
    // appears between rows.
    GBC_powerinsight_label.insets = new Insets(0, 0, 0, 5);
    GBC_powerinsight_label.gridx = 0;
    GBC_powerinsight_label.gridy = 2;
    add(powerinsight_label, GBC_powerinsight_label);

    // PowerINSIGHT version selector
    powerinsight_version = new JComboBox<String>();
    powerinsight_version.setEditable(true);
    powerinsight_version.setEnabled(true);
    GridBagConstraints GBC_powerinsight_version = new GridBagConstraints();
    GBC_powerinsight_version.insets = new Insets(0, 0, 0, 5);
    GBC_powerinsight_version.fill = GridBagConstraints.HORIZONTAL;
    GBC_powerinsight_version.gridx = 1;
    GBC_powerinsight_version.gridy = 2;
    add(powerinsight_version, GBC_powerinsight_version);

    // Keeps PowerINSIGHT tied to PowerFLOW: a listed PowerFLOW version locks PowerINSIGHT to the
    // same string, and a typed, unlisted one frees it again.
    class PowerFLOWSelectionListener implements ActionListener {
      private JComboBox m_powerflow;
      private JComboBox m_powerinsight;

      public PowerFLOWSelectionListener(JComboBox<String> m_powerflow, JComboBox<String> m_powerinsight) {
        this.m_powerflow = m_powerflow;
        this.m_powerinsight = m_powerinsight;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        String selected_version = (String) m_powerflow.getSelectedItem();
        boolean selected_version_is_registered = false;
        // Linear scan of the PowerFLOW list; if nothing is selected, selected_version is null,
        // equals returns false for every item and the version counts as unregistered.
        for( int ii=0; ii < m_powerflow.getItemCount(); ii++) {
          String version = (String) m_powerflow.getItemAt(ii);
          if( version.equals(selected_version) ) {
            selected_version_is_registered = true;
          }
        }
        if( selected_version_is_registered ) {
          // equivalence between PowerFLOW and PowerINSIGHT versions
          this.m_powerinsight.setEnabled(false);  // dont allow user to choose an inconsistent version
          // Because the box is editable, the version is set even when the PowerINSIGHT list lacks
          // it; for example PowerFLOW items "3.0" and "3.1" with "3.1" chosen puts "3.1" into
          // PowerINSIGHT.
          this.m_powerinsight.setSelectedItem(selected_version);
        } else {
          // Only a box the listener itself disabled is reset to empty text, so a PowerINSIGHT
          // value the user picked while the box was enabled survives typing another unlisted
          // PowerFLOW version.
          if( ! this.m_powerinsight.isEnabled() ) {
            this.m_powerinsight.setEnabled(true);
            this.m_powerinsight.setSelectedItem("");
          }
        }
      }
    }

    // if powerFLOW version changes, update powerinsight version
    powerflow_version.addActionListener(
        new PowerFLOWSelectionListener(powerflow_version,
                                       powerinsight_version
                                       ));

    // load installed versions
    ReloadConfig();
  }

  // -----------------------------------------------------------------------------------------------------
  //                                    ReloadConfig
  // -----------------------------------------------------------------------------------------------------
  /**
   * Reload the available product versions from the preferences configuration.
   */
  public void ReloadConfig() {

    // cleanup
    powerflow_version.removeAllItems();
    // All three lists are cleared before reading, so calling this repeatedly replaces the items
    // instead of appending duplicates.
    powerdelta_version.removeAllItems();
    powerinsight_version.removeAllItems();

    // read Configuration file content
    m_powerflowConfig = PowerFLOWPrefReader.ReadConfig();

    if( m_powerflowConfig!=null ) {
      // Items are added in the order GetProductVersions returns them; filling the PowerFLOW box
      // can change its selection and fire the listener before the PowerINSIGHT list is refilled.
      for( String version: m_powerflowConfig.GetProductVersions( "PowerFLOW" ) ) {
        powerflow_version.addItem(version);
      }
      for( String version: m_powerflowConfig.GetProductVersions( "PowerDELTA" ) ) {
        powerdelta_version.addItem(version);
      }
      for( String version: m_powerflowConfig.GetProductVersions( "PowerINSIGHT" ) ) {
        powerinsight_version.addItem(version);
      }
    }
  }

  // -----------------------------------------------------------------------------------------------------
  //                                    GetPowerFLOWVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * Selected powerFLOW version
   */
  public String GetPowerFLOWVersion() {
    // Returns the typed text when the user entered an unlisted version, and null when the list is
    // empty and nothing was entered.
    return (String) powerflow_version.getSelectedItem();
  }
  // -----------------------------------------------------------------------------------------------------
  //                                    GetPowerDELTAVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * Selected powerDELTA version
   */
  public String GetPowerDELTAVersion() {
    return (String) powerdelta_version.getSelectedItem();
  }
  // -----------------------------------------------------------------------------------------------------
  //                                    GetPowerINSIGHTVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * Selected powerINSIGHT version
   */
  public String GetPowerINSIGHTVersion() {
    return (String) powerinsight_version.getSelectedItem();
  }
  // -----------------------------------------------------------------------------------------------------
  //                                    SetPowerFLOWVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * Setup powerFLOW version
   */
  public void SetPowerFLOWVersion(String version) {
    // Setting the value fires the PowerFLOW listener, so a listed version here also disables and
    // overwrites PowerINSIGHT; call SetPowerINSIGHTVersion afterwards if its own value must win.
    powerflow_version.setSelectedItem(version);
  }
  // -----------------------------------------------------------------------------------------------------
  //                                    SetPowerDELTAVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * setup powerDELTA version
   */
  public void SetPowerDELTAVersion(String version) {
    powerdelta_version.setSelectedItem(version);
  }
  // -----------------------------------------------------------------------------------------------------
  //                                    SetPowerINSIGHTVersion
  // -----------------------------------------------------------------------------------------------------
  /**
   * setup powerINSIGHT version
   */
  public void SetPowerINSIGHTVersion(String version) {
    // Sets and then enables the box unconditionally, undoing any lock the PowerFLOW listener
    // applied until the PowerFLOW selection next fires that listener.
    powerinsight_version.setSelectedItem(version);
    powerinsight_version.setEnabled(true);
  }

}
