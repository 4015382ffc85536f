/*
 * Lets the user view and move a body's joints in a 2D panel. paint composes a fixed offset, a
 * pending pan and a y-flipped zoom into netTrans, and the mouse adapter inverts that transform to
 * turn screen clicks into model coordinates. Pressing on a joint starts moving it, and releasing
 * writes positions back and reports the body height to the frame. Pressing elsewhere pans, with
 * the drag kept in tmpTranslation until release folds it into offset. setBody must supply a body
 * before resetPos, discard or setHeight are used.
 */
package gui2d.bodymanager;

import core.SegmentPointTop;

import gui3d.SegmentPointTop3D;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

import lorvovik.BodyManagerFrame;

public class BodyManagerControl {
	/**
	 * Pan of the current empty-space drag in screen pixels.
	 */
	private AffineTransform tmpTranslation = new AffineTransform();
    private AffineTransform offset = new AffineTransform();
    private AffineTransform displayZoom = new AffineTransform();
    private AffineTransform netTrans = new AffineTransform();
    private double valZoom = 1.0;
    /**
     * Fixed factor on top of the user zoom, so 100% shows one model unit as 2.5 pixels.
     */
    private double mulZoom = 2.5;
    /**
     * Screen position of the model origin; displayCenter replaces the start values with the
     * component centre.
     */
    private int OFFSET_X = 200;
    private int OFFSET_Y = 200;
    private SegmentJointBodyManagerTop jointTop = null;
    private SegmentPointTop spt = null;
    private SegmentPointTop3D spt3d = null;
    private Component targetComponent = null;
    private BodyManagerFrame bodymanager = null;
    private Point mousePressedPos = new Point();
	public void setBodyManager(BodyManagerFrame bodymanager) {
		this.bodymanager = bodymanager;
	}
	public void setZoom(double zoom) {
		// zoom is a percentage: 150 gives valZoom 1.5 and a scale of 3.75, with y negated so model
		// y points up on screen; netTrans picks this up at the next calcTransform.
		this.valZoom = zoom/100.0;
		displayZoom.setToIdentity();
		displayZoom.scale(this.valZoom*mulZoom,-this.valZoom*mulZoom);
		targetComponent.repaint();
	}
	private void calcTransform() {
		synchronized (netTrans) {
			// Applied to a point, the last factor acts first: zoom, then the pan in pixels, then
			// the offset, so mouse pixel deltas can be used directly as the pan.
			netTrans.setToIdentity();
			netTrans.concatenate(offset);
			netTrans.concatenate(tmpTranslation);
			netTrans.concatenate(displayZoom);
		}
	}
	public static class BodyManagerMouseInputAdapter extends MouseInputAdapter {
		private SegmentJointBodyManager target;
		private final BodyManagerControl control;

