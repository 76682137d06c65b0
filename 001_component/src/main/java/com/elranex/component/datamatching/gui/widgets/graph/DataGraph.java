/*
 * Draws up to two x/y series as connected points on a Swing component with a fixed four-by-four
 * grid, and lets the user drag two vertical bound lines. setLineA and setLineB store the arrays
 * and recompute the shared scale fields (xInterval, yInterval and the two graduation origins).
 * paintComponent, getToolTipText and the drag handler all read these fields to map data values to
 * pixels. Painting runs in a fixed order: white background, grid with margins and labels, title,
 * both series, then the dashed bound lines when enabled. The nested DragHandler listens to mouse
 * events on this component, writes lowerBounds and upperBounds directly while dragging, and
 * notifies registered DataGraphChangeListeners once the button is released. saveAsImage paints the
 * same picture into an off-screen image and writes it through ImageIO.
 */
package com.elranex.component.datamatching.gui.widgets.graph;

import com.elranex.common.i18n.IString;
import com.elranex.common.stats.Stats;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

public class DataGraph extends JComponent
{
    /**
     * Owner class passed to ResMgr and IString together with each numeric message id.
     */
    private static final transient Class CLASS = DataGraph.class;

    /**
     * Insets order is top, left, bottom, right: 15 above the grid, 20 to its left for y labels, 12
     * below for x labels, and none on the right. The pixel mappings add MARGIN.left and
     * MARGIN.bottom to every data position.
     */
    private static final Insets MARGIN = new Insets(15, 20, 12, 0);
    private static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
    private static final Cursor MOVE_LOWER_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
    private static final Cursor MOVE_UPPER_CURSOR = new Cursor(Cursor.E_RESIZE_CURSOR);
    /**
     * Pixel tolerance for both tooltip hit tests and grabbing a bound line; the checks are strict,
     * so the zone is 9 pixels wide, centred on the point or line.
     */
    private static final int SENSITIVITY = 5;

    private String graphTitle = "";
    private Color lineColorA = new Color(255, 255, 255);
    private Color lineColorB = new Color(255, 100, 100);

    /**
     * Default series names shown in tooltips; setLineNameA and setLineNameB replace them.
     */
    private String lineNameA = ResMgr.getMessage(CLASS, 96522, "A Data");
    private String lineNameB = ResMgr.getMessage(CLASS, 15058, "B Data");

    /**
     * Series arrays, held by reference and paired by index; drawing uses only the first
     * min(x.length, y.length) pairs, and getAdjustedBounds takes the first x as a series' start
     * and the last paired x as its end.
     */
    private double[] xValuesA = null;
    private double[] yValuesA = null;
    private double[] xValuesB = null;
    private double[] yValuesB = null;

    /**
     * Data-space x positions of the two vertical bound lines, stored as given or as dragged;
     * drawing and hit testing clamp them through getAdjustedBounds, while listeners receive these
     * raw values.
     */
    private double lowerBounds = 0;
    private double upperBounds = 0;

    /**
     * showBigPoint picks a filled 5x5 marker over a 3-pixel cross; showBounds enables both drawing
     * the bound lines and dragging them.
     */
    private boolean showBigPoint = true;
    private boolean showBounds = false;

    /**
     * Scale written by generateGraduationForX/Y: the data span of one grid interval, and the data
     * value at the first (left or bottom) gridline. The grid has four intervals, so each axis
     * covers line0 to line0 + 4 * interval.
     */
    private double xInterval = 0;
    private double yInterval = 0;
    private double xGraduation_line0 = 0;
    private double yGraduation_line0 = 0;

    private List<DataGraphChangeListener> changeListeners = new ArrayList<DataGraphChangeListener>();
    private final DragHandler dragHandler;

    public DataGraph()
    {
        //  initialization
        init();
        // Built after init(); the handler's constructor adds itself as both mouse and mouse-motion
        // listener on this component, so no separate registration is needed.
        dragHandler = new DragHandler(this);
    }

    public void addChangeListener(DataGraphChangeListener l)
    {
        // An ArrayList keeps duplicates, so a listener added twice is notified twice, and remove
        // drops only one occurrence.
        changeListeners.add(l);
    }

    public void removeChangeListener(DataGraphChangeListener l)
    {
        changeListeners.remove(l);
    }

    /**
     * Set graph title.
     *
     * @param s Title
     */
    public void setTitle(String s)
    {
        // The setters in this class only store values and none of them calls repaint, so the
        // caller has to trigger the next paint.
        graphTitle = s;
    }

    /**
     * Set whether show the boundary lines on the graph.
     *
     * @param showBounds
     */
    public void setShowBounds(boolean showBounds)
    {
        this.showBounds = showBounds;
    }

    /**
     * Set whether show a big point on a connection.
     *
     * @param showBigPoint
     */
    public void setShowBigPoints(boolean showBigPoint)
    {
        this.showBigPoint = showBigPoint;
    }

    /**
     * Set lineA of this graph.
     *
     * @param xValuesA
     * @param yValuesA
     */
    public void setLineA(double[] xValuesA, double[] yValuesA)
    {
        // The arrays are stored without copying, so later edits by the caller show on the next
        // paint but do not recompute the scale.
        this.xValuesA = xValuesA;
        this.yValuesA = yValuesA;
        // Both axes are rescaled over A and B together, so setting one series can shift the grid
        // under the other.
        generateGraduationForX();
        generateGraduationForY();
    }

    /**
     * Set lineB of this graph.
     *
     * @param xValuesB
     * @param yValuesB
     */
    public void setLineB(double[] xValuesB, double[] yValuesB)
    {
        this.xValuesB = xValuesB;
        this.yValuesB = yValuesB;
        // Same rescaling as setLineA; once both series are set, the final scale does not depend on
        // which was set first.
        generateGraduationForX();
        generateGraduationForY();
    }

