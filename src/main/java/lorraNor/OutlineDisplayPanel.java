/*
 * Lays out and draws up to three sets of closed polygon outlines side by side on a white panel,
 * scaled uniformly to fit. update finds each set's largest x and y and adds fixed margins. It then
 * picks one scale for the current panel size and stores pixel origins and scaled widths for each
 * view. paintComponent recomputes the same scale and draws each polygon from those origins, with y
 * flipped upward. Resizing reruns update, and setPainting shows a centred message until the next
 * update with non-null outlines.
 */
package lorraNor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.vecmath.Point2d;

/**
 * Panel for displaying outlines of three views side by side.
 *
 */
public class OutlineDisplayPanel extends JPanel implements ComponentListener {
	
	/** The outline arraylists, one per view. */
	private ArrayList[] outlines = null;
	
	/** The total width. */
	private double totx = 0D;
	
	/** The total height. */
	private double toty = 0D;
	
	/** The south-west corner where top outline should be drawn. */
	private Point2d originTop = new Point2d();
	
	/** The south-west corner where side outline should be drawn. */
	private Point2d originSide = new Point2d();
	
	/** The south-west corner where front outline should be drawn. */
	private Point2d originFront = new Point2d();
	
	/** The scaled width of the first view. */
	private double widthx = 0D;
	
	/** The scaled width of the second view. */
	private double widthy = 0D;
	
	/** The scaled width of the third view. */
	private double widthz = 0D;
	
	/** Whether the busy message is shown instead of the outlines. */
	private boolean painting = false;

    /**
     * Constructor.
     */
    public OutlineDisplayPanel() {
        super();
        init();
    }

    /**
     * Initializes the panel.
     */
    private void init() {
        // Registers the panel as its own listener so componentResized can rebuild the layout
        // whenever the size changes.
        addComponentListener(this);
    }

