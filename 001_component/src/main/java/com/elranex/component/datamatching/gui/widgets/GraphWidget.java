/*
 * Builds a Swing panel that plots one data series from a DataMatchingModel on a DataGraph, with
 * the simulation curve as line A and its matched target curve as line B, and docks a FilterWidget
 * on the east side. Both constructors call initWidget, which wires the listeners, lays out the
 * check boxes and draws the first plot through updateGraph. Check-box toggles and model events
 * re-run updateGraph, which reads the current series filter and series content from the model.
 * Dragging bounds on the graph goes the other way: handleBoundsChange writes a new filter back
 * into the model. A right-click popup saves the plot as a PNG or JPEG file.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.common.io.IOUtil;
import com.elranex.component.calculation.ValueObject;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.widgets.graph.DataGraph;
import com.elranex.component.datamatching.gui.widgets.graph.DataGraphChangeListener;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.DataModelSeriesFilterImpl;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

public class GraphWidget extends AbstractWidget implements Widget {
    /**
     * Key class under which each localized message of this widget is looked up in ResMgr, together
     * with a numeric id and an English fallback text.
     */
    private static final transient Class<GraphWidget> CLASS = GraphWidget.class;

    public static final int DEFAULT_BIG_POINT_NUMBER = 50;
    public static final int SENSITIVITY = 5;
    /**
     * initWidget assigns the black colour to line B (target) and the light red below to line A
     * (simulation).
     */
    private static final Color COLOR_TARGET = Color.BLACK;
    private static final Color COLOR_SIMULATION = new Color(255, 100, 100);
    private static final String STR_TARGET = ResMgr.getMessage(CLASS, 269, "Target");
    private static final String STR_SIMULATION = ResMgr.getMessage(CLASS, 34356, "Simulation");
    private static final String TITLE_NO_GRAPH = ResMgr.getMessage(CLASS, 38244, "No Graph");
    private final JPanel panel = new JPanel();
    private final DataGraph graph = new DataGraph();
    private final FilterWidget filterWidget;
    private final JCheckBox showTarget = new JCheckBox(ResMgr.getMessage(CLASS, 69610, "Show the target data"));
    private final JCheckBox showInBoundsOnly = new JCheckBox(ResMgr.getMessage(CLASS, 64577,
                                                                               "Show only data in bounds"));
    private final JCheckBox showInterpolation = new JCheckBox(ResMgr.getMessage(CLASS, 7163,
                                                                                "Plot interpolated data"));

    private final JPopupMenu popupMenu = new JPopupMenu();
    private final JMenuItem miSaveImage = new JMenuItem(ResMgr.getMessage(CLASS, 82118, "Save as image"));

    /**
     * All three check boxes share this listener, so any toggle rebuilds the whole plot from the
     * model instead of adjusting the lines already drawn.
     */
    private ActionListener updateListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            updateGraph();
        }
    };

    /**
     * Bounds dragged on the graph are passed on to handleBoundsChange, which stores them as the
     * model's filter for this series.
     */
    private DataGraphChangeListener graphChangeListener = new DataGraphChangeListener() {
        @Override
        public void boundsChanged(double from, double to) {
            handleBoundsChange(from, to);
        }
    };

    private MouseListener mouseListener = new MouseListener() {
        @Override
        public void mouseClicked(MouseEvent event) {
            // Only the right button (BUTTON3) opens the save popup, placed at the click position
            // relative to the clicked component.
            if (event.getButton() == MouseEvent.BUTTON3) {
                showPopup(event);
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {

        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseReleased(MouseEvent event) {
        }
    };

    private ActionListener saveImageListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            saveGraph();
        }
    };

    public GraphWidget(final DMManager<DtComponent> manager, final DataMatchingModel model) throws SDKException {
        // No series description is given to the base class here, and the filter widget below is
        // also built without one.
        super(manager, model, null);
        filterWidget = new FilterWidget(manager, model);
        initWidget();
    }

    public GraphWidget(final DMManager<DtComponent> manager, final DataMatchingModel model,
                       final DataSeriesDescription simulation) throws SDKException {
        super(manager, model, simulation);
        filterWidget = new FilterWidget(manager, model, simulation);
        initWidget();
    }

    @Override
    public JComponent getWidget() {
        return panel;
    }

    @Override
    public void modelChange(DataModelEvent event) {
        // The filter widget is updated before the graph is rebuilt, so both show the same event.
        filterWidget.modelChange(event);
        updateGraph();
    }

    @Override
    public Widget createPopOut() throws SDKException {
        // Builds a separate widget over the same manager, model and series; it gets its own graph,
        // check boxes and listeners, so its check-box state starts from the defaults.
        return new GraphWidget(getManager(), getModel(), getSimulation());
    }

    private void handleBoundsChange(double from, double to) {
        DataSeriesDescription simulation = getSimulation();
        try {
            DataModelSeriesFilter currentDataFilter = getModel().getDataFilter(simulation);
            // Keeps the interval of the current filter and replaces only the range: a filter from
            // 0 to 100 with interval 5, dragged to 20..80, becomes 20..80 with interval 5.
            DataModelSeriesFilterImpl seriesFilter =
                    new DataModelSeriesFilterImpl(from, to, currentDataFilter.getInterval());
            getModel().addDataFilter(simulation, seriesFilter);
        }catch (Throwable e) {
            // Any failure, including a missing current filter, clears this series' filter by
            // storing null and redraws the graph.
            getModel().addDataFilter(simulation, null);
            repaint();
        }
    }

    private void updateGraph() {
        ValueObject valObj = getModel().getValObj();

        // Lines and title are reset first, so a branch that sets only one line, or none, never
        // leaves a curve from the previous draw on screen.
        graph.setLineA(null, null);
        graph.setLineB(null, null);

        graph.setTitle(TITLE_NO_GRAPH);
        graph.setShowBounds(true);

        try {
            DataModelSeriesFilter seriesFilter = getModel().getDataFilter(getSimulation());
            // The bounds markers follow the model's filter for this series, so a range stored by
            // handleBoundsChange appears here on the next update.
            graph.setBounds(seriesFilter.getFrom(), seriesFilter.getTo());

            // A series whose name starts with "Target" is itself a target series. Only line B is
            // drawn, from getTarget(), with interpolation always off and the show-target box
            // ignored.
            if (getSimulation().getSeriesName().startsWith("Target")) {
                DataSeriesDescription target = getTarget();
                DataSeriesContent targetDataSeries = getModel().getTargetDataSeries(target,
                                                                                    showInBoundsOnly.isSelected(),
                                                                                    false);
                if (targetDataSeries != null) {
                    graph.setLineB(targetDataSeries.getDataX(), targetDataSeries.getDataY());
                    graph.setTitle(ResMgr.getMessage(CLASS, 96139, "Graph of {0}",
                                                     target.getSeriesDisplayName()));

                }
            } else {
                DataSeriesDescription targetSeries = null;
                DataSeriesDescription simulation = getSimulation();

                String targetName = null;
                try {
                    // The value object's interpolation map takes priority; the model's own
                    // simulation-to-target lookup is used only when the map has no entry for this
                    // simulation name.
                    if (valObj.getTargetSimMapInterp().containsKey(simulation.getSeriesName())) {
                        targetName = valObj.getTargetSimMapInterp().get(simulation.getSeriesName());
                    } else {
                        targetName = getModel().getTargetForSimulation(simulation.getSeriesName());
                    }
                } catch (VariableException e) {
                    // A VariableException is logged at level 3 and leaves targetName null; the
                    // plot goes on with that value.
                    SysLog.log(3, e,
                               ResMgr.getMessage(CLASS, 54159, "Error while populating the graph for {0}",
                                             getSimulation().getSeriesDisplayName()));
                }
                targetSeries = getModel().getSelectedTargetDataSeries(targetName);

                DataSeriesContent simulationDataSeries = getModel().getSimulationDataSeries(simulation,
                                                                                            showInBoundsOnly.isSelected(),
                                                                                            showInterpolation.isSelected());
                // This branch always sets line A; whether the target line is drawn depends on the
                // show-target box.
                graph.setLineA(simulationDataSeries.getDataX(), simulationDataSeries.getDataY());
                DataSeriesContent targetDataSeries = getModel().getTargetDataSeries(targetSeries,
                                                                                    showInBoundsOnly.isSelected(),
                                                                                    showInterpolation.isSelected());
                // With the box cleared or no target content, line B stays null from the reset
                // above and the title names only the simulation.
                if (showTarget.isSelected() && targetDataSeries != null) {
                    graph.setLineB(targetDataSeries.getDataX(), targetDataSeries.getDataY());
                    graph.setTitle(ResMgr.getMessage(CLASS, 1287, "Graph of {0} vs {1}",
                                                     new Object[]{simulation.getSeriesDisplayName(),
                                                     targetSeries.getSeriesDisplayName()}));
                } else {
                    graph.setTitle(ResMgr.getMessage(CLASS, 96139, "Graph of {0}",
                                                     simulation.getSeriesDisplayName()));
                }
            }
        } catch (SDKException e) {
            // Only SDKException is caught here; it returns the graph to the same blank state set
            // at the start of the method.
            SysLog.log(3, e,
                       ResMgr.getMessage(CLASS, 63258, "Graph failed to update, default to blank."));
            graph.setLineA(null, null);
            graph.setLineB(null, null);
            graph.setTitle(TITLE_NO_GRAPH);
            graph.setShowBounds(true);
        }
        repaint();
    }

    private void showPopup(MouseEvent event) {
        popupMenu.show(event.getComponent(), event.getX(),
                       event.getY());
    }

    private void saveGraph() {
        JFileChooser chooser;
        // The chooser opens in the directory IOUtil reports as last opened, and PNG is the
        // preselected filter.
        chooser = new JFileChooser(IOUtil.getLastOpenDir());
        chooser.setMultiSelectionEnabled(false);
        chooser.addChoosableFileFilter(jpegFilter);
        chooser.addChoosableFileFilter(pngFilter);
        chooser.setFileFilter(pngFilter);

        // Show dialog; this method does not return until the dialog is closed
        if (chooser.showSaveDialog(graph) == JFileChooser.CANCEL_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();

        // The format comes from the typed extension, not from the chosen filter. "Plot.JPEG" is
        // saved as "plot.jpeg" in JPEG, "chart" becomes "chart.png", and another extension such as
        // "a.gif" becomes "a.gif.png" in PNG. The name is lowercased in every case.
        String format = "png";
        String name = selectedFile.getName().toLowerCase();

        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            format = "jpg";
        } else if (!name.endsWith(".png")) {
            name = name + ".png";
        }

        // The file is rebuilt in the chosen directory, so the lowercased and possibly extended
        // name is the one checked for existence and written.
        File file = new File(selectedFile.getParentFile(), name);

        if (file == null) {
            return;
        }

        if (file.exists()) {
            int answer = JOptionPane.showConfirmDialog(chooser, ResMgr.getMessage(CLASS, 5588,
                                                                                  "The file {0} already exists.\nDo you want to overwrite this file?",
                                                                                  file.getName()),
                                                       ResMgr.getMessage(CLASS, 90842, "Overwrite File?"),
                                                       JOptionPane.YES_NO_OPTION);
            // Overwriting needs an explicit Yes; No or closing the dialog abandons the save.
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {
            graph.saveAsImage(file, format);
        } catch (SDKException e) {
            // A failed save is logged and reported to the user in a dialog.
            String message = ResMgr.getMessage(CLASS, 97657, "Failed to save the graph to the file {0}", name);
            SysLog.log(3, e, message);
            JOptionPane.showMessageDialog(graph, message, miSaveImage.getText(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void repaint() {
        // Invalidating and validating before repaint makes the graph lay itself out again, so a
        // new title or new lines show at once.
        graph.invalidate();
        graph.validate();
        graph.repaint();
    }

    private void initWidget() {
        // popup menu asap
        miSaveImage.addActionListener(saveImageListener);
        popupMenu.add(miSaveImage);

        // Line A is the simulation and line B the target; updateGraph relies on this pairing when
        // it fills the lines.
        graph.setLineColorA(COLOR_SIMULATION);
        graph.setLineColorB(COLOR_TARGET);

        graph.setLineNameA(STR_SIMULATION);
        graph.setLineNameB(STR_TARGET);

        graph.addChangeListener(graphChangeListener);
        graph.addMouseListener(mouseListener);

        // The boxes are wired before the first updateGraph below, so every later toggle redraws.
        showInBoundsOnly.addActionListener(updateListener);
        showTarget.addActionListener(updateListener);
        showInterpolation.addActionListener(updateListener);

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(showInBoundsOnly, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                                                                  0, 0));
        JLabel dummy = new JLabel();
        // An empty label in column 2 takes all the spare horizontal weight, which keeps the check
        // boxes packed at the left.
        controlPanel.add(dummy, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The show-target and interpolation boxes are added only for simulation series. showTarget
        // is preselected there, so the first plot includes the target.
        if (!getSimulation().getSeriesName().startsWith("Target")) {
            showTarget.setSelected(true);
            controlPanel.add(showTarget, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));
            controlPanel.add(showInterpolation, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                       GridBagConstraints.HORIZONTAL,
                                                                       new Insets(0, 0, 0, 0), 0, 0));
        }
        // The check-box panel is handed to the filter widget, whose component is then placed east
        // of the graph.
        filterWidget.setControlComponent(controlPanel);
        JComponent xWidget = filterWidget.getWidget();

        panel.setLayout(new BorderLayout());

        panel.add(graph, BorderLayout.CENTER);
        panel.add(xWidget, BorderLayout.EAST);

        // Draws the first plot once everything is wired and laid out.
        updateGraph();
    }

    /**
     * Directories are accepted so the user can browse into them. Files match by lowercased
     * extension, so "A.JPG" matches. Field initializers run before the constructor body, so both
     * filters exist before saveGraph can be called.
     */
    private FileFilter jpegFilter = new FileFilter() {

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            String name = f.getName().toLowerCase();

            return name.endsWith(".jpg") || name.endsWith(".jpeg");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 78092, "JPEG Image (*.jpg, *.jpeg)");
        }
    };

    /**
     * Same scheme as the JPEG filter, matching only the ".png" extension.
     */
    private FileFilter pngFilter = new FileFilter() {

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            String name = f.getName().toLowerCase();

            return name.endsWith(".png");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 19398, "PNG Image (*.png)");
        }
    };
}