    /**
     * Set color of lineA.
     *
     * @param lineColorA
     */
    public void setLineColorA(Color lineColorA)
    {
        this.lineColorA = lineColorA;
    }

    /**
     * Set color of lineB.
     *
     * @param lineColorB
     */
    public void setLineColorB(Color lineColorB)
    {
        this.lineColorB = lineColorB;
    }

    /**
     * Set name of lineA.
     *
     * @param lineNameA
     */
    public void setLineNameA(String lineNameA)
    {
        this.lineNameA = lineNameA;
    }

    /**
     * Set name of lineB.
     *
     * @param lineNameB
     */
    public void setLineNameB(String lineNameB)
    {
        this.lineNameB = lineNameB;
    }

    /**
     * Set the bounds for this graph.
     *
     * @param lowerBounds
     * @param upperBounds
     */
    public void setBounds(double lowerBounds, double upperBounds)
    {
        // This takes doubles, so it overloads rather than overrides the inherited
        // Component.setBounds(int, int, int, int) and neither moves nor resizes the component. No
        // listener is notified from here.
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
    }

    public void paintComponent(Graphics g)
    {
        // Pixel intervals are recomputed from the current size on every paint, so the grid follows
        // resizing while the data scale from the last setLine call stays fixed.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;

        //  draw background
        drawBackground(g2);

        //  calculator pixel interval
        int pixelXInterval = calculatorPixelIntervalX();
        int pixelYInterval = calculatorPixelIntervalY();

        //  draw coordinate
        drawCoordinate(g2, pixelXInterval, pixelYInterval);

        //  draw title
        drawTitle(g2);

        // calculator pixel zoom
        double pixelZoom_X = pixelXInterval / xInterval;
        // Zooms are pixels per data unit: 92 pixels per interval and an xInterval of 2 give 46.
        // Before any series is set both intervals are 0 and the zooms are infinite; drawLine then
        // returns early for the null arrays.
        double pixelZoom_Y = pixelYInterval / yInterval;

        //  draw lineA and lineB
        drawLine(g2, lineColorA, xValuesA, yValuesA, pixelZoom_X, pixelZoom_Y);
        // Series B is drawn after A, so it paints over A where they cross.
        drawLine(g2, lineColorB, xValuesB, yValuesB, pixelZoom_X, pixelZoom_Y);

        // draw bounds line
        if (showBounds)
            drawBoundLine(g2, pixelZoom_X, pixelZoom_Y);
    }

    /**
     * Swing calls this because init registered the component with ToolTipManager. A point of A or
     * B is reported only when the mouse lies within SENSITIVITY pixels of it on both axes.
     */
    public String getToolTipText(MouseEvent event)
    {
        int pX = event.getX();
        int pY = event.getY();

        String strA = null;
        String strB = null;
        int pixelXInterval = calculatorPixelIntervalX();
        // Y needs pixels per unit for getYPixelPosition; x is converted below with the interval
        // ratio directly.
        double pixelZoom_Y = calculatorPixelIntervalY() / yInterval;

        if ((xValuesA != null) && (yValuesA != null) && (xValuesA.length > 1))
        {
            int offsetX = pX - MARGIN.left;
            // Converts the mouse x back to data space, the inverse of getXPixelPosition: with
            // line0 2, xInterval 2 and 92 pixels per interval, offsetX 184 gives 184 * 2 / 92 + 2
            // = 6.
            double corr = offsetX * xInterval / pixelXInterval + xGraduation_line0;

            // Finds the segment under the cursor from the spacing of the first two x values alone.
            // With x = {0, 10, 20, 30} and corr 14, (14 - 0) / 10 = 1.4 truncates to 1. A corr
            // slightly left of x[0] gives a value between -1 and 0, which truncates to 0 and
            // passes the range check; the pixel check below then decides.
            int rowLeft = (int)((corr - xValuesA[0]) / (xValuesA[1] - xValuesA[0]));
            // The index must leave room for row + 1 in both arrays.
            if ((rowLeft >= 0)
                && (rowLeft < xValuesA.length - 1)
                && (rowLeft < yValuesA.length - 1))
            {
                double spaceLeft = corr - xValuesA[rowLeft];
                double spaceRight = xValuesA[rowLeft + 1] - corr;
                // Picks the nearer end of the segment: for corr 14, spaceLeft 4 and spaceRight 6
                // select row 1 (x = 10); a tie keeps the left point.
                int row = spaceLeft > spaceRight ? rowLeft + 1 : rowLeft;

                // Pixel distances between the chosen point and the mouse use the same mappings as
                // drawing, so the hit zone is centred on the drawn marker.
                int x = Math.abs((int)((xValuesA[row] - xGraduation_line0) * pixelXInterval / xInterval) - offsetX);
                int y = Math.abs(getYPixelPosition(yValuesA[row], pixelZoom_Y) - pY);

                if (x < SENSITIVITY && y < SENSITIVITY)
                {
                    String xStr = Double.toString(xValuesA[row]);
                    String yStr = Double.toString(yValuesA[row]);

                    // Builds the text from ResMgr message 44453 using the series name and the raw
                    // Double.toString values of the point.
                    strA = ResMgr.getMessage(CLASS,
                            44453,
                            "{0} ({1}, {2})",
                            new Object[] { lineNameA, xStr, yStr });
                }
            }
        }

        // Same lookup for series B, independent of A, so both series can match at once.
        if ((xValuesB != null) && (yValuesB != null) && (xValuesB.length > 1))
        {
            int offsetX = pX - MARGIN.left;
            double corr = offsetX * xInterval / pixelXInterval + xGraduation_line0;

            int rowLeft = (int)((corr - xValuesB[0]) / (xValuesB[1] - xValuesB[0]));
            if ((rowLeft >= 0) &&
                    (rowLeft < xValuesB.length - 1) &&
                    (rowLeft < yValuesB.length - 1))
            {
                double spaceLeft = corr - xValuesB[rowLeft];
                double spaceRight = xValuesB[rowLeft + 1] - corr;
                int row = spaceLeft > spaceRight ? rowLeft + 1 : rowLeft;

                int x = Math.abs((int)((xValuesB[row] - xGraduation_line0) * pixelXInterval / xInterval) - offsetX);
                int y = Math.abs((getYPixelPosition(yValuesB[row], pixelZoom_Y)) - pY);

                if (x < SENSITIVITY && y < SENSITIVITY)
                {
                    String xStr = Double.toString(xValuesB[row]);
                    String yStr = Double.toString(yValuesB[row]);

                    strB = ResMgr.getMessage(CLASS,
                            44453,
                            "{0} ({1}, {2})",
                            new Object[] { lineNameB, xStr, yStr });
                }
            }
        }

        // Two matches are joined with no separator; an empty result becomes null, which tells
        // Swing to show no tooltip.
        String rtnVal = "";
        if (strA != null) rtnVal = rtnVal + strA;
        if (strB != null) rtnVal = rtnVal + strB;

        return rtnVal.length() > 0 ? rtnVal : null;
    }

