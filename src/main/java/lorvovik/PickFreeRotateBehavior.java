/*
 * Lets the user rotate a body segment by dragging on an imaginary sphere centred on it. A mouse
 * press casts a ray and looks for a picked group that holds a child TransformGroup with no
 * rotation and a non-zero offset. It records the hit point in the shape's local frame, the shape's
 * origin in world space and the group's current rotation, then attaches a translucent disc scaled
 * to that radius. Each drag intersects the mouse ray with the sphere and writes the rotation
 * carrying the hit point onto the new point; release detaches the disc. setFrame3D must be called
 * before the first stimulus, and nothing reacts until switchOn.
 */
package lorvovik;

import display.BodySegment;
import display.Frame3D;
import display.IK;
import com.sun.j3d.utils.behaviors.picking.PickObject;
import display.PolygonBody;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

public class PickFreeRotateBehavior extends Behavior {

	/**
	 * Number of rim segments in the disc drawn around the rotation centre.
	 */
	private final int NO_VERTEX = 32;
	private final Color3f FRONT_COLOR = new Color3f(0f, 0f, 1f);
	private final Color3f BACK_COLOR = new Color3f(1f, 0f, 0f);
	/**
	 * Kept so the disc can switch between blue (front side of the sphere) and red (back side)
	 * while live.
	 */
	private ColoringAttributes clrattr;

	// objects for behavior processing
	WakeupCriterion[] mouseEvents;
	WakeupOr mouseCriterion;

	// Necessary assistance
	Transform3D ltv = new Transform3D(), invltv = new Transform3D(),
			lrot = new Transform3D(); // LTV = "Local To VWorld"
	Matrix3d m3d = new Matrix3d();
	Matrix3d idm3d = new Matrix3d();
	Vector3d zerovec = new Vector3d(0, 0, 0);
	/**
	 * World-space position of the picked shape's local origin, the centre of the drag sphere.
	 */
	Point3d gzeroPoint = new Point3d();
	Vector3d v3 = new Vector3d();
	/**
	 * Picked hit point in the shape's local frame; its distance from the origin is the sphere
	 * radius.
	 */
	Point3d pickPoint = new Point3d();
	/**
	 * Child group whose translation marks the joint; drags are ignored while it is null.
	 */
	TransformGroup currentTransform;
	Shape3D shape;
	/**
	 * Group that receives the computed rotation and carries the disc while dragging.
	 */
	TransformGroup transformGroup;
	BranchGroup branchGroup;
	Canvas3D canvas3D;
	PickRay pickRay = new PickRay();

	SceneGraphPath[] sceneGraphPath;
	SceneGraphPath sgp = null;
	TransformGroup tgCircle = new TransformGroup();
	BranchGroup bgCircle = new BranchGroup();
	/**
	 * isFirstTime lets a ray that misses the sphere flip the front/back mode only once, until the
	 * ray hits the sphere again.
	 */
	boolean isForwardMode = true, isFirstTime = true;
	/**
	 * When true, rays run along -z instead of from the eye through the pixel.
	 */
	boolean parallel;
	boolean _switchOn = false;
	PolygonBody.HashtableWrapper _groupSegmentTable;

	Frame3D f3d;

	public void switchOn() {
		_switchOn = true;
	}

	public void switchOff() {
		_switchOn = false;
	}

	public void setFrame3D(Frame3D f3d) {
		this.f3d = f3d;
	}

	// constructor
	public PickFreeRotateBehavior(Canvas3D canvas3D, BranchGroup bg,
			PolygonBody.HashtableWrapper groupSegmentTable) {
		_groupSegmentTable = groupSegmentTable;

		this.canvas3D = canvas3D;
		this.branchGroup = bg;
		// Identity matrix used to test that a transform holds no rotation.
		idm3d.m00 = 1;
		idm3d.m11 = 1;
		idm3d.m22 = 1;
		parallel = false;
		setupCircle();
	}

