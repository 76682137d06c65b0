/*
 * Renders row-number cells as centered text with a border. The cell is transparent, and its text
 * ignores selection and focus. Under the Windows look, a vertical gradient is painted first, light
 * around the middle and darker at the top and bottom edges, and the text is drawn over it.
 */
package com.elranex.component.datamatching.gui.widgets.table;

import com.elranex.common.gui.ui.ElranexLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class RowNumberRenderer extends DefaultTableCellRenderer {
    
    private static final long serialVersionUID = 1L;
    
    public RowNumberRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(UIManager.getBorder("Button.border"));
        // Not opaque, so super.paintComponent draws no background over the gradient.
        setOpaque(false);
        if (ElranexLookAndFeel.isWindows()) {
            setBorder(new LineBorder(new Color(132, 130, 132)));
        }
    }
    
    @SuppressWarnings("unused")
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
       
        // A null value shows as an empty cell.
        setText((value == null) ? "" : value.toString());
        return this;
    }
       
    @Override
    public  void paintComponent(Graphics g) {      
        
        if (ElranexLookAndFeel.isWindows()) {
            Color panelColor = UIManager.getColor("Panel.background");      
            Color start =  new Color(210, 210, 181);           
            Color end =  new Color(238, 238, 226);
            Graphics2D g2 = (Graphics2D)g;   
            // For a height of 20, the upper gradient runs from y=0 to y=8 and the lower one from
            // y=12 to y=20. The colors are fixed at the end color between those two spans.
            GradientPaint upPaint = new GradientPaint(0, 0, start, 0, getHeight() / 2 - 2, end);
            GradientPaint downPaint = new GradientPaint(0, getHeight() / 2 + 2, end, 0, getHeight(), start);
           
            g2.setPaint(upPaint);
            g2.fill(new Rectangle(0, 0, getWidth(), getHeight() / 2));
            g2.setPaint(downPaint);
            // Both halves use getHeight() / 2, so for an odd height such as 21, each half is 10
            // pixels tall and the bottom row is left unfilled.
            g2.fill(new Rectangle(0, getHeight() / 2, getWidth(), getHeight() / 2));
        }
        super.paintComponent(g);        
    }   
}
