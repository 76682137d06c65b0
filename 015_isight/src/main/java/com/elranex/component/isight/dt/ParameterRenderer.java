/*
 * Renders parameter table cells: numbers are right-aligned, strings left-aligned and other values
 * centred, and unselected rows that hold an Isight system variable are shaded. The row's name is
 * looked up in the model's list by the row index, so view rows must match the model's order.
 */
package com.elranex.component.isight.dt;

import com.elranex.isight.common.CollaboratorColors;
import com.elranex.isight.parameters.IsightParameters;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ParameterRenderer extends DefaultTableCellRenderer {

    private ParameterTableModel model = null;
    
    public ParameterRenderer(ParameterTableModel model) {
        this.model = model;
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
        Color scalarColor = null;
        // On DefaultTableCellRenderer, setBackground also records the unselected background that
        // super applies. Resetting it first stops a previous row's system colour from carrying
        // into this cell.
        setBackground(table.getBackground());
        setOpaque(true);
        JComponent render = (JComponent) super.getTableCellRendererComponent(
            table,
            value,
            isSelected,
            hasFocus,
            row,
            column);
        if (render instanceof DefaultTableCellRenderer) {
            DefaultTableCellRenderer defRend = (DefaultTableCellRenderer) render;
            if (value instanceof Number)
                defRend.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            else if (value instanceof String)
                defRend.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            else
                defRend.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }
        String modelPath = (String) model.getArrayList().get(row);
        if (!isSelected && IsightParameters.isIsightSystemVariable(modelPath)) {
            render.setOpaque(true);
            render.setBackground(CollaboratorColors.ISIGHT_SYSTEM_PARAMETER_COLOR);
        }
        return render;
    }

    /**
     * Disposes the model as well, so the model can't be used through other references afterwards.
     */
    public void dispose() throws Exception {
        if (model != null) {
            model.dispose();
            model = null;
        }
        removeAll();
    }

}