	private void setupCircle() {
		// Centre vertex plus NO_VERTEX + 1 points on the unit circle in the xy plane, drawn as one
		// fan of NO_VERTEX + 2 vertices.
		Point3d[] verts = new Point3d[NO_VERTEX + 2];
		verts[0] = new Point3d(0, 0, 0);
		// the last rim vertex repeats the first one to close the fan
		for (int i = 0; i <= NO_VERTEX; i++)
			verts[i + 1] = new Point3d(Math.cos(Math.PI * 2 * i / NO_VERTEX),
					Math.sin(Math.PI * 2 * i / NO_VERTEX), 0);
		int triangleFans[] = { NO_VERTEX + 2 };
		TriangleFanArray tfa = new TriangleFanArray(verts.length,
				GeometryArray.COORDINATES, triangleFans);
		tfa.setCoordinates(0, verts);
		TransparencyAttributes ta = new TransparencyAttributes(
				TransparencyAttributes.NICEST, 0.85f);
		clrattr = new ColoringAttributes(FRONT_COLOR,
				Environment.SHADING_MODE);
		// Color write must be allowed because the color changes after the disc is live.
		clrattr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		Appearance app = new Appearance();
		app.setTransparencyAttributes(ta);
		app.setColoringAttributes(clrattr);
		OrientedShape3D shape = new OrientedShape3D();
		// Keeps the disc facing the viewer about its centre whatever the segment's rotation.
		shape.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
		shape.setRotationPoint(0.0f, 0.0f, 0.0f);
		shape.setGeometry(tfa);
		shape.setAppearance(app);
		tgCircle.addChild(shape);
		bgCircle.addChild(tgCircle);
		// Read/write lets each press rescale the disc on a live graph; ALLOW_DETACH lets release
		// remove it again.
		tgCircle.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgCircle.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		bgCircle.setCapability(BranchGroup.ALLOW_DETACH);
	}