		public BodyManagerMouseInputAdapter(BodyManagerControl control) {
			this.control = control;
			this.target = null;
		}
		@Override
		public void mousePressed(MouseEvent e) {
			Point p = new Point();
			Point mousePos = new Point();
			p.setLocation(e.getX(), e.getY());
			try {
				// Uses netTrans as last computed by calcTransform, so pixels map to the model as
				// currently displayed.
				control.netTrans.createInverse().transform(p, mousePos);
				if (control.jointTop == null ) {
					return;
				}
				Vector v = control.jointTop.getContains(mousePos);
				if (v.size() > 0) {
					// Only the first joint under the cursor is moved when several overlap.
					this.target = (SegmentJointBodyManager) v.get(0);
					this.target.tmpStartMove(mousePos);
				} else {
					// Stored in screen pixels, not model units, because the pan is applied after
					// the zoom.
					control.mousePressedPos.setLocation(p);
				}
			} catch (NoninvertibleTransformException e1) {
				e1.printStackTrace();
			}
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			if (this.target != null) {
				SegmentJointBodyManagerTop top = this.target.getTop();
				this.target = null;
				// Writes dragged joint positions back to the body before the height is read.
				top.updateRelpos(true);
				if (control.bodymanager == null) {
					return;
				}
				double h = control.spt.getHeight();
				System.err.println(zkmToString("") + h);
				control.bodymanager.setHeightFieldText(h);
				return;
			} else {
				// Fold the finished pan into the permanent offset; resetting tmpTranslation below
				// keeps it from being applied twice.
				control.offset.concatenate(control.tmpTranslation);
			}
			control.tmpTranslation.setToIdentity();
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			Point p = new Point();
			Point mousePos = new Point();
			p.setLocation(e.getX(), e.getY());
			try {
				control.netTrans.createInverse().transform(p, mousePos);
				if (this.target != null) {
					target.tmpMoving(mousePos);
				} else {
					int dX = p.x - control.mousePressedPos.x;
					int dY = p.y - control.mousePressedPos.y;
					// Rebuilt from the press point on each event rather than accumulated, so it
					// always holds the total displacement of this drag.
					control.tmpTranslation.setToIdentity();
					control.tmpTranslation.translate(dX, dY);
				}
			} catch (NoninvertibleTransformException e1) {
				e1.printStackTrace();
			}
			control.targetComponent.repaint();
		}
		// decodes an encoded string literal
		private static String zkmToString(String s) {
			char[] chars = s.toCharArray();
			int length = chars.length;
			int index = 0;
			// Each character is XORed with one of five keys chosen by its position modulo 5, so
			// applying the same keys again restores the input.
			while (index < length) {
				int key;
				switch (index % 5) {
					case 0:
						key = 46;
						break;
					case 1:
						key = 74;
						break;
					case 2:
						key = 26;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 113;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}
	/**
	 * One shared adapter; register it as both mouse and mouse-motion listener so press, drag and
	 * release all arrive.
	 */
	BodyManagerMouseInputAdapter adapter = new BodyManagerMouseInputAdapter(this);
	public MouseInputAdapter getMouseAdapter() {
		return adapter;
	}
	public BodyManagerControl(Component targetComponent) {
		this.targetComponent = targetComponent;
		this.init();
	}
	private void init() {
		valZoom = 1.0;
		displayZoom.setToIdentity();
		offset.setToIdentity();
		// Back to 100% zoom and an offset at the current OFFSET values.
		displayZoom.scale(this.valZoom*mulZoom,-this.valZoom*mulZoom);
		offset.translate(OFFSET_X, OFFSET_Y);
		this.jointTop = null;
		this.spt = null;
		this.calcTransform();
	}
	public void setBody(SegmentPointTop spt, SegmentPointTop3D spt3d) {
		// The previous joint view is destroyed before a new one is built for the given body.
		if (this.jointTop != null) {
			this.jointTop.destroy();
			this.jointTop = null;
			this.spt = null;
		}
		this.spt = spt;
		this.spt3d = spt3d;
		jointTop = new SegmentJointBodyManagerTop(spt, spt3d);
		targetComponent.repaint();
	}
	public void paint(Graphics2D g2) {
		AffineTransform orgTrans;
		orgTrans = g2.getTransform();
		this.calcTransform();
		g2.transform(netTrans);
		if (jointTop != null) jointTop.paint(g2);
		g2.setTransform(orgTrans);
	}
	public void resetPos() {
		// jointTop must be non-null here, so a body has to be set first.
		jointTop.resetPos();
		offset.setToIdentity();
		tmpTranslation.setToIdentity();
		offset.translate(OFFSET_X, OFFSET_Y);
		targetComponent.repaint();
		if (bodymanager == null) {
			return;
		}
		double h = this.spt.getHeight();
		System.err.println(zkmToString("") + h);
		bodymanager.setHeightFieldText(h);
	}
	public void release() {
		this.init();
	}
	public void discard() {
		System.out.println(zkmToString(""));
		// Joints are reset before release clears the loaded body and view state.
		jointTop.resetPos();
		this.release();
	}
	public void setHeight(double val) {
		this.spt.setHeight(val);
		// Rebuilding through setBody makes the joint view reflect the new height before positions
		// are reset.
		setBody(spt, spt3d);
		this.resetPos();
	}
	public void displayCenter() {
		if (this.targetComponent == null) return;
		Dimension dim = this.targetComponent.getSize();
		// A zero width or height would put the origin at the top-left corner, so the offset is
		// left as it was.
		if (dim.height == 0) return;
		if (dim.width == 0) {
			return;
		}
		OFFSET_X = dim.width/2;
		OFFSET_Y = dim.height/2;
		offset.setToIdentity();
		offset.translate(OFFSET_X, OFFSET_Y);
		this.calcTransform();
		System.err.println(OFFSET_X +" " +OFFSET_Y);

	}
	// decodes an encoded string literal
	private static String zkmToString(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		// Same position-cycling five-key XOR as the adapter's helper, with its own keys.
		while (index < length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 8;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}