    /**
     * Paints the component.
     *
     * @param p0 the graphics object.
     */
    public void paintComponent(Graphics p0) {
        // The scale below uses the size read at each paint, while the origins come from the size
        // seen at the last update.
        Dimension d = getSize();
        // One path object is reused for every polygon and reset after each draw, so polygons are
        // stroked separately rather than joined.
        GeneralPath gp = new GeneralPath();
        p0.setColor(Color.WHITE);
        p0.fillRect(0, 0, d.width, d.height);
        p0.setColor(Color.BLACK);
        Graphics2D g = (Graphics2D) p0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // While the busy flag is set, the outlines are skipped entirely; only update with non-null
        // outlines clears it.
        if (painting) {
	        g.setColor(Color.LIGHT_GRAY);
	        // Draw the centred message
	        g.setFont(g.getFont().deriveFont(30F));
	        // Text is measured in the same 30-point font it is drawn in, and x centres it: a
	        // 200-wide string in an 800-wide panel starts at 300.
	        RectangularShape bounds = g.getFont().getStringBounds(zkmToString(""), g.getFontRenderContext());
	        g.drawString(zkmToString(""), (float) (getWidth() - bounds.getWidth()) / 2F, (float) (getHeight() - (bounds.getHeight() + bounds.getMinY())) / 2F);
	        return;
	    }
        // Nothing is drawn until update has supplied outlines; update(null) also leads here and
        // leaves a blank white panel.
        if (outlines == null) {
	        return;
	    }
        // update always adds margins of 400 and 200, so once outlines are set these totals are
        // non-zero; the check only guards the initial zero state.
        if ((totx != 0D) && (toty != 0D)) {
	        // Calculate scale
	        double scale = 0D;
	        // The shape of the panel decides which dimension limits the scale. For an 800x400
	        // panel with totx 600 and toty 400, 2.0 > 1.5, so scale = 400 / 400 = 1; with totx
	        // 1000, 2.0 < 2.5, so scale = 800 / 1000 = 0.8. A zero height gives an infinite ratio
	        // and a scale of 0.
	        if (((double) d.width / d.height) > (totx / toty)) {
	            scale = d.height / toty;
	        }
	        else scale = d.width / totx;

	        // Draw outline idx 0 at the front origin
	        for (int i = 0; i < outlines[0].size(); i++) {
	            // Each view entry is a list of polygons, and each polygon is a list of Point2d;
	            // every polygon needs at least one point because get(0) is read unconditionally.
	            ArrayList a = (ArrayList) outlines[0].get(i);
	            for (int j = 0; j < a.size(); j++) {
	                ArrayList a2 = (ArrayList) a.get(j);
	                Point2d p = (Point2d) a2.get(0);
	                // Points are placed from the view's south-west origin, and y is subtracted
	                // because screen y grows downward: p = (50, 20) at scale 2 with origin (10,
	                // 300) lands at (110, 260).
	                gp.moveTo((float) (originFront.x + p.x * scale), (float) (originFront.y - p.y * scale));
	                for (int k = 1; k < a2.size(); k++) {
	                    p = (Point2d) a2.get(k);
	                    gp.lineTo((float) (originFront.x + p.x * scale), (float) (originFront.y - p.y * scale));
	                }
	                // closePath joins the last point back to the first, so each list is drawn as a
	                // closed outline.
	                gp.closePath();
	                g.draw(gp);
	                gp.reset();
	            }
	        }
	        // Only views that have outlines get a label; it is the zkmToString result, centred on
	        // the scaled view width stored by update.
	        if (outlines[0].size() != 0) {
		        g.setFont(g.getFont().deriveFont(10F));
		        // Draw a label below the view
		        RectangularShape b = g.getFont().getStringBounds(zkmToString(""), g.getFontRenderContext());
		        // b.getHeight() minus itself is zero, so the baseline sits 5 pixels above the
		        // panel's bottom edge.
		        g.drawString(zkmToString(""), (float) (originFront.x + (widthx - b.getWidth()) / 2F), (float) (getHeight() - (b.getHeight() - b.getHeight()) - 5));
		    }

	        // Draw outline idx 1 at the side origin
	        for (int i = 0; i < outlines[1].size(); i++) {
	            // The second view is drawn the same way, placed from originSide and labelled using
	            // widthy.
	            ArrayList a = (ArrayList) outlines[1].get(i);
	            for (int j = 0; j < a.size(); j++) {
	                ArrayList a2 = (ArrayList) a.get(j);
	                Point2d p = (Point2d) a2.get(0);
	                gp.moveTo((float) (originSide.x + p.x * scale), (float) (originSide.y - p.y * scale));
	                for (int k = 1; k < a2.size(); k++) {
	                    p = (Point2d) a2.get(k);
	                    gp.lineTo((float) (originSide.x + p.x * scale), (float) (originSide.y - p.y * scale));
	                }
	                gp.closePath();
	                g.draw(gp);
	                gp.reset();
	            }
	        }
	        if (outlines[1].size() != 0) {
		        g.setFont(g.getFont().deriveFont(10F));
		        // Draw a label below the view
		        RectangularShape b = g.getFont().getStringBounds(zkmToString(""), g.getFontRenderContext());
		        g.drawString(zkmToString(""), (float) (originSide.x + (widthy - b.getWidth()) / 2F), (float) (getHeight() - (b.getHeight() - b.getHeight()) - 5));
		    }

	        // Draw outline idx 2 at the top origin
	        for (int i = 0; i < outlines[2].size(); i++) {
	            // The third view is drawn the same way, placed from originTop and labelled using
	            // widthz.
	            ArrayList a = (ArrayList) outlines[2].get(i);
	            for (int j = 0; j < a.size(); j++) {
	                ArrayList a2 = (ArrayList) a.get(j);
	                Point2d p = (Point2d) a2.get(0);
	                gp.moveTo((float) (originTop.x + p.x * scale), (float) (originTop.y - p.y * scale));
	                for (int k = 1; k < a2.size(); k++) {
	                    p = (Point2d) a2.get(k);
	                    gp.lineTo((float) (originTop.x + p.x * scale), (float) (originTop.y - p.y * scale));
	                }
	                gp.closePath();
	                g.draw(gp);
	                gp.reset();
	            }
	        }
	        if (outlines[2].size() != 0) {
		        g.setFont(g.getFont().deriveFont(10F));
		        // Draw a label below the view
		        RectangularShape b = g.getFont().getStringBounds(zkmToString(""), g.getFontRenderContext());
		        g.drawString(zkmToString(""), (float) (originTop.x + (widthz - b.getWidth()) / 2F), (float) (getHeight() - (b.getHeight() - b.getHeight()) - 5));
		    }
	    }
    }