	// Behavior code
	public void processStimulus(Enumeration criteria) {
		WakeupCriterion w;
		AWTEvent[] evt = {};
		int id = 0, x = 0, y = 0;
		double length = 0;

		// nothing to do in play mode
		if (f3d.getPlayMode()) {
			wakeupOn(mouseCriterion);
			return;
		}

		while (criteria.hasMoreElements()) {
			w = (WakeupCriterion) criteria.nextElement();
			if (w instanceof WakeupOnAWTEvent) {
				evt = ((WakeupOnAWTEvent) w).getAWTEvent();
				for (int i = 0; i < evt.length; i++) {
					id = evt[i].getID();
					if (_switchOn && (id == MouseEvent.MOUSE_DRAGGED)
							&& currentTransform != null
							&& transformGroup != null) {
						// fetching location values
						x = ((MouseEvent) evt[i]).getX();
						y = ((MouseEvent) evt[i]).getY();

						// convert mouse position into render plate positions
						Point3d eyePosPlate = new Point3d();
						Point3d mousePosPlate = new Point3d();
						Transform3D rp2w = new Transform3D();

						canvas3D.getCenterEyeInImagePlate(eyePosPlate);
						canvas3D.getPixelLocationInImagePlate(x, y,
								mousePosPlate);
						canvas3D.getImagePlateToVworld(rp2w);

						rp2w.transform(eyePosPlate);
						rp2w.transform(mousePosPlate);

						Vector3d dirVec;
						if (parallel)
							dirVec = new Vector3d(0, 0, -1);
						else {
							dirVec = new Vector3d();
							dirVec.sub(mousePosPlate, eyePosPlate);
							dirVec.normalize();
						}
						pickRay.set(eyePosPlate, dirVec);
						Transform3D tt3d = new Transform3D();
						this.currentTransform.getTransform(tt3d);
						tt3d.get(m3d);
						// Dragging continues only while the joint still has no rotation and a
						// non-zero offset, the same test applied on press.
						if (m3d.epsilonEquals(idm3d, 0.01)) {
							tt3d.get(v3);
							if (!v3.epsilonEquals(zerovec, 0.001)) {
								v3.set(pickPoint);
								// closest point of the mouse ray to the rotation center
								Vector3d d2 = new Vector3d();
								Point3d p4 = new Point3d();
								Vector3d v2 = new Vector3d();
								Vector3d v3a = new Vector3d();
								eyePosPlate.get(p4);
								dirVec.get(d2);
								double length0 = v3.length();
								v3a.set(v3);
								double length1 = d2.length();
								Vector3d v33 = new Vector3d();
								gzeroPoint.get(v33);
								p4.get(v2);
								v2.negate();
								// With d a unit vector this is (c - eye)·d, the ray parameter of
								// the point closest to centre c; e.g. eye at the origin, d =
								// (0,0,-1), c = (0,0,-5) gives 5 and closest point (0,0,-5).
								double scale = v2.dot(d2) + v33.dot(d2);
								eyePosPlate.get(p4);
								d2.scale(scale);
								p4.add(d2);
								v33.set(p4);
								v33.sub(gzeroPoint);
								length1 = v33.length();

								// A ray passing farther from the centre than the radius misses the
								// sphere, so the nearest point on its silhouette is used and the
								// side mode flips.
								if (length1 > v3a.length()) {
									if (isFirstTime) {
										isForwardMode = !isForwardMode;
										if (isForwardMode == true)
											clrattr.setColor(FRONT_COLOR);
										else
											clrattr.setColor(BACK_COLOR);
										isFirstTime = false;
									}
									v33.scale(v3a.length());
								} else {
									isFirstTime = true;
									length0 = length0 * length0;
									length1 = length1 * length1;
									// move along the ray onto the sphere through the pick point
									scale = Math.sqrt(length0 - length1);
									dirVec.get(d2);
									d2.scale(scale);
									if (isForwardMode == true)
										v33.sub(d2);
									else
										v33.add(d2);
								}
								v33.normalize();
								// The target direction is brought into the shape's local frame and
								// then through the group's rotation at press time before comparing
								// with the pick point.
								invltv.transform(v33);
								lrot.transform(v33);
								scale = v3a.angle(v33);
								Vector3d axis = new Vector3d();
								axis.cross(v3a, v33);
								double TINY_AXIS = 0.01;
								// Angles under 0.01 radian are raised to 0.01.
								if (Math.abs(scale) < TINY_AXIS)
									scale = TINY_AXIS;
								AxisAngle4d aa = new AxisAngle4d(axis, scale);
								Quat4d q4 = new Quat4d();
								q4.set(aa);
								// The group gets a pure rotation with zero translation, replacing
								// whatever transform it had.
								tt3d = new Transform3D(q4, zerovec, 1);
								this.transformGroup.setTransform(tt3d);
							}
						}
					} else if (_switchOn && (id == MouseEvent.MOUSE_PRESSED)) {
						// rotate
						// fetching location values
						x = ((MouseEvent) evt[i]).getX();
						y = ((MouseEvent) evt[i]).getY();

						// convert mouse position into render plate positions
						Point3d eyePosPlate = new Point3d();
						Point3d mousePosPlate = new Point3d();
						Transform3D rp2w = new Transform3D();

						canvas3D.getCenterEyeInImagePlate(eyePosPlate);
						canvas3D.getPixelLocationInImagePlate(x, y,
								mousePosPlate);
						canvas3D.getImagePlateToVworld(rp2w);

						rp2w.transform(eyePosPlate);
						rp2w.transform(mousePosPlate);

						Vector3d dirVec;
						if (parallel)
							dirVec = new Vector3d(0, 0, -1);
						else {
							dirVec = new Vector3d();
							dirVec.sub(mousePosPlate, eyePosPlate);
							dirVec.normalize();
						}
						pickRay.set(eyePosPlate, dirVec);

						// for picking nodes
						this.sceneGraphPath = branchGroup
								.pickAllSorted(this.pickRay);

						// for finding hitted object
						PickObject co = new PickObject(canvas3D, branchGroup);
						// Sorted picks through the PickObject utility are what choose the group to
						// rotate.
						SceneGraphPath[] paths = co.pickAllSorted(x, y, 256);
						TransformGroup tg = null;
						sgp = null;
						boolean found = false;
						if (paths != null) {
							// Keeps the first path whose picked group has a TransformGroup child;
							// if none has one, tg and sgp are left from the last path.
							for (int j = 0; j < paths.length; j++) {
								sgp = paths[j];
								tg = (TransformGroup) co.pickNode(sgp, 32);

								found = false;
								if (tg != null) {
									Enumeration e1 = tg.getAllChildren();
									while (e1.hasMoreElements()) {
										if (e1.nextElement() instanceof TransformGroup) {
											found = true;
											break;
										}
									}
								}
								if (found)
									break;
							}
						}
						if (tg != null) {
							Enumeration e = tg.getAllChildren();
							while (e.hasMoreElements()) {
								Object o = e.nextElement();
								if (!(o instanceof TransformGroup))
									continue;
								Transform3D trans = new Transform3D();
								((TransformGroup) o).getTransform(trans);
								trans.get(m3d);
								// Children that rotate, or whose offset is zero, do not count as
								// joints, and the search moves on to the next child.
								if (!m3d.epsilonEquals(idm3d, 0.01)) {
									currentTransform = null;
									transformGroup = null;
									continue;
								}
								trans.get(v3);
								if (v3.epsilonEquals(zerovec, 0.001)) {
									currentTransform = null;
									transformGroup = null;
									continue;
								}
								currentTransform = (TransformGroup) o;
								shape = (Shape3D) co.pickNode(sgp, 1);
								shape.getLocalToVworld(ltv);

								double[] dista = new double[1];
								shape.intersect(sgp, pickRay, dista);
								Point3d p4 = new Point3d();
								Vector3d v2 = new Vector3d();
								pickRay.get(p4, v2);
								// Hit point = ray origin + distance × direction, using the
								// intersection distance along the pick ray.
								v2.scaleAdd(dista[0], p4);
								p4.set(v2);
								pickPoint.set(p4);

								invltv.set(ltv);
								invltv.invert();
								gzeroPoint.x = 0;
								gzeroPoint.y = 0;
								gzeroPoint.z = 0;
								// Transforming the local origin by localToVworld gives the sphere
								// centre in world space.
								ltv.transform(gzeroPoint);
								invltv.transform(pickPoint);
								// With IK.getFitHand() any qualifying group is rotated; otherwise
								// it must map to a BodySegment whose name is not one of two
								// excluded names.
								if (IK.getFitHand()) {
									transformGroup = tg;
								} else {
									BodySegment bs = (BodySegment) _groupSegmentTable
											.get().get(tg);
									if (bs == null) {
										transformGroup = null;
										continue;
									}
									String str = bs.getName();
									if (str.equals(zkmToString(""))
											|| str.equals(zkmToString(""))) {
										transformGroup = null;
										continue;
									}
									transformGroup = tg;
								}
								if (transformGroup != null)
									transformGroup.getTransform(lrot);
								transformGroup.addChild(bgCircle);
								Transform3D t = new Transform3D();
								tgCircle.getTransform(t);
								Vector3d v5 = new Vector3d(pickPoint);
								// Disc radius equals the local pick point's distance from the
								// origin, so the disc outlines the drag sphere.
								length = v5.length();
								t.setScale(length);
								tgCircle.setTransform(t);
								// Every press starts on the front side of the sphere.
								isForwardMode = true;
								clrattr.setColor(FRONT_COLOR);
								break;
							}
						} else
							System.err.println(zkmToString(""));
					} else if (_switchOn && (id == MouseEvent.MOUSE_RELEASED)) {
						// after finish dragging
						currentTransform = null;
						shape = null;
						if (transformGroup != null) {
							transformGroup.removeChild(bgCircle);
						}
					}
				}
			}
		}
		// 2D points are refreshed after every batch of events, whichever branch ran.
		f3d.update2DPoints();
		wakeupOn(mouseCriterion);

	} // end of PROCESS STIMULUS

	public void initialize() {
		// Wakes on drag, press and release only; processStimulus re-arms the same condition each
		// time.
		mouseEvents = new WakeupCriterion[3];
		mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
		mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
		mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
		mouseCriterion = new WakeupOr(mouseEvents);
		this.wakeupOn(mouseCriterion);
	} // end of INITIALIZE

	// decodes an obfuscated string constant
	private static String zkmToString(String s) {
		int k = 0;
		char[] ac = s.toCharArray();
		while (k < ac.length) {
			// Each character is XORed with one of five fixed keys chosen by its index modulo 5, so
			// applying this twice returns the input.
			int j = ac[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 9
					: 15
					: 67
					: 93
					: '\134');
			ac[k] = (char) j;
			k++;
		}

		return new String(ac);
	}

}