    /**
     * Save this graph as an image with specified file name and format
     *
     * @param fileName
     * @param format
     */
    public void saveAsImage(String fileName, String format) throws SDKException
    {
        // Delegates to the File overload, which opens and closes the stream.
        saveAsImage(new File(fileName), format);
    }

    /**
     * Save this graph as an image to specified file
     *
     * @param file
     * @param format
     */
    public void saveAsImage(File file, String format) throws SDKException
    {
        try
        {
            // Passes closeStream true, so the stream opened here is closed after a successful
            // write; the finally block closes it when the write fails.
            FileOutputStream fos = new FileOutputStream(file);
            try
            {
                saveAsImage(fos, format, true);
            }
            finally
            {
                try
                {
                    fos.close();
                }
                catch (IOException ignored)
                {
                    // already closed or unusable
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Only a failure to open the file is caught here; write failures leave the stream
            // overload already wrapped as SDKException and pass through.
            throw new SDKException(
                e,
                new IString(
                    CLASS,
                    18935,
                    "Failed to save the current graph to the file {0}",
                    file.getName()));
        }
    }

    /**
     * Save this graph as an image to specified output stream and format
     *
     * @param os
     * @param format
     * @param closeStream
     */
    public void saveAsImage(
        OutputStream os,
        String format,
        boolean closeStream)
        throws SDKException
    {
        //    if this graph has not been add to GUI, the graph size is (0, 0)
        if (!isVisible() || getWidth() == 0 || getHeight() == 0)
        {
            // A hidden or zero-size component gets a fixed 400x300 size so the image has pixels to paint. This
            // resizes the component itself.
            Dimension fixedSize = new Dimension(400, 300);
            setSize(fixedSize);
        }

        // The image takes the component's current size, which may just have been set to 400x300;
        // TYPE_INT_RGB has no alpha, and drawBackground fills it white.
        BufferedImage image = new BufferedImage(
            getSize().width,
            getSize().height,
            BufferedImage.TYPE_INT_RGB);
        // paint runs the full Swing paint path into the image graphics, including paintComponent
        // and everything it draws.
        paint(image.createGraphics());

        try
        {
            // ImageIO.write returns false when no writer handles the format name; that case
            // becomes an IOException carrying the format so it is wrapped like any other failure.
            if (!ImageIO.write(image, format, os))
                throw new IOException(format);
            // The stream is flushed and closed only on success and only when asked; after a
            // failure the caller still owns it.
            if (closeStream)
            {
                os.flush();
                os.close();
            }
        }
        catch (Exception e)
        {
            // Any exception from writing, flushing or closing is wrapped in one SDKException with
            // a generic message.
            throw new SDKException(
                e,
                new IString(
                    CLASS,
                    80429,
                    "Failed to save the current graph to the file"));
        }
    }

    /**
     * Draw the background.
     *
     * @param g2
     */
    private void drawBackground(Graphics2D g2)
    {
        // Fills the whole component white whatever the background property holds, then restores
        // the caller's colour.
        Color oldColor = g2.getColor();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(oldColor);
    }

    /**
     * Draw the coordinate lines and notes.
     *
     * @param g2
     * @param pixelXInterval
     * @param pixelYInterval
     */
    private void drawCoordinate(
        Graphics2D g2,
        int pixelXInterval,
        int pixelYInterval)
    {
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();

        // Grid corners: left 20, top 15, bottom height - 12. Major lines sit at k whole intervals
        // for k 0 to 4: a 400x300 component gives vertical lines at x 20, 112, 204, 296, 388 and
        // horizontal lines at y 288, 221, 154, 87, 20.
        int width = getWidth();
        int height = getHeight();
        int top = MARGIN.top;
        int bottom = height - MARGIN.bottom;
        int left = MARGIN.left;
        int right = width - MARGIN.right;

        //  draw helpful lines
        g2.setColor(new Color(200, 200, 200));
        // Light grey minor lines sit halfway between major lines, at 0.5, 1.5, 2.5 and 3.5
        // intervals in each direction.
        g2.drawLine(
            left + pixelXInterval / 2,
            top + 1,
            left + pixelXInterval / 2,
            bottom - 1);
        g2.drawLine(
            left + pixelXInterval + pixelXInterval / 2,
            top,
            left + pixelXInterval + pixelXInterval / 2,
            bottom - 1);
        g2.drawLine(
            left + pixelXInterval + pixelXInterval / 2,
            top,
            left + pixelXInterval + pixelXInterval / 2,
            bottom - 1);
        g2.drawLine(
            left + pixelXInterval
                + pixelXInterval
                + pixelXInterval / 2,
            top,
            left + pixelXInterval
                + pixelXInterval
                + pixelXInterval / 2,
            bottom - 1);
        g2.drawLine(
            left + pixelXInterval
                + pixelXInterval
                + pixelXInterval
                + pixelXInterval / 2,
            top,
            left + pixelXInterval
                + pixelXInterval
                + pixelXInterval
                + pixelXInterval / 2,
            bottom - 1);

        g2.drawLine(
            left + 1,
            height - MARGIN.bottom - pixelYInterval * 3 - pixelYInterval / 2,
            right,
            height - MARGIN.bottom - pixelYInterval * 3 - pixelYInterval / 2);
        g2.drawLine(
            left + 1,
            height - MARGIN.bottom - pixelYInterval * 2 - pixelYInterval / 2,
            right,
            height - MARGIN.bottom - pixelYInterval * 2 - pixelYInterval / 2);
        g2.drawLine(
            left + 1,
            height - MARGIN.bottom - pixelYInterval - pixelYInterval / 2,
            right,
            height - MARGIN.bottom - pixelYInterval - pixelYInterval / 2);
        g2.drawLine(
            left + 1,
            height - MARGIN.bottom - pixelYInterval / 2,
            right,
            height - MARGIN.bottom - pixelYInterval / 2);

        //  draw x coordinate axis
        g2.setColor(new Color(120, 120, 120));
        // Darker major lines at whole intervals 0 to 4; the line at MARGIN.left is the left edge
        // of the plot.
        g2.drawLine(left, top, MARGIN.left, bottom);
        g2.drawLine(
            left + pixelXInterval,
            top,
            MARGIN.left + pixelXInterval,
            bottom);
        g2.drawLine(
            left + pixelXInterval + pixelXInterval,
            top,
            MARGIN.left + pixelXInterval + pixelXInterval,
            bottom);
        g2.drawLine(
            left + pixelXInterval + pixelXInterval + pixelXInterval,
            top,
            MARGIN.left + pixelXInterval + pixelXInterval + pixelXInterval,
            bottom);
        g2.drawLine(
            left + pixelXInterval + pixelXInterval + pixelXInterval
                + pixelXInterval,
            top,
            MARGIN.left + pixelXInterval + pixelXInterval
                + pixelXInterval + pixelXInterval,
            bottom);

        //  draw y coordinate axis
        g2.drawLine(
            left,
            height - MARGIN.bottom - pixelYInterval * 4,
            right,
            height - MARGIN.bottom - pixelYInterval * 4);
        g2.drawLine(
            left,
            height - MARGIN.bottom - pixelYInterval * 3,
            right,
            height - MARGIN.bottom - pixelYInterval * 3);
        g2.drawLine(
            left,
            height - MARGIN.bottom - pixelYInterval * 2,
            right,
            height - MARGIN.bottom - pixelYInterval * 2);
        g2.drawLine(
            left,
            height - MARGIN.bottom - pixelYInterval * 1,
            right,
            height - MARGIN.bottom - pixelYInterval * 1);
        // The bottom line lies exactly on height - MARGIN.bottom, the row that getYPixelPosition
        // maps yGraduation_line0 to.
        g2.drawLine(left, height - MARGIN.bottom, right, height - MARGIN.bottom);

        //  draw background color on the margin
        g2.setColor(new Color(200, 200, 200));
        // Grey fill over the top, left and bottom margins hides the ends of the gridlines there;
        // the bottom fill starts one row below the bottom gridline so that line stays visible. The
        // series and bound lines are painted after this method, so this fill does not cover them.
        g2.fillRect(0, 0, width, MARGIN.top);
        g2.fillRect(0, 0, MARGIN.left, height);
        g2.fillRect(0, height - MARGIN.bottom + 1, width, height);

        //  back to the old Color
        g2.setColor(oldColor);

        // Scientific notation with three decimals; an exact 0 is written as plain 0.000 instead.
        DecimalFormat df = new DecimalFormat("0.000E0");
        double tag;
        String numString = null;
        // Labels use the current font family and style at size 10; the caller's font is restored
        // at the end.
        Font font = new Font(oldFont.getFamily(), oldFont.getStyle(), 10);

        g2.setColor(new Color(0, 0, 255));
        g2.setFont(font);

        //   draw x text
        tag = xGraduation_line0;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        // Labels appear only at gridlines 0, 2 and 4 on each axis; x labels are centred on their
        // gridline with the baseline 10 pixels below the bottom line.
        g2.drawString(
            numString,
            MARGIN.left
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth()
            / 2,
            bottom + 10);

        tag = xGraduation_line0 + xInterval * 2;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        g2.drawString(
            numString,
            MARGIN.left
                + pixelXInterval * 2
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth()
            / 2,
            bottom + 10);

        tag = xGraduation_line0 + xInterval * 4;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        // The last x label is shifted by its full width rather than half, so its text ends at the
        // gridline instead of extending past it.
        g2.drawString(
            numString,
            MARGIN.left
                + pixelXInterval * 4
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth(),
            bottom + 10);

        //   draw y text
        tag = yGraduation_line0;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        // Y labels are centred on the left edge of the grid, so about half of each label falls in
        // the 20-pixel margin; the bottom label's baseline is the bottom gridline and the upper
        // ones sit 5 pixels below their lines.
        g2.drawString(
            numString,
            left
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth()
            / 2,
            height - MARGIN.bottom);

        tag = yGraduation_line0 + yInterval * 2;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        g2.drawString(
            numString,
            left
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth()
            / 2,
            height - MARGIN.bottom - pixelYInterval * 2 + 5);

        tag = yGraduation_line0 + yInterval * 4;
        numString = (tag == 0) ? "0.000" : df.format(tag);
        g2.drawString(
            numString,
            left
                - (int)font.getStringBounds(
                    numString,
                    g2.getFontRenderContext()).getWidth()
            / 2,
            height - MARGIN.bottom - pixelYInterval * 4 + 5);

        //  back to the old Color
        g2.setColor(oldColor);
        g2.setFont(oldFont);
    }

    /**
     * Draw title.
     *
     * @param g2
     */
    private void drawTitle(Graphics2D g2)
    {
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();
        Font font = new Font(oldFont.getFamily(), Font.PLAIN, 10);
        // Measured with the 10-point font to centre the title horizontally; its baseline sits 2
        // pixels above the measured text height.
        Rectangle2D bounds = font.getStringBounds(
            graphTitle,
            g2.getFontRenderContext());

        g2.setFont(font);
        g2.setColor(Color.BLUE);
        g2.drawString(
            graphTitle,
            (float)(getWidth() - bounds.getWidth()) / 2.0f,
            (float)bounds.getHeight() - 2.0f);

        //  back to the old Color
        g2.setColor(oldColor);
    }

    /**
     * Draw a lineX/Y
     *
     * @param g2
     * @param lineColor
     * @param xValues
     * @param yValues
     * @param zoomX
     * @param zoomY
     */
    private void drawLine(
        Graphics2D g2,
        Color lineColor,
        double[] xValues,
        double[] yValues,
        double zoomX,
        double zoomY)
    {
        // A series missing either array draws nothing.
        if ((xValues == null) || (yValues == null))
            return;

        Color oldColor = g2.getColor();

        //  set color
        g2.setColor(lineColor);

        int xPosition, yPosition;
        int i;
        // Walks the pairs up to the shorter array: each pass draws the segment from point i to
        // point i + 1 and a marker at point i, and entries beyond the shorter length are ignored.
        for (i = 0; i < xValues.length - 1 && i < yValues.length - 1; i++)
        {
            xPosition = getXPixelPosition(xValues[i], zoomX);
            yPosition = getYPixelPosition(yValues[i], zoomY);

            //  draw the line
            g2.drawLine(
                xPosition,
                yPosition,
                getXPixelPosition(xValues[i + 1], zoomX),
                getYPixelPosition(yValues[i + 1], zoomY));

            //  draw a round rectangle in every vertex
            if (showBigPoint)
            {
                // The 5x5 marker spans x - 2 to x + 2, so it is centred on the point.
                g2.fillRoundRect(xPosition - 2, yPosition - 2, 5, 5, 1, 1);
            }
            else
            {
                // Without big points the marker is a 3-pixel plus sign.
                g2.drawLine(xPosition - 1, yPosition, xPosition + 1, yPosition);
                g2.drawLine(xPosition, yPosition - 1, xPosition, yPosition + 1);
            }
        }

        // After the loop i is the last paired index, whose marker the loop did not draw. With a
        // single pair the loop never runs and i stays 0, so one point alone draws nothing.
        if (i != 0)
        {
            xPosition = getXPixelPosition(xValues[i], zoomX);
            yPosition = getYPixelPosition(yValues[i], zoomY);

            //  draw a round rectangle in last vertex
            if (showBigPoint)
            {
                g2.fillRoundRect(xPosition - 2, yPosition - 2, 5, 5, 1, 1);
            }
            else
            {
                g2.drawLine(xPosition - 1, yPosition, xPosition + 1, yPosition);
                g2.drawLine(xPosition, yPosition - 1, xPosition, yPosition + 1);
            }
        }

        //  back to the old Color
        g2.setColor(oldColor);
    }

    /**
     * Draw lower and upper bounds
     *
     * @param g2
     * @param zoomX
     * @param zoomY
     */
    private void drawBoundLine(
        Graphics2D g2,
        double zoomX,
        double zoomY)
    {
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        float[] dash = { 10 };
        // Drawn at the clamped bounds rather than the raw fields, so a bound outside the data span
        // is drawn at the first or last x value.
        double[] newBounds = getAdjustedBounds();

        int lowerX = getXPixelPosition(newBounds[0], zoomX);
        int upperX = getXPixelPosition(newBounds[1], zoomX);
        // Green dashed 2-pixel stroke with dashes and gaps of 10; the lines run from the top
        // margin to the bottom gridline, and the old stroke is restored afterwards.
        BasicStroke bs = new BasicStroke(
            2f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER,
            10.0f,
            dash,
            0);
        Line2D.Float lowerLine = new Line2D.Float(
            lowerX,
            MARGIN.top,
            lowerX,
            getHeight() - MARGIN.bottom);
        Line2D.Float upperLine = new Line2D.Float(
            upperX,
            MARGIN.top,
            upperX,
            getHeight() - MARGIN.bottom);

        g2.setColor(new Color(0, 255, 0));
        g2.setStroke(bs);
        g2.draw(lowerLine);
        g2.draw(upperLine);

        //  back to the old Color
        g2.setColor(oldColor);
        g2.setStroke(oldStroke);
    }

    /**
     * Clamps the stored bounds into the x span of the data, taking each series' first x as its
     * start and its last paired x as its end. Across both series it keeps the later start and the
     * earlier end: A over 0..30 and B over 5..40 with bounds 2 and 50 give 5 and 30. The variable
     * named dataMaxX holds the start and dataMinX the end; with no usable series the sentinels
     * return the bounds unchanged.
     */
    private double[] getAdjustedBounds()
    {
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;

        if (xValuesA != null && yValuesA != null)
        {
            int minValidLength = Math.min(xValuesA.length, yValuesA.length);

            // minValidLength limits the end to the last index that has both an x and a y; an empty
            // array skips the series.
            if (xValuesA.length > 0 && minValidLength != 0)
            {
                dataMaxX = xValuesA[0];
                dataMinX = xValuesA[minValidLength - 1];
            }
        }

        if (xValuesB != null && yValuesB != null)
        {
            int minValidLength = Math.min(xValuesB.length, yValuesB.length);

            if (xValuesB.length > 0 && minValidLength != 0)
            {
                double maxX = xValuesB[0];
                double minX = xValuesB[minValidLength - 1];

                dataMaxX = Math.max(dataMaxX, maxX);
                dataMinX = Math.min(dataMinX, minX);
            }
        }

        double lBound = Math.max(dataMaxX, lowerBounds);
        double uBound = Math.min(dataMinX, upperBounds);

        return new double[] { lBound, uBound };
    }

    /**
     * Calculator the x pixel position of coordinate
     *
     * @param x
     * @param pixelZoom
     * @return
     */
    private int getXPixelPosition(double x, double pixelZoom)
    {
        // Offsets from the first gridline value, scales by pixels per unit, truncates toward zero
        // and adds the left margin: line0 2, zoom 46 and x 6 give (6 - 2) * 46 + 20 = 204, the
        // third major line.
        return (int)((x - xGraduation_line0) * pixelZoom) + MARGIN.left;
    }

    /**
     * Calculator the y pixel position of coordinate
     *
     * @param y
     * @param pixelZoom
     * @return
     */
    private int getYPixelPosition(double y, double pixelZoom)
    {
        // Flips the axis because screen y grows downward: height 300, line0 0, zoom 33.5 and y 4
        // give 300 - (134 + 12) = 154, two intervals above the bottom.
        return getHeight()
            - ((int)((y - yGraduation_line0) * pixelZoom) + MARGIN.bottom);
    }

    /**
     * generate a default graduationInterval for x coordinate
     */
    private void generateGraduationForX()
    {
        // With no x values in either series, the previous scale is kept.
        if (xValuesA == null && xValuesB == null)
            return;

        // Sentinels let a missing series drop out of the combined max and min.
        double xMaxValue1 = -Double.MAX_VALUE;
        double xMinValue1 = Double.MAX_VALUE;
        double xMaxValue2 = -Double.MAX_VALUE;
        double xMinValue2 = Double.MAX_VALUE;

        if (xValuesA != null)
        {
            xMaxValue1 = Stats.max(xValuesA);
            xMinValue1 = Stats.min(xValuesA);
        }

        if (xValuesB != null)
        {
            xMaxValue2 = Stats.max(xValuesB);
            xMinValue2 = Stats.min(xValuesB);
        }

        double xMaxValue = Math.max(xMaxValue1, xMaxValue2);
        double xMinValue = Math.min(xMinValue1, xMinValue2);

        // The ratio max / min classifies the range by sign: positive when both ends share a sign,
        // 0 when the max is 0, and negative when the range crosses zero. A min of 0 with a
        // positive max gives positive infinity and takes the all-positive case; 0 / 0 is NaN, no
        // comparison holds, and the type stays 0.
        double xSig = xMaxValue / xMinValue;
        int sigCoordinatType = 0;
        if (xSig > 0)
        {
            //  the values are in the same side and greater than zero
            if (xMaxValue > 0)
            {
                sigCoordinatType = -1;
            }
            //  the values are in the same side and less than zero
            else
            {
                sigCoordinatType = 5;
            }
        }
        else if (xSig == 0)
        {
            // there exist zero in the original coordinate values
            sigCoordinatType = 4;
        }
        else if (xSig < 0)
        {
            //  the max values is on the right of origin
            if (-xSig >= 3)
            {
                // Here -xSig is max / |min|; at 3 or more the positive side is at least three
                // times the negative one, so one interval goes left of zero and three to its
                // right.
                sigCoordinatType = 1;
            }
            //  the max values is on the right of origin
            else if (0 < -xSig && -xSig < 3)
            {
                // Below 3 the range is split into two intervals on each side of zero.
                sigCoordinatType = 2;
            }
            // the max values is on the left of origin
            else if (-xSig < 0)
            {
                sigCoordinatType = 3;
            }
        }

        //  generate graduation interval
        switch (sigCoordinatType)
        {
            // All-positive ranges span min to max exactly: min 2 and max 10 give interval 2 and
            // gridlines 2, 4, 6, 8, 10.
            case -1:
                xInterval = (xMaxValue - xMinValue) / 4;
                xGraduation_line0 = xMinValue;
                break;
            // Reached only when the ratio is NaN, such as when every value is 0; the interval then
            // becomes 0.
            case 0:
                xInterval = xMaxValue / 4;
                xGraduation_line0 = 0;
                break;
            // Zero is the second gridline, and the interval is the larger of max / 3 and |min| so
            // both ends fit: min -1 and max 9 give interval 3 and gridlines -3, 0, 3, 6, 9.
            case 1:
                xInterval = xMaxValue / 3 > -xMinValue
                    ? xMaxValue / 3
                    : -xMinValue;
                xGraduation_line0 = -xInterval;
                break;
            // Zero is the middle gridline, and the interval is half the larger side: min -9 and
            // max 1 give ratio 1/9, interval 4.5 and gridlines -9, -4.5, 0, 4.5, 9.
            case 2:
                xInterval = xMaxValue / 2 > -xMinValue / 2
                    ? xMaxValue / 2
                    : -xMinValue / 2;
                xGraduation_line0 = -xInterval * 2;
                break;
            case 3:
                xInterval = xMaxValue > -xMinValue / 3
                    ? xMaxValue
                    : -xMinValue / 3;
                xGraduation_line0 = -xInterval * 3;
                break;
            // The max is 0, so zero is the last gridline: min -8 gives interval 2 and gridlines -8
            // to 0.
            case 4:
                xInterval = -xMinValue / 4;
                xGraduation_line0 = -xInterval * 4;
                break;
            // All-negative ranges are scaled like the all-positive case, from min to max.
            case 5:
                xInterval = (xMaxValue - xMinValue) / 4;
                xGraduation_line0 = xMinValue;
                break;
        }
    }

    /**
     * generate a default graduationInterval for y coordinate
     */
    private void generateGraduationForY()
    {
        // Mirrors generateGraduationForX over the y arrays, writing yInterval and
        // yGraduation_line0 with the same cases and numbers.
        if (yValuesA == null && yValuesB == null)
            return;

        double yMaxValue1 = -Double.MAX_VALUE;
        double yMinValue1 = Double.MAX_VALUE;
        double yMaxValue2 = -Double.MAX_VALUE;
        double yMinValue2 = Double.MAX_VALUE;

        if (yValuesA != null)
        {
            yMaxValue1 = Stats.max(yValuesA);
            yMinValue1 = Stats.min(yValuesA);
        }

        if (yValuesB != null)
        {
            yMaxValue2 = Stats.max(yValuesB);
            yMinValue2 = Stats.min(yValuesB);
        }

        double yMaxValue = Math.max(yMaxValue1, yMaxValue2);
        double yMinValue = Math.min(yMinValue1, yMinValue2);

        double ySig = yMaxValue / yMinValue;
        int sigCoordinatType = 0;
        if (ySig > 0)
        {
            //  the values are in the same side and greater than zero
            if (yMaxValue > 0)
            {
                sigCoordinatType = -1;
            }
            //  the values are in the same side and less than zero
            else
            {
                sigCoordinatType = 5;
            }
        }
        else if (ySig == 0)
        {
            // there exist zero in the original coordinate values
            sigCoordinatType = 4;
        }
        else if (ySig < 0)
        {
            //  the max values is on the right of origin
            if (-ySig >= 3)
            {
                sigCoordinatType = 1;
            }
            //  the max values is on the right of origin
            else if (0 < -ySig && -ySig < 3)
            {
                sigCoordinatType = 2;
            }
            // the max values is on the left of origin
            else if (-ySig < 0)
            {
                sigCoordinatType = 3;
            }
        }

        //  generate graduation interval
        switch (sigCoordinatType)
        {
            case -1:
                yInterval = (yMaxValue - yMinValue) / 4;
                yGraduation_line0 = yMinValue;
                break;
            case 0:
                yInterval = yMaxValue / 4;
                yGraduation_line0 = 0;
                break;
            case 1:
                yInterval = yMaxValue / 3 > -yMinValue
                    ? yMaxValue / 3
                    : -yMinValue;
                yGraduation_line0 = -yInterval;
                break;
            case 2:
                yInterval = yMaxValue / 2 > -yMinValue / 2
                    ? yMaxValue / 2
                    : -yMinValue / 2;
                yGraduation_line0 = -yInterval * 2;
                break;
            case 3:
                yInterval = yMaxValue > -yMinValue / 3
                    ? yMaxValue
                    : -yMinValue / 3;
                yGraduation_line0 = -yInterval * 3;
                break;
            case 4:
                yInterval = -yMinValue / 4;
                yGraduation_line0 = -yInterval * 4;
                break;
            case 5:
                yInterval = (yMaxValue - yMinValue) / 4;
                yGraduation_line0 = yMinValue;
                break;
        }
    }

    /**
     * Calculate using pixel interval
     *
     * @return
     */
    private int calculatorPixelIntervalX()
    {
        // Rounds the usable size down to a multiple of 10 before splitting it into four intervals.
        // A width of 400 gives 400 - 15 - 12 = 373, then 370, then 92 pixels. As MARGIN.right is
        // 0, this leaves at least 7 pixels right of the last gridline and the points on it.
        return (getWidth() - MARGIN.top - MARGIN.bottom) / 10 * 10 / 4;
    }

    private int calculatorPixelIntervalY()
    {
        // For a height of 300: 300 - 15 - 12 = 273, then 270, which gives 67 pixels per
        // interval.
        return (getHeight() - MARGIN.top - MARGIN.bottom) / 10 * 10 / 4;
    }

    private void fireBoundsChangeEvent()
    {
        // Sends the raw lowerBounds and upperBounds fields, not the clamped values, to each
        // listener in registration order.
        Iterator iterator = changeListeners.iterator();
        while (iterator.hasNext())
        {
            DataGraphChangeListener l = (DataGraphChangeListener)iterator.next();
            l.boundsChanged(lowerBounds, upperBounds);
        }
    }

    private void init()
    {
        // The background property is set white to match the fill in drawBackground; registering
        // with the shared ToolTipManager is what makes Swing call getToolTipText(MouseEvent) on
        // hover.
        super.setBackground(Color.white);

        // Register ToolTip
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Turns mouse input into edits of the parent's bound fields. A press near a bound line selects
     * LOWER or UPPER, each drag moves that bound by the pixel delta converted to data units, and
     * release ends the drag and notifies listeners. As a nested class it reads and writes the
     * parent's private fields directly.
     */
    private static class DragHandler implements MouseListener,
                                                MouseMotionListener
    {
        private enum DragType
        {
            NONE, LOWER, UPPER;
        };

        private final DataGraph parent;
        /**
         * Which line is being dragged; oldX is the mouse x of the last accepted move, so each
         * delta is measured from there.
         */
        private DragType         currentDragType = DragType.NONE;
        private int              oldX;

        public DragHandler(DataGraph parent)
        {
            this.parent = parent;
            this.parent.addMouseListener(this);
            this.parent.addMouseMotionListener(this);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Pressing does nothing while the bound lines are hidden.
            if (!parent.showBounds)
                return;
            int mPressedPX = e.getX();
            int[] bounds = calculateBounds();

            // The lower line is tested first, so when the two lines lie within the tolerance of
            // each other a press grabs the lower one.
            if (mPressedPX > (bounds[0] - SENSITIVITY) &&
                mPressedPX < (bounds[0] + SENSITIVITY))
            {
                parent.setCursor(MOVE_LOWER_CURSOR);
                oldX = e.getX();
                currentDragType = DragType.LOWER;
            }
            else if (mPressedPX > (bounds[1] - SENSITIVITY)
                && mPressedPX < (bounds[1] + SENSITIVITY))
            {
                parent.setCursor(MOVE_UPPER_CURSOR);
                oldX = e.getX();
                currentDragType = DragType.UPPER;
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Listeners hear only about ended drags; a press on a line followed by a release fires
            // even if the mouse never moved.
            if (currentDragType != DragType.NONE)
            {
                parent.setCursor(Cursor.getDefaultCursor());
                currentDragType = DragType.NONE;
                parent.fireBoundsChangeEvent();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (currentDragType != DragType.NONE)
            {
                int currentX = e.getX();

                int pixelXInterval = parent.calculatorPixelIntervalX();
                // Here pixelZoom is data units per pixel, the inverse of the paint zoom: xInterval
                // 2 over 92 pixels gives about 0.0217, so a 10-pixel drag moves the bound by about
                // 0.217.
                double pixelZoom = parent.xInterval / pixelXInterval;
                double currentCorr = (currentX - oldX) * pixelZoom;
                double[] newBounds = parent.getAdjustedBounds();

                if (currentDragType == DragType.LOWER)
                {
                    // Starts from the larger of the stored and clamped lower bound, so a bound
                    // stored below the data start first snaps to it; it then adds the delta and
                    // caps the result at the clamped upper bound.
                    double calculatedLowerBounds =
                        Math.max(parent.lowerBounds, newBounds[0])
                            + currentCorr;

                    calculatedLowerBounds = Math.min(calculatedLowerBounds,
                                                     newBounds[1]);

                    // As && binds tighter than ||, a move is accepted when it goes left with the
                    // mouse still right of the left margin, or goes right while staying more than
                    // 5 pixels' worth below upperBounds. A rejected move leaves oldX unchanged, so
                    // the next event measures its delta from the last accepted position.
                    if (currentCorr < 0 && currentX > MARGIN.left
                        || currentCorr > 0
                            && calculatedLowerBounds < parent.upperBounds
                                - 5
                                   * pixelZoom)
                    {
                        oldX = currentX;
                        parent.lowerBounds = calculatedLowerBounds;
                        parent.repaint();
                    }
                }
                else if (currentDragType == DragType.UPPER)
                {
                    // Mirror of the lower case: starts from the smaller of the stored and clamped
                    // upper bound, adds the delta, and keeps the result no lower than the clamped
                    // lower bound.
                    double calculatedUpperBounds =
                        Math.min(parent.upperBounds, newBounds[1])
                            + currentCorr;

                    calculatedUpperBounds = Math.max(calculatedUpperBounds,
                                                     newBounds[0]);

                    // Accepted when moving right with the mouse inside the component width, or
                    // moving left while staying more than 5 pixels' worth above lowerBounds.
                    if (currentCorr > 0 && currentX < parent.getWidth()
                        || currentCorr < 0
                            && calculatedUpperBounds > parent.lowerBounds
                                + 5
                                   * pixelZoom)
                    {
                        oldX = currentX;
                        parent.upperBounds = calculatedUpperBounds;
                        parent.repaint();
                    }
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Hover feedback only; during a drag Swing sends mouseDragged instead, so the resize
            // cursor set on press stays.
            if (!parent.showBounds)
                return;
            int mPoinedPX = e.getX();
            int[] bounds = calculateBounds();

            // Near either line the hand cursor is shown; elsewhere the cursor is reset only if it
            // is the hand, leaving any other cursor on the component alone.
            if (mPoinedPX > (bounds[0] - SENSITIVITY) &&
                mPoinedPX < (bounds[0] + SENSITIVITY))
                parent.setCursor(HAND_CURSOR);
            else if (mPoinedPX > (bounds[1] - SENSITIVITY) &&
                     mPoinedPX < (bounds[1] + SENSITIVITY))
                parent.setCursor(HAND_CURSOR);
            else if (isHandCursor())
                parent.setCursor(Cursor.getDefaultCursor());
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // empty
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // empty
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // empty
        }

        private boolean isHandCursor()
        {
            // The identity comparison relies on HAND_CURSOR being the one instance passed to
            // setCursor in mouseMoved.
            return parent.getCursor() == HAND_CURSOR;
        }

        /**
         * Screen x of the clamped bound lines, using the same pixels-per-unit zoom and mapping as
         * drawBoundLine, so the grab zones line up with the drawn lines.
         */
        private int[] calculateBounds()
        {
            double[] newBounds = parent.getAdjustedBounds();
            double pixelZoom = parent.calculatorPixelIntervalX() / parent.xInterval;
            int lBoundsPixelPosition =
                parent.getXPixelPosition(newBounds[0], pixelZoom);
            int uBoundsPixelPosition =
                parent.getXPixelPosition(newBounds[1], pixelZoom);

            return new int[] { lBoundsPixelPosition, uBoundsPixelPosition };
        }
    }
}
