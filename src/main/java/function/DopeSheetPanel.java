/*
 * Shows animation curves as a dope sheet: each curve becomes a DopeLine bar, with one small
 * DopeKey rectangle per control point placed at its time. adjustSize derives a time grid and the
 * pixels-per-second scale, xDotPerSec, from the largest knot and the panel width; painting and
 * every mouse handler use that scale to map seconds to pixels. Presses and drags pass from the
 * panel to each line and then to each key, which select, add or move keys in the shared
 * selectedKeys list; the control panel is then refreshed. pressedPoint is reset after each drag
 * step, so drag movements are computed step by step.
 */
package function;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Logger;
import util.Resources;
import util.Utils;

public class DopeSheetPanel extends GraphPanel
	implements MouseListener, MouseMotionListener, ActionListener
{
	// tree path -> DopeLine
	Map dopeLines = Collections.synchronizedMap(new HashMap());
	double	zoomX = 1.0;
	/**
	 * Pixel position of time zero on the x axis and the top offset added to every line's y.
	 */
	Point origin;
	int columnCount = 0;
	int columnWidth = 0;
	/**
	 * Milliseconds of time per grid column.
	 */
	int columnUnit = 0;
	/**
	 * Pixels per second of animation time, set by adjustSize and read by all painting and hit
	 * testing.
	 */
	double xDotPerSec = 0.0;

	public DopeSheetPanel()
	{
		setName(Resources.textBundle.getString(decodeString("")));
		origin = new Point(20, 18);
		dopeLines.clear();
	}

	void init(ControlPanel cp, TreePanel tp)
	{
		super.init(cp, tp);
		FunctionCurveFrame.getInstance().addAnimationListner(this);
		// Follows the tree panel's vertical scrolling so dope lines stay level with their tree
		// rows.
		treePanel.getScrollPanel().getVerticalScrollBar().addAdjustmentListener(new ScrollBarAdjustmentAdapter());
	}

	public synchronized void adjustSize()
	{
		// The width grows with zoomX only when zoomX is above 1; at or below 1 the panel just
		// fills the visible width.
		panelSize.width = (int)(1.0f < zoomX ? vp.getExtentSize().width*zoomX : vp.getExtentSize().width);

		if(panelSize.height < vp.getExtentSize().height) panelSize.height = vp.getExtentSize().height;
		setSize(panelSize); setPreferredSize(panelSize);
Logger.log(decodeString("") + panelSize);
		int displ = panelSize.width  / 100;
		// Upper limit on the column count, about two columns per 100 pixels; for example a width
		// of 800 gives displ 8 and a limit of 18.
		int gcd = displ * 2 + 2;
		int maxTime = 0;
		double maxKnot = 0.0;
		for(Iterator it = dopeLines.values().iterator() ; it.hasNext() ; ) {
			maxKnot = Math.max(maxKnot, ((DopeLine)it.next()).node.data.getMaxKnot());
		}
		// The largest knot over all lines, in milliseconds, decides how much time the grid must
		// cover.
		maxTime = (int)(maxKnot * 1000);
		{
			// try 1, 2 and 5 times each power of ten until the columns fit
			columnCount = 100;
			int base = 10;
			// Example with width 800 (limit 18) and maxKnot 3.0: units 10, 20, 50, 100 give 302,
			// 152, 62 and 32 columns, while 200 gives 17, so columnUnit is 200 and columnCount is
			// 17.
			while(true) {
				columnUnit = base;
				columnCount = maxTime / columnUnit + 2;
				if(columnCount <= gcd) break;
				columnUnit = 2 * base;
				columnCount = maxTime / columnUnit + 2;
				if(columnCount <= gcd) break;
				columnUnit = 5 * base;
				columnCount = maxTime / columnUnit + 2;
				if(columnCount <= gcd) break;
				base *= 10;
			}
			// With no keys maxTime is 0 and the loop stops on its first try with 2 columns; this
			// replaces that with the full column limit at 100 ms each.
			if (maxKnot==0) { // no curve
				columnCount = gcd;
				columnUnit = 100;
			}
		}
		// Integer division: 760 usable pixels over 17 columns gives 44, and the remainder is left
		// blank on the right.
		columnWidth = (panelSize.width - origin.x - 20) / columnCount;
		// Continuing the example, 44 pixels per 200 ms gives 220 pixels per second.
		xDotPerSec = (columnWidth * 1000.0) / columnUnit;
Logger.log
			( decodeString("") + columnUnit
			  + decodeString("") + columnCount
			  + decodeString("") + columnWidth
			  + decodeString("") + xDotPerSec
			  + decodeString("") + maxKnot
			);
	}

	/**
	 * Returns the BezierPoints behind the selected keys, in the order of selectedKeys; a key that
	 * is clicked again moves to the end of that list.
	 */
	public BezierPoint[] getSelectedKeys() {
		BezierPoint[] ret = new BezierPoint[selectedKeys.size()];
		int i = 0;
		for(Iterator it = selectedKeys.iterator() ; it.hasNext() ; ) {
			ret[i++] = ((DopeKey)it.next()).point;
		}
		return ret;
	}
	public void addCurve(TreeNodeAnimCurve curve)
	{
		super.addCurve(curve);
		DopeLine dl = new DopeLine(this,  this, curve);
		dopeLines.put(curve.getTreePath(), dl);
		// Recomputed here because the new curve may extend the largest knot.
		adjustSize();
	}
	public void removeCurve(TreeNodeAnimCurve curve)
	{
		super.removeCurve(curve);
		dopeLines.remove(curve.getTreePath());
	}
	public void resetAllCurve()
	{
		selectedKeys.clear();
		for(Iterator it = dopeLines.values().iterator() ; it.hasNext() ; )
			((DopeLine)it.next()).init();
		adjustSize();
		repaint();
	}

	public void updateControlPoints() {}
	public void updateControlPoint(int axis, BezierPoint ctrlpoint) {}

	public synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// draw background
		drawDopeTimeLines(g);
		// draw PlayTime
		drawPlayTime(g);
		// draw lines
		DopeLine[] lines = (DopeLine[])dopeLines.values().toArray(new DopeLine[0]);
		for(int i = 0 ; i < lines.length ; i++) {
			lines[i].paintComponent(g);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// *** PLAY TIME ***
	// /////////////////////////////////////////////////////////////////////
	protected void drawPlayTime(Graphics g)
	{
		// Bottom edge of the visible part of the viewport, so the time label stays on screen while
		// scrolling.
		final int frameHeight = vp.getViewPosition().y + vp.getExtentSize().height;

		// Nothing is drawn while the play time is exactly zero.
		if(playTime==0) return;
		// line
		g.setColor(Color.DARK_GRAY);
		// For example, playTime 1.5 at 220 pixels per second puts the marker at 20 + 330 = 350.
		int x = (int)(origin.x + playTime * xDotPerSec);

		g.drawLine(x, 0, x, frameHeight);
		g.setColor(Color.BLACK);
		Font f = g.getFont();
		g.setFont(new Font(f.getName(), f.getStyle(), 10));
		FontMetrics fm = g.getFontMetrics();
		final String time = Utils.doubleToString(playTime,1);
		g.drawString(time, x - (fm.stringWidth(time) / 2 - 1), frameHeight-19);
	}

	// /////////////////////////////////////////////////////////////////////
	// *** BACKGROUND ***
	// /////////////////////////////////////////////////////////////////////
	private void drawDopeTimeLines(Graphics g)
	{
		final int frameHeight = vp.getViewPosition().y + vp.getExtentSize().height;
		g.setColor(Color.LIGHT_GRAY);
		// Fills only down to the visible bottom, which is also where the column labels are drawn.
		g.fillRect(0, 0, panelSize.width, frameHeight);
		// time line
		Font f = g.getFont();
		g.setFont(new Font(f.getName(), f.getStyle(), 10));
		FontMetrics fm = g.getFontMetrics();
		for(int i = 0 ; i < columnCount ; i++) {
			int x = origin.x + i * columnWidth;
			g.setColor(Color.GRAY);
			g.drawLine(x, 0, x, frameHeight);
			g.setColor(Color.BLACK);
			// Column labels are in seconds, for example column 3 with a 200 ms unit reads 0.6.
			final String msecStr = java.lang.Double.toString((i*columnUnit)/1000.0);
			g.drawString(msecStr, x - (fm.stringWidth(msecStr) / 2 - 1), frameHeight-3);
		}
		final String lastTime = decodeString("");
		// Drawn against the right edge of the visible area, not of the whole panel.
		g.drawString(lastTime, vp.getViewPosition().x+vp.getWidth()-fm.stringWidth(lastTime)-4, frameHeight-3);
	}

	private JPopupMenu 	createPopupMenu()
	{
		JPopupMenu pop = new JPopupMenu();
		JMenuItem item = new JMenuItem(decodeString(""));
		pop.add(item);
		item.setName(decodeString(""));
		item.addActionListener(this);
		return pop;
	}

	private Point pressedPoint = null;

	public Point getPressedPoint() { return pressedPoint; }

	/**
	 * Lines and keys run first, so the selection is current before the popup is shown and the
	 * control panel is updated.
	 */
	public void mousePressed(MouseEvent e)
	{
		pressedPoint = e.getPoint();
		for(Iterator it = dopeLines.values().iterator() ; it.hasNext() ; ) {
			((DopeLine)it.next()).mousePressed(e);
		}
		if((e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK) {
			// The delete menu appears only when at least one key is selected.
			if (0 < selectedKeys.size()) {
				createPopupMenu().show( e.getComponent(), e.getX(), e.getY() );
			}
			ctrlPanel.updateField(getSelectedKeys());
			repaint();
			return;
		}
		ctrlPanel.updateField(getSelectedKeys());
		repaint();
	}
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseMoved(MouseEvent e) {}

	public synchronized void mouseDragged(MouseEvent e)
	{
		// Alt, or Meta with Shift, zooms; Meta on its own scrolls; any other drag is passed to the
		// keys.
		if((e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK
				|| (e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK && e.isShiftDown()) {
			// zoom
			setZoom(e);
			repaint();
			return;
		} else if((e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK) {
			// scroll
			setScroll(e);
			repaint();
			return;
		}
// lines
		for(Iterator it = dopeLines.values().iterator() ; it.hasNext() ; ) {
			((DopeLine)it.next()).mouseDragged(e);
		}
		ctrlPanel.updateField(getSelectedKeys());
		// Keys measure the next drag step from this point.
		pressedPoint = e.getPoint();
		repaint();
	}

	// zoom
	private void setZoom(MouseEvent e)
	{
		// Every 30 pixels of horizontal drag changes the zoom by 1.0, and the zoom never drops
		// below 0.1.
		double dy = (e.getPoint().x - pressedPoint.x) / 30.0f; // speed
		zoomX += dy;
		if(zoomX <= 0.1) zoomX = 0.1f;
		Logger.log(decodeString("") + dy + decodeString("") + zoomX);
		adjustSize();
		pressedPoint = e.getPoint();
	}
	// scroll
	private void setScroll(MouseEvent e)
	{
		// Drags scroll the view against the mouse movement, one pixel per pixel, measured from the
		// last press point.
		double dy = (pressedPoint.x - e.getPoint().x) / 1.0f; // speed
		scrollViewport((int)dy, 0);
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object o = ae.getSource();
		if(!(o instanceof JMenuItem)) return;
		o = ae.getSource();
		JMenuItem it = (JMenuItem)o;
		// Only the delete item built by createPopupMenu, matched by its component name, deletes
		// keys.
		if(!it.getName().equals(decodeString(""))) return;
		deleteSelectedPoint();
	}
	public void deleteSelectedPoint()
	{
		// Checks every line first and deletes nothing if any line would keep fewer than two keys;
		// for example, a line with 3 keys and 2 selected would keep 1, so the dialog is shown
		// instead.
		for(Iterator it = dopeLines.values().iterator() ; it.hasNext() ; ) {
			int sz = 0;
			DopeLine line = (DopeLine)it.next();
			for(Iterator i = line.dopeKeys.iterator() ; i.hasNext() ; ) {
				if(((DopeKey)i.next()).isSelected) sz++;
			}
			if(line.dopeKeys.size() - sz < 2) {
				Utils.showMoreThan2frameDialog(); return;
			}
		}
		// removeSelf() removes the key from selectedKeys, so iteration restarts each time
		for(Iterator it = selectedKeys.iterator() ; it.hasNext() ; it = selectedKeys.iterator()) {
			((DopeKey)it.next()).removeSelf();
		}
		updateControlPoints();
		repaint();
	}

	/**
	 * XORs each character with one of five constants chosen by its index mod 5, so applying it
	 * twice returns the input.
	 */
	private static String decodeString(String s)
	{
		char[] cs = s.toCharArray();
		int i = 0;
		while (i < cs.length) {
			int key;
			switch(i % 5) {
				case 0: key = 107; break;
				case 1: key = 86; break;
				case 2: key = 92; break;
				case 3: key = 10; break;
				default: key = 29; break;
			}
			cs[i] = (char)(cs[i] ^ key);
			i++;
		}
		return new String(cs);
	}

	/**
	 * Width in pixels of every key rectangle.
	 */
	static int s_width = 6;
	/**
	 * One control point drawn as a small rectangle. Its bounds are set while painting, so hit
	 * tests in mousePressed use the position from the last paint.
	 */
	class DopeKey extends Rectangle
	{
		BezierPoint point;
		Color color = Color.GREEN;
		boolean isSelected = false;
		DopeLine dopeLine;

		DopeKey(DopeLine dl, BezierPoint b)
		{
			dopeLine = dl;
			point = b;
		}

		public void removeSelf()
		{
			BezierCurve bc = point.getBCurve();
			// Removes the point from its curve (and reports on stderr if the curve had no point at
			// that knot), then drops this key from the shared selection and from its line.
			if(bc.deletePoint(point.knot) == null)
				System.err.println(decodeString("") + point.knot + "" + point.value);
			bc.updateCurve(false);
			dopeLine.panel.selectedKeys.remove(this);
			isSelected = false;
			dopeLine.dopeKeys.remove(this);
		}
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			Color oldColor = g2.getColor();
			// Selected keys are yellow, keys with value 0 are gray, and all others are green.
			if(isSelected) g2.setColor(Color.YELLOW);
			else if(point.value == 0) g2.setColor(Color.GRAY);
			else g2.setColor(Color.GREEN);
			setRect(
				dopeLine.panel.origin.x + point.knot * dopeLine.panel.xDotPerSec,
				dopeLine.y,
				s_width,
				dopeLine.height);
			g2.fill(this);
			g2.setColor(Color.BLACK);
			g2.draw(this);
			g2.setColor(oldColor);
		}

		/**
		 * A hit on a selected key with Control held deselects it; any other hit selects the key.
		 * It is removed and added again, so it appears only once and comes last. A miss clears the
		 * selection unless Control is held.
		 */
		public void mousePressed(MouseEvent e)
		{
			List selected = dopeLine.panel.selectedKeys;
			boolean applyed = dopeLine.panel.isAddMode();
			if(applyed) {
				// clicks that add a key are left to the line
				if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) return;
			}
			applyed = contains(e.getPoint());
			if(applyed) {
				if(isSelected) {
					if(e.isControlDown()) {
						isSelected = false;
						selected.remove(this);
						return;
					}
					isSelected = true;
					selected.remove(this);
					selected.add(this);
				} else {
					isSelected = true;
					selected.remove(this);
					selected.add(this);
				}
				return;
			}
			applyed = isSelected;
			if(applyed) {
				applyed = e.isControlDown();
				if(applyed) return;
				isSelected = false;
				selected.remove(this);
			}
		}

		/**
		 * Only selected keys react, and only while the pointer stays within 60 pixels on either
		 * side of the key, from x - 60 to x + 60 for its 6 pixel width.
		 */
		public void mouseDragged(MouseEvent e)
		{
			List selected = dopeLine.panel.selectedKeys;
			boolean applyed = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;
			if(!applyed) return;

			DopeKey dk = this;
			Rectangle mr = new Rectangle(dk);
			mr.x -= s_width * 10;
			mr.width *= 20;
			applyed = isSelected;
			if(!applyed) return;
			applyed = mr.contains(e.getPoint());
			if(!applyed) return;
			// For example, a 22 pixel move at 220 pixels per second shifts the keys by 0.1 s.
			double dtime = (e.getPoint().x - dopeLine.panel.getPressedPoint().x) / dopeLine.panel.xDotPerSec; // moveTime
			// The first matching key moves the whole selection and then resets pressedPoint, so
			// later keys in the same event compute a zero delta.
			for(Iterator it = selected.iterator() ; it.hasNext() ; ) {
				((DopeKey)it.next()).moveTime(dtime);
			}
			dopeLine.panel.pressedPoint = e.getPoint();
		}

		private void moveTime(double deltaTime)
		{
			BezierCurve bc = point.getBCurve();
			// The point is removed and added back, not edited in place, so the curve places it
			// again at its new knot.
			BezierPoint bp = bc.deletePoint(point.knot);
			bp.knot += deltaTime;
			if(dopeLine.node.data.getPoint(bp.knot) != null) {
				// for diff knots
				bp.knot += 0.001;
			}
			bc.addPoint(bp);
			bc.updateCurve(false);
			point = bp;
		}

		private static String decodeString(String s)
		{
			char[] cs = s.toCharArray();
			int i = 0;
			while (i < cs.length) {
				int key;
				switch(i % 5) {
					case 0: key = 72; break;
					case 1: key = 76; break;
					case 2: key = 110; break;
					case 3: key = 45; break;
					default: key = 17; break;
				}
				cs[i] = (char)(cs[i] ^ key);
				i++;
			}
			return new String(cs);
		}
	}

	/**
	 * One bar per curve, spanning from its first to its last knot. It is static, so DopeKeys are
	 * created through the owner sheet.
	 */
	static class DopeLine extends Rectangle
	{
		TreeNodeAnimCurve node;
		List dopeKeys;
		DopeSheetPanel panel;

		private final DopeSheetPanel owner;

		DopeLine(DopeSheetPanel sheet, DopeSheetPanel panel, TreeNodeAnimCurve curve)
		{
			super();
			owner = sheet;
			dopeKeys = Collections.synchronizedList(new ArrayList());
			this.panel = panel;
			node = curve;
			init();
		}

		public void init()
		{
			dopeKeys.clear();
			BezierPoint[] pts = node.data.getCtrlPoints();
			for(int i = 0 ; i < pts.length ; i++)
				dopeKeys.add(owner.new DopeKey(this, pts[i]));
		}

		public void paintComponent(Graphics g)
		{
			boolean applyed;
			Rectangle rect = node.getBounds();
			applyed = (rect != null) && node.visible;
			if(applyed) {
				Graphics2D g2 = (Graphics2D)g;
				Color oldColor = g2.getColor();
				// The bar's y follows the node's tree row bounds offset by origin.y; its width
				// covers the knot range plus one key width.
				setRect
					( panel.origin.x + node.data.getMinKnot() * panel.xDotPerSec,
					  panel.origin.y + rect.y,
					  (node.data.getMaxKnot() - node.data.getMinKnot()) * panel.xDotPerSec + s_width,
					  rect.height );
				// Grows the panel height when a bar reaches below it, so the scroll range covers
				// every line.
				if(panel.panelSize.height < y + height + panel.origin.y) {
					panel.panelSize.height = y + height + panel.origin.y;
					panel.setSize(panel.panelSize); panel.setPreferredSize(panel.panelSize);
				}
				g2.setColor(Color.BLACK);
				g2.draw(this);
				g2.setColor(oldColor);
			} else {
				// Hidden curves, or curves without bounds, get empty rectangles so clicks never
				// hit them or their keys.
				setRect(0, 0, 0, 0);
				for(Iterator it = dopeKeys.iterator() ; it.hasNext() ; )
					((DopeKey)it.next()).setRect(0, 0, 0, 0);
				return;
			}
			// dopeKeys
			for(Iterator it = dopeKeys.iterator() ; it.hasNext() ; ) {
				((DopeKey)it.next()).paintComponent(g);
			}
		}

		public void mousePressed(MouseEvent e)
		{
			boolean applyed;
			applyed = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;
			if(applyed) {
				applyed = panel.isAddMode();
			}
			// In add mode, a left press inside this bar's vertical band adds a key at the pressed
			// time.
			if(applyed) {
				applyed =
					( y <= panel.getPressedPoint().y &&
					  panel.getPressedPoint().y <= y + height );
				if(applyed) {
					// The press x is converted to seconds; t normalizes it over the knot range so
					// the new point takes the curve's current value there. For example, x 350
					// gives 1.5 s, and with knots from 0 to 3 t is 0.5.
					double px = ((panel.getPressedPoint().x - panel.origin.x) / panel.xDotPerSec);
					double tscale = (node.data.getMaxKnot() - node.data.getMinKnot());
					double t = (px - node.data.getMinKnot()) / tscale, v =  node.data.calcValueAlpha(t);
					BezierPoint bp = new BezierPoint(px, v);
					node.data.addPoint(bp);
					dopeKeys.add(owner.new DopeKey(this, bp));
					Logger.log(decodeString("") + node.name + bp.knot + bp.value);
				}
			}
			// Keys also get the press, but a key ignores a left press while add mode is on.
			for(Iterator it = dopeKeys.iterator() ; it.hasNext() ; ) {
				((DopeKey)it.next()).mousePressed(e);
			}
		}

		public void mouseDragged(MouseEvent e)
		{
			for(Iterator it = dopeKeys.iterator() ; it.hasNext() ; ) {
				((DopeKey)it.next()).mouseDragged(e);
			}
		}

		private static String decodeString(String s)
		{
			char[] cs = s.toCharArray();
			int i = 0;
			while (i < cs.length) {
				int key;
				switch(i % 5) {
					case 0: key = 85; break;
					case 1: key = 121; break;
					case 2: key = 72; break;
					case 3: key = 98; break;
					default: key = 61; break;
				}
				cs[i] = (char)(cs[i] ^ key);
				i++;
			}
			return new String(cs);
		}
	}

	class ScrollBarAdjustmentAdapter implements AdjustmentListener {
		public ScrollBarAdjustmentAdapter() {}

		/**
		 * Copies the tree scroll bar's value into this viewport's y position.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Point pos = vp.getViewPosition();
			pos.y = e.getValue();
			vp.setViewPosition(pos);
			repaint();
			vp.repaint();
		}
	}
}