    /**
     * Updates the panel.
     *
     * @param p_outlines the outline arraylists.
     */
    public void update(ArrayList[] p_outlines) {
        // The array is kept by reference and laid out again from it on every resize.
        outlines = p_outlines;
        if (outlines == null) {
	        // A null argument only blanks the view; the busy flag and the stored origins keep
	        // their old values.
	        repaint();
	        return;
	    }
        // Reset parameters
        totx = 0D;
        toty = 0D;
        double xWidth = 0D;
        double yWidth = 0D;
        double zWidth = 0D;
        double xHeight = 0D;
        double yHeight = 0D;
        double zHeight = 0D;
        int nViews = 0;
        // At least three non-null view lists are expected; indexes 0, 1 and 2 map to the front,
        // side and top origins.
        for (int i = 0; i < 3; i++) {
            double width = 0D;
            double height = 0D;
            // nViews counts the non-empty views and sets how many gaps share the spare width
            // below.
            if (outlines[i].size() != 0) nViews++;
            for (int j = 0; j < outlines[i].size(); j++) {
                ArrayList a = (ArrayList) outlines[i].get(j);
                for (int k = 0; k < a.size(); k++) {
                    ArrayList a2 = (ArrayList) a.get(k);
                    for (int l = 0; l < a2.size(); l++) {
                        Point2d p = (Point2d) a2.get(l);
                        // Only maxima are tracked, starting from 0, so negative coordinates never
                        // widen or heighten a view.
                        if (p.x > width) width = p.x;
                        if (p.y > height) height = p.y;
                    }
                }
            }
            if (i == 0) {
                xWidth = width;
                xHeight = height;
            }
            else if (i == 1) {
                yWidth = width;
                yHeight = height;
            }
            else if (i == 2) {
                zWidth = width;
                zHeight = height;
            }
            // Views sit side by side, so their widths add up, while only the tallest height
            // counts.
            totx += width;
            if (height > toty) toty = height;
        }
        // Add a margin around the outlines
        totx += 400;
        toty += 200;
        Dimension d = getSize();
        int separation = 10;
        double scale = 0D;
        // When height limits the scale, the leftover width is split into nViews + 1 gaps. For an
        // 800x400 panel with widths summing to 200 and a tallest height of 200: totx 600, toty
        // 400, scale 1, separation (800 - 200) / 4 = 150. Otherwise the gap stays 10 pixels. The
        // int cast comes before the division, so the gap is an integer.
        if (((double) d.width / d.height) > (totx / toty)) {
            scale = d.height / toty;
            separation = (int) (d.width - (xWidth + yWidth + zWidth) * scale) / (nViews + 1);
        }
        else scale = d.width / totx;
        originFront.x = separation;
        // Places the bottom edge so the scaled view is centred vertically: with height 400,
        // xHeight 200 and scale 1, y = 400 - 100 = 300, so the outline spans y 100 to 300.
        originFront.y = d.height - (d.height - xHeight * scale) / 2D;
        // A view of width 0 adds no width and no gap, so the next view starts at the same x.
        if (xWidth != 0) {
            originSide.x = originFront.x + xWidth * scale + separation;
        }
        else originSide.x = originFront.x;
        originSide.y = d.height - (d.height - yHeight * scale) / 2D;
        if (yWidth != 0) {
            originTop.x = originSide.x + yWidth * scale + separation;
        }
        else originTop.x = originSide.x;
        originTop.y = d.height - (d.height - zHeight * scale) / 2D;
        // The scaled widths let paintComponent centre each label under its view.
        widthx = xWidth * scale;
        widthy = yWidth * scale;
        widthz = zWidth * scale;
        // Clearing the busy flag here lets the next paint show the new outlines instead of the
        // message.
        painting = false;
        repaint();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent event) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e) {
    	// The origins are pixel positions tied to the old size, so the layout is rebuilt from the
    	// stored outlines; nothing happens before the first update.
    	if (outlines != null) update(outlines);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent event) {
    }

    /**
     * Shows the busy message and repaints immediately.
     */
    public void setPainting() {
        // paintImmediately paints synchronously instead of queuing a repaint, so the message
        // appears even if the calling thread then stays busy.
        painting = true;
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    /**
     * Main method.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
    }
    
    private static String zkmToString(String xyz) {
	    // Each character is XORed with one of five values chosen by its index modulo 5, so
	    // applying the method twice returns the input.
	    char[] chars = xyz.toCharArray();
	    int len = chars.length;
	    for (int i = 0; i < len; i++) {
	    	chars[i] = (char) (chars[i] ^ (switch (i % 5) {
			case 0 -> 1;
			case 1 -> 24;
			case 2 -> 113;
			case 3 -> 120;
			default -> 57;
		}));
		}
	    return new String(chars);
	}
}
