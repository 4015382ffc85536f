/*
 * Shows a Java 3D scene in a Swing panel with mouse-driven camera behaviors, three switchable
 * reference grids and a small view-following axis indicator, and extracts 2D silhouette outlines
 * from that scene. The camera is the viewing platform's one TransformGroup: the mouse behaviors,
 * the preset camera methods, centerCamera and getSilouette all write to it, and updateAxis
 * re-orients the indicator from it. getSilouette stops the on-screen renderer and renders an
 * offscreen canvas that shares the same viewing platform. It recentres the camera on the figure,
 * traces outlines with getOutline, which builds polylines through addLine, and then restores the
 * camera, switches and renderer. writeDXF writes such outlines to a file with hexadecimal handles
 * produced by toHex.
 */
package lorraNor;

import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;

import core.SegmentPoint;

import display.GMouseRotate;
import display.GMouseTranslate;
import display.GMouseZoom;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.Environment;

import util.Utils;

public class View3DPanel extends JPanel implements ComponentListener {
	/**
	 * Owning frame; getSilouette and centerCamera read its topPoints, and getSilouette also reads
	 * its current time.
	 */
	BuildingResearchFrame frame;

	/**
	 * Root of the scene content: background, lights, mouse behaviors and the three grid branches
	 * all hang here, and it sits under orderedGroup in rootBranchGroup.
	 */
	private BranchGroup sceneBranchGroup;
	private Canvas3D canvas;
	private SimpleUniverse universe;
	/**
	 * Working copy of the camera transform; several methods replace it with a fresh Transform3D
	 * and push it to viewTransformGroup.
	 */
	private Transform3D viewTransform;
	/**
	 * The viewing platform's own TransformGroup, fetched in updateViewTransformGroup; it must be
	 * set before the constructor hands it to the mouse behaviors.
	 */
	private TransformGroup viewTransformGroup;
	
	/**
	 * Attached under the camera transform group, so anything added here moves with the camera.
	 */
	private BranchGroup viewChild = new BranchGroup();
	private OrderedGroup orderedGroup = new OrderedGroup();
	// a TransformGroup that used for rotate behavior.
	private TransformGroup centerOfCameraRotate;
	private BranchGroup rootBranchGroup = new BranchGroup();
	
	/**
	 * Mouse behaviors that drive viewTransformGroup; rotate and translate are also given
	 * centerOfCameraRotate.
	 */
	private GMouseRotate rotBehavior;
	private GMouseTranslate transBehavior;
	private GMouseZoom zoomBehavior;
	
	/**
	 * Each switch holds one grid branch built by Axis; child 0 shows it and CHILD_NONE hides it.
	 * Axis fills whichever switch the field holds at that moment, so changeScale replaces the
	 * switch before building a new Axis.
	 */
	Switch XYSwitch = new Switch();
	Switch XZSwitch = new Switch();
	Switch YZSwitch = new Switch();
	/**
	 * Holds one Group with the ambient and two directional lights; getSilouette hides it while
	 * capturing and then shows child 0 again.
	 */
	Switch lightSwitch = new Switch();
	Axis XYAxis;
	Axis XZAxis;
	Axis YZAxis;

	/**
	 * Sphere of radius 100000 around the origin, created in createSceneGraph and reused as the
	 * scheduling bounds of the mouse behaviors, so createSceneGraph must run before they are set
	 * up.
	 */
	private BoundingSphere bounds;

	// View Branch Graph----------------------------------
	private BranchGroup behaviorBranch;

	// Scene Branch Graph--------------------------------------
	private Transform3D sceneTransform;
	private TransformGroup sceneTransformGroup;
	private Background bgNode;
	private Transform3D lightTransform1;
	private Transform3D lightTransform2;
	private TransformGroup light1TransformGroup;
	private TransformGroup light2TransformGroup;

	/**
	 * Switch over the three indicator arms axisx, axisy and axisz; it starts at CHILD_NONE and
	 * switchAxis shows all of them together.
	 */
	private Switch axisSwitch = new Switch();
	private TransformGroup axisx = new TransformGroup();
	private TransformGroup axisy = new TransformGroup();
	private TransformGroup axisz = new TransformGroup();
	/**
	 * Positions the indicator in view-platform space; updateAxis moves it vertically according to
	 * the canvas aspect ratio.
	 */
	private TransformGroup axisTrans = new TransformGroup();

	/**
	 * Spacing between grid lines in scene units, passed to every Axis.
	 */
	private float gridScale = 1;

	// Others
	boolean getting = false;
	/**
	 * Snapshot of the live view taken at the start of getSilouette; paint draws it while getting
	 * is true and the live canvas is removed.
	 */
	BufferedImage bi = null;
	/**
	 * Created on the first getSilouette call, then resized and given a new buffer on later calls.
	 */
	private Canvas3D offscreenCanvas = null;

	/**
	 * Constructor
	 * 
	 * @param bf
	 *            the frame that owns this panel
	 */
	public View3DPanel(BuildingResearchFrame bf) {
		super();
		this.frame = bf;
		this.setLayout(new java.awt.BorderLayout());
		// The universe built on this canvas owns the view and viewing platform that every other
		// method uses.
		canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		this.add(canvas, BorderLayout.CENTER);
		universe = new SimpleUniverse(canvas);
		universe.getViewingPlatform().setNominalViewingTransform();
		// Near and far clip distances of 0.5 and 10000 give a ratio of 20000, and the far distance
		// reaches well past the camera distance of 100 used in getSilouette.
		universe.getViewer().getView().setFrontClipPolicy(2);
		universe.getViewer().getView().setFrontClipDistance(0.5);
		universe.getViewer().getView().setBackClipPolicy(2);
		universe.getViewer().getView().setBackClipDistance(10000);
		universe.getViewer().getView().setScreenScalePolicy(1);
		universe.getViewer().getView().setScreenScale(0.1);
		viewTransform = new Transform3D();
		viewTransform.setTranslation(new Vector3d(0, 0.3, 5));
		// createSceneGraph also sets bounds, which the behaviors below need.
		sceneBranchGroup = createSceneGraph();
		// Capabilities have to be set here, before addBranchGraph makes rootBranchGroup live,
		// because Java 3D rejects capability changes on live nodes.
		sceneBranchGroup.setCapability(17);
		sceneBranchGroup.setCapability(14);
		sceneBranchGroup.setCapability(12);
		sceneBranchGroup.setCapability(13);
		orderedGroup.setCapability(14);
		orderedGroup.setCapability(12);
		orderedGroup.setCapability(18);
		// Fetches viewTransformGroup from the platform and applies (0, 0.3, 5); the behaviors
		// configured next need this field to be non-null.
		updateViewTransformGroup(viewTransform);
		centerOfCameraRotate = new TransformGroup();
		centerOfCameraRotate.setCapability(17);
		centerOfCameraRotate.setCapability(18);
		
		float centerNodeRadius = (float) 0.05;
		Appearance app = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(1.0f, 0.0f, 0.0f));
		app.setColoringAttributes(ca);
		
		// Each behavior is added to sceneBranchGroup before it goes live and bounded by the shared
		// sphere, so it stays scheduled wherever the camera moves.
		rotBehavior = new GMouseRotate();
		rotBehavior.setTransformGroup(viewTransformGroup);
		sceneBranchGroup.addChild(rotBehavior);
		rotBehavior.setSchedulingBounds(bounds);
		rotBehavior.switchOn();
		rotBehavior.setView3DPanel(this);
		rotBehavior.setTrans(centerOfCameraRotate);

		transBehavior = new GMouseTranslate(2);
		transBehavior.setTransformGroup(viewTransformGroup);
		transBehavior.setCanvas3D(canvas);
		sceneBranchGroup.addChild(transBehavior);
		transBehavior.setSchedulingBounds(bounds);
		transBehavior.switchOn();
		transBehavior.setTrans(centerOfCameraRotate);

		zoomBehavior = new GMouseZoom(2);
		zoomBehavior.setTransformGroup(viewTransformGroup);
		sceneBranchGroup.addChild(zoomBehavior);
		zoomBehavior.setSchedulingBounds(bounds);
		zoomBehavior.switchOn();
		
		viewChild.setCapability(11);
		viewTransformGroup.addChild(viewChild);
		rootBranchGroup.setCapability(14);

		// Root Branch Graph----------------- 
		orderedGroup.addChild(sceneBranchGroup);
		rootBranchGroup.addChild(orderedGroup);
		
		// From here on rootBranchGroup is live, and later structural changes rely on the
		// capabilities set above.
		universe.addBranchGraph(rootBranchGroup);
		universe.getViewer().getView().setProjectionPolicy(1);
		// Reads back the platform transform just written and applies it again, which also runs
		// updateAxis once more through update2DPoints.
		universe.getViewingPlatform().getViewPlatformTransform().getTransform(
				viewTransform);
		updateViewTransformGroup(viewTransform);
		rotBehavior.switchOn();
		transBehavior.switchOn();
		zoomBehavior.switchOn();
		
		// Axis
		XZAxis = new Axis(0, gridScale);
		XYAxis = new Axis(1, gridScale);
		YZAxis = new Axis(2, gridScale);
		XZSwitch.setCapability(17);
		XZSwitch.setCapability(18);
		XYSwitch.setCapability(17);
		XYSwitch.setCapability(18);
		YZSwitch.setCapability(17);
		YZSwitch.setCapability(18);
		BranchGroup gridBranchGroupXZ = XZAxis.getBranchGroup();
		BranchGroup gridBranchGroupXY = XYAxis.getBranchGroup();
		BranchGroup gridBranchGroupYZ = YZAxis.getBranchGroup();

		// Adding children to the already live sceneBranchGroup depends on the capabilities set on
		// it above.
		sceneBranchGroup.addChild(gridBranchGroupXZ);
		sceneBranchGroup.addChild(gridBranchGroupYZ);
		sceneBranchGroup.addChild(gridBranchGroupXY);
		// addAxis attaches the indicator as platform geometry, so it moves with the camera and is
		// not part of sceneBranchGroup.
		addAxis();
		// Resizes run updateAxis again through componentResized.
		addComponentListener(this);
		
	    boolean a = SegmentPoint.a;
	    if (BuildingResearchFrame.a != 0)
	      SegmentPoint.a = (!a);
	    
	}

	public BranchGroup getSceneBranchGroup() {
		return sceneBranchGroup;
	}
	
	/**
	 * Creates the scene graph with the background and the lights.
	 */
	public BranchGroup createSceneGraph() {
		Color3f objectColor = new Color3f(0.1f, 0.7f, 0.9f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		Color3f ambientColour = new Color3f(0.2f, 0.2f, 0.2f);
		BranchGroup objRoot = new BranchGroup();

        // The same sphere bounds the background, every light and the mouse behaviors.
        bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0); 

        bgNode = new Background();
        bgNode.setCapability(15);
        bgNode.setApplicationBounds(bounds);
    	// The grey background keeps a nonzero first band, so the silhouette tests in getOutline
    	// and getSilhouetteCG, which look for a first band of 0, never count background pixels.
    	bgNode.setColor(new Color3f(0.3f,0.3f,0.3f));
        objRoot.addChild(bgNode);


        // Transform lights
		lightTransform1 = new Transform3D();
		lightTransform2 = new Transform3D();
		Vector3d light1Pos = new Vector3d(0,0,2);
		Vector3d light2Pos = new Vector3d(1,0,-2);
		lightTransform1.set(light1Pos);
		lightTransform2.set(light2Pos);
		light1TransformGroup = new TransformGroup(lightTransform1);
		light2TransformGroup = new TransformGroup(lightTransform2);
        objRoot.addChild(light1TransformGroup);
        objRoot.addChild(light2TransformGroup);

		// Set up the ambient light
		AmbientLight ambientLightNode = new AmbientLight(ambientColour);
		// Set up the directional lights
		Vector3f light1Direction = new Vector3f(light1Pos);
		Vector3f light2Direction = new Vector3f(light2Pos);
		// Negating a position gives a direction from it toward the origin, e.g. (0,0,2) becomes
		// (0,0,-2).
		light1Direction.negate();
		light2Direction.negate();
		DirectionalLight light1 = new DirectionalLight(white, light1Direction);
		DirectionalLight light2 = new DirectionalLight(white, light2Direction);
		ambientLightNode.setInfluencingBounds(bounds);
		light1.setInfluencingBounds(bounds);
		light2.setInfluencingBounds(bounds);
		
		Group lightGroup = new Group();
		lightGroup.addChild(ambientLightNode);
		lightGroup.addChild(light1);
		lightGroup.addChild(light2);
		// Wrapping the lights in a switch lets getSilouette turn all three off at once and back on
		// by selecting child 0.
		lightSwitch.addChild(lightGroup);
		lightSwitch.setWhichChild(0);
		
		lightSwitch.setCapability(17);
		lightSwitch.setCapability(18);
		objRoot.addChild(lightSwitch);
		
		return objRoot;
	}

	/**
	 * Fetches the platform's TransformGroup again on every call instead of relying on the field,
	 * writes t to it and refreshes the axis indicator so it follows the new camera.
	 */
	private void updateViewTransformGroup(Transform3D t) {
		viewTransformGroup = universe.getViewingPlatform()
				.getViewPlatformTransform();
		viewTransformGroup.setTransform(t);
		update2DPoints();
	}

	/**
	 * Only refreshes the axis indicator.
	 */
	public void update2DPoints() {
		updateAxis();
	}

	/**
	 * Turns the small axis indicator so that it follows the current view and
	 * keeps it in the lower left corner of the canvas.
	 */
	private void updateAxis() {
		// Unit X, Y and Z axes; the copies ending in 2 are carried into the indicator's local
		// frame below.
		Vector3d V_Y = new Vector3d(1, 0, 0);
		Vector3d V_Y2 = new Vector3d(1, 0, 0);
		Vector3d V_S = new Vector3d(0, 1, 0);
		Vector3d V_S2 = new Vector3d(0, 1, 0);
		Vector3d V_W = new Vector3d(0, 0, 1);
		Vector3d V_W2 = new Vector3d(0, 0, 1);
		Vector3d B_Y = new Vector3d();
		Vector3d B_S = new Vector3d();
		Vector3d B_W = new Vector3d();

		Transform3D t = new Transform3D();
		Transform3D v = new Transform3D();
		// The indicator sits under the view platform, so its local-to-world transform follows the
		// camera; if Java 3D refuses the query with RestrictedAccessException, the indicator is
		// left as it is.
		try {
			axisSwitch.getLocalToVworld(v);
		} catch (RestrictedAccessException exc) {
			return;
		}
		// The inverse maps world directions into the indicator's local frame, so each transformed
		// axis is the direction its arm has to point.
		v.invert();
		v.transform(V_Y2);
		v.transform(V_S2);
		v.transform(V_W2);
		V_Y2.normalize();
		V_S2.normalize();
		V_W2.normalize();
		// The cross product of an axis and its target gives the rotation axis and angle() gives
		// the rotation angle, so each arm turns by the shortest rotation onto its target. When
		// both point the same way the cross product is zero and stays unnormalized, and an angle
		// of 0 still yields the identity.
		B_Y.cross(V_Y, V_Y2);
		B_S.cross(V_S, V_S2);
		B_W.cross(V_W, V_W2);

		double angY;
		double angS;
		double angW;
		if (B_Y.length() != 0)
			B_Y.normalize();
		if (B_S.length() != 0)
			B_S.normalize();
		if (B_W.length() != 0)
			B_W.normalize();
		angY = V_Y.angle(V_Y2);
		angS = V_S.angle(V_S2);
		angW = V_W.angle(V_W2);
		AxisAngle4d a_y = new AxisAngle4d(B_Y, angY);
		AxisAngle4d a_s = new AxisAngle4d(B_S, angS);
		AxisAngle4d a_w = new AxisAngle4d(B_W, angW);
		t.set(a_y);
		axisx.setTransform(t);
		t.set(a_s);
		axisy.setTransform(t);
		t.set(a_w);
		axisz.setTransform(t);

		// Vertical placement follows the aspect ratio par = width/height, which is 1 when the
		// height is 0: y = 0.2846·ln(par) − 0.3312. So par 1 gives −0.3312 and par 4/3 gives about
		// −0.249, while x and z stay at −0.35 and −1.
		Transform3D rt = new Transform3D();
		double par = canvas.getHeight() > 0 ? ((double) canvas.getWidth()) / ((double) canvas.getHeight()) : 1;
		rt.setTranslation(new Vector3d(-0.35, 0.2846 * Math.log(par)
				/ Math.log(Math.E) - 0.3312, -1));
		axisTrans.setTransform(rt);
	}

	private void addAxis() {

		Color3f x_clr = new Color3f(1, 0, 0);
		Color3f y_clr = new Color3f(0, 1, 0);
		Color3f z_clr = new Color3f(0, 0, 1);

		// Each arm is a thin quad, 0.045 long and 0.003 thick, lying along +X from the origin; the
		// Y and Z arms use the same shape and are rotated into place below.
		double axisLength = 0.045;
		double axisThickness = 0.003;
		Point3d nC[] = new Point3d[4];
		Point3d nC2[] = new Point3d[4];
		Point3d nC3[] = new Point3d[4];

		nC[0] = new Point3d(0, axisThickness / 2, 0);
		nC[1] = new Point3d(0, -axisThickness / 2, 0);
		nC[2] = new Point3d(axisLength, -axisThickness / 2, 0);
		nC[3] = new Point3d(axisLength, axisThickness / 2, 0);

		nC2[0] = new Point3d(0, axisThickness / 2, 0);
		nC2[1] = new Point3d(0, -axisThickness / 2, 0);
		nC2[2] = new Point3d(axisLength, -axisThickness / 2, 0);
		nC2[3] = new Point3d(axisLength, axisThickness / 2, 0);

		nC3[0] = new Point3d(0, axisThickness / 2, 0);
		nC3[1] = new Point3d(0, -axisThickness / 2, 0);
		nC3[2] = new Point3d(axisLength, -axisThickness / 2, 0);
		nC3[3] = new Point3d(axisLength, axisThickness / 2, 0);

		GeometryArray xa = new QuadArray(nC.length,
				GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		GeometryArray ya = new QuadArray(nC2.length,
				GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		GeometryArray za = new QuadArray(nC3.length,
				GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		xa.setCoordinates(0, nC);
		ya.setCoordinates(0, nC2);
		za.setCoordinates(0, nC3);
		xa.setColor(0, x_clr);
		xa.setColor(1, x_clr);
		xa.setColor(2, x_clr);
		xa.setColor(3, x_clr);
		
		ya.setColor(0, y_clr);
		ya.setColor(1, y_clr);
		ya.setColor(2, y_clr);
		ya.setColor(3, y_clr);
		
		za.setColor(0, z_clr);
		za.setColor(1, z_clr);
		za.setColor(2, z_clr);
		za.setColor(3, z_clr);

		// OrientedShape3D about axis (1,0,0) spins each flat quad around its own length so it
		// keeps facing the viewer.
		OrientedShape3D xs3d = new OrientedShape3D();
		OrientedShape3D ys3d = new OrientedShape3D();
		OrientedShape3D zs3d = new OrientedShape3D();
		xs3d.setGeometry(xa);
		ys3d.setGeometry(ya);
		zs3d.setGeometry(za);
		xs3d.setAlignmentAxis(1, 0, 0);
		ys3d.setAlignmentAxis(1, 0, 0);
		zs3d.setAlignmentAxis(1, 0, 0);

		TransformGroup ty = new TransformGroup();
		TransformGroup tz = new TransformGroup();
		Transform3D t1 = new Transform3D();
		Transform3D t2 = new Transform3D();
		// rotZ(π/2) turns the +X quad onto +Y, and rotY(−π/2) turns it onto +Z.
		t1.rotZ(Math.PI / 2);
		t2.rotY(-Math.PI / 2);
		ty.setTransform(t1);
		tz.setTransform(t2);
		ty.addChild(ys3d);
		tz.addChild(zs3d);

		// Axis labels
		double arrowSize = 0.012;
		// Labels sit at 1.3 times the arm length, 0.0585 from the origin, and are scaled by 0.012.
		float s = 1.3f;
		Vector3d aVx = new Vector3d((float) axisLength * s, 0, 0);
		Vector3d aVy = new Vector3d(0, (float) axisLength * s, 0);
		Vector3d aVz = new Vector3d(0, 0, (float) axisLength * s);

		String strX = "";
		String strY = "";
		String strZ = "";

		Font3D f3dX = new Font3D(new Font(zkmToString(""), Font.PLAIN, 2),
				new FontExtrusion());
		Text3D t3dX = new Text3D(f3dX, strX, new Point3f());
		Text3D t3dY = new Text3D(f3dX, strY, new Point3f());
		Text3D t3dZ = new Text3D(f3dX, strZ, new Point3f());

		OrientedShape3D oXt3d = new OrientedShape3D();
		OrientedShape3D oYt3d = new OrientedShape3D();
		OrientedShape3D oZt3d = new OrientedShape3D();
		// ROTATE_ABOUT_POINT keeps the label text facing the viewer from any direction.
		oXt3d.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
		oYt3d.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
		oZt3d.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);

		Appearance xApp = new Appearance();
		Appearance yApp = new Appearance();
		Appearance zApp = new Appearance();
		ColoringAttributes xCA = new ColoringAttributes(x_clr,
				Environment.SHADING_MODE);
		ColoringAttributes yCA = new ColoringAttributes(y_clr,
				Environment.SHADING_MODE);
		ColoringAttributes zCA = new ColoringAttributes(z_clr,
				Environment.SHADING_MODE);
		xApp.setColoringAttributes(xCA);
		yApp.setColoringAttributes(yCA);
		zApp.setColoringAttributes(zCA);
		oXt3d.setGeometry(t3dX);
		oXt3d.setAppearance(xApp);
		oYt3d.setGeometry(t3dY);
		oYt3d.setAppearance(yApp);
		oZt3d.setGeometry(t3dZ);
		oZt3d.setAppearance(zApp);

		TransformGroup aoeu1 = new TransformGroup();
		TransformGroup aoeu2 = new TransformGroup();
		TransformGroup aoeu3 = new TransformGroup();
		// aoeu5 is a translation combined with a scale, and setTranslation replaces only the
		// translation part, so one transform serves all three labels; setTransform copies it into
		// each group.
		Transform3D aoeu4 = new Transform3D();
		Transform3D aoeu5 = new Transform3D();
		aoeu4.setScale(arrowSize);
		aoeu5.setTranslation(aVx);
		aoeu5.mul(aoeu4);
		aoeu1.setTransform(aoeu5);
		aoeu5.setTranslation(aVy);
		aoeu2.setTransform(aoeu5);
		aoeu5.setTranslation(aVz);
		aoeu3.setTransform(aoeu5);
		aoeu1.addChild(oXt3d);
		aoeu2.addChild(oYt3d);
		aoeu3.addChild(oZt3d);
		axisx.addChild(aoeu1);
		axisy.addChild(aoeu2);
		axisz.addChild(aoeu3);

		// Makes the arm quads usable with PickTool.
		xs3d.setCapability(1);
		PickTool.setCapabilities(xs3d, 4100);
		ys3d.setCapability(1);
		PickTool.setCapabilities(ys3d, 4100);
		zs3d.setCapability(1);
		PickTool.setCapabilities(zs3d, 4100);

		// These capabilities are set while the indicator is not yet live; it goes live through
		// setPlatformGeometry at the end.
		axisSwitch.setCapability(11);
		axisSwitch.setCapability(18);
		axisSwitch.setCapability(17);
		axisx.setCapability(18);
		axisy.setCapability(18);
		axisz.setCapability(18);
		axisx.addChild(xs3d);
		axisy.addChild(ty);
		axisz.addChild(tz);
		
		// Platform geometry hangs under the view platform, so the indicator stays in front of the
		// camera at z = −1.
		PlatformGeometry pg = new PlatformGeometry();
		Transform3D axsT = new Transform3D();
		axisTrans.setCapability(18);
		axisTrans.setCapability(17);
		axsT.setTranslation(new Vector3d(-0.3, -0.2, -1));
		axisTrans.setTransform(axsT);
		axisTrans.addChild(axisSwitch);
		axisSwitch.addChild(axisx);
		axisSwitch.addChild(axisy);
		axisSwitch.addChild(axisz);
		pg.addChild(axisTrans);
		// Hidden until switchAxis(true).
		axisSwitch.setWhichChild(Switch.CHILD_NONE);
		
		universe.getViewingPlatform().setPlatformGeometry(pg);
	}

	/**
	 * Linear search by equals over the children of bg; returns the matching index, or −1 when
	 * child is not among them.
	 */
	int getChildIndex(BranchGroup bg, BranchGroup child) {
		for (int j = 0; j < bg.numChildren(); j = j + 1) {
			if (bg.getChild(j).equals(child))
				return j;
		}
		return -1;
	}

	/**
	 * Builds an offscreen Canvas3D of size d whose physical screen size is proportional to its
	 * pixel count, with the same factor getSilouette uses. A new Viewer attaches it to this
	 * universe's viewing platform, so it renders from the shared camera.
	 */
	public Canvas3D getOutputCanvas(Dimension d) {
		GraphicsConfiguration config = SimpleUniverse
				.getPreferredConfiguration();
		Canvas3D canvas3D = new Canvas3D(config, true);
		canvas3D.setSize(d);

		Screen3D screen = canvas3D.getScreen3D();
		screen.setSize(d);
		screen.setPhysicalScreenHeight(0.00028222222222222223 * d.height);
		screen.setPhysicalScreenWidth(0.00028222222222222223 * d.width);

		// The offscreen buffer has to match d, and renderOffScreenBuffer fills its image.
		canvas3D.setOffScreenBuffer(new ImageComponent2D(
				1, new BufferedImage(d.width,
						d.height, BufferedImage.TYPE_INT_RGB)));

		Viewer vwr = new Viewer(canvas3D);
		vwr.setViewingPlatform(universe.getViewingPlatform());

		return canvas3D;
	}

	/**
	 * Same as getOutputCanvas except that the physical screen size is copied from the on-screen
	 * canvas, so a render into it matches what the user currently sees; getSilouette uses it for
	 * the snapshot.
	 */
	public Canvas3D getCopyCanvas(Dimension d) {
		GraphicsConfiguration config = SimpleUniverse
				.getPreferredConfiguration();
		Canvas3D canvas3D = new Canvas3D(config, true);
		canvas3D.setSize(d);

		Screen3D screen = canvas3D.getScreen3D();
		screen.setSize(d);
		screen.setPhysicalScreenHeight(canvas.getPhysicalHeight());
		screen.setPhysicalScreenWidth(canvas.getPhysicalWidth());

		canvas3D.setOffScreenBuffer(new ImageComponent2D(
				1, new BufferedImage(d.width,
						d.height, BufferedImage.TYPE_INT_RGB)));

		Viewer vwr = new Viewer(canvas3D);
		vwr.setViewingPlatform(universe.getViewingPlatform());

		return canvas3D;
	}

	/**
	 * While getSilouette runs, the live canvas is removed and the panel shows the snapshot bi in
	 * its place; the rest of the time this is ordinary panel painting.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (!this.getting) {
			return;
		}
		if (this.bi != null)
			g.drawImage(this.bi, 0, 0, this.bi
					.getWidth(), this.bi.getHeight(), this);
	}

	/**
	 * @param output
	 *            =true: one outline list per switch of the first top point
	 * @param direction
	 *            bit mask of the views to take: 0x1 front, 0x10 side, 0x100
	 *            top
	 * 
	 * @return three lists (front, side, top) of outlines, moved to the origin
	 *         and scaled
	 */
	@SuppressWarnings("unchecked")
	public ArrayList[] getSilouette(boolean output, boolean realTime,
			int direction, double vd) {
		// Target image width: 600 pixels normally, 400 when realTime.
		int S = 600;
		if (realTime) {
			S = 400;
		}
		// Screen scale for the offscreen view: 0.035 when realTime, 0.055 otherwise.
		double ScreenScale = 0.035D;
		if (!realTime) {
			ScreenScale = 0.055D;
		}

		long startTime = System.currentTimeMillis();
		this.getting = true;

		// Stops the on-screen renderer and polls every 10 ms until it reports stopped, before any
		// offscreen rendering starts.
		canvas.stopRenderer();
		while (canvas.isRendererRunning()) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}

		// First the offscreen canvas copies the current view at on-screen size, and the image is
		// kept in bi so the panel still shows a picture while the canvas is removed.
		Dimension dim = canvas.getSize();
		if (this.offscreenCanvas == null) {
			this.offscreenCanvas = getCopyCanvas(dim);
		} else {
			this.offscreenCanvas.setSize(dim);
			this.offscreenCanvas.setOffScreenBuffer(new ImageComponent2D(
					1, new BufferedImage(dim.width,
							dim.height, BufferedImage.TYPE_INT_RGB)));
		}
		this.offscreenCanvas.getView().setProjectionPolicy(
				this.canvas.getView().getProjectionPolicy());
		this.offscreenCanvas.renderOffScreenBuffer();
		this.offscreenCanvas.waitForOffScreenRendering();
		this.bi = this.offscreenCanvas.getOffScreenBuffer()
				.getImage();
		// Removing the canvas and painting at once makes paint draw bi now rather than on a later
		// repaint.
		remove(this.canvas);
		paintImmediately(0, 0, getWidth(), getHeight());

		// Hides the lights, the three grids and the axis indicator during capture, recording the
		// grid and indicator states for restoring at the end; the lights are simply set back to
		// child 0 afterwards.
		this.lightSwitch.setWhichChild(Switch.CHILD_NONE);
		int xz_check = this.XZSwitch.getWhichChild();
		int xy_check = this.XYSwitch.getWhichChild();
		int yz_check = this.YZSwitch.getWhichChild();
		int axis_check = this.axisSwitch.getWhichChild();
		this.XZSwitch.setWhichChild(Switch.CHILD_NONE);
		this.YZSwitch.setWhichChild(Switch.CHILD_NONE);
		this.XYSwitch.setWhichChild(Switch.CHILD_NONE);
		this.axisSwitch.setWhichChild(Switch.CHILD_NONE);
		
		SegmentPointTop3D[] topPoints = this.frame.topPoints;
		// Every top point is made non-transparent for the capture and set transparent again at the
		// end.
		for (int i = 0; i < topPoints.length; i = i + 1) {
			topPoints[i].setTransparent(false);
		}

		this.offscreenCanvas.getView().getProjectionPolicy();
		this.viewTransformGroup = this.universe.getViewingPlatform()
				.getViewPlatformTransform();
		// viewT keeps the user's camera so it can be restored after all the views are captured.
		Transform3D viewT = new Transform3D();
		this.viewTransformGroup.getTransform(viewT);

		this.viewTransform = new Transform3D();

		// Scales the canvas size so the width becomes S with the aspect kept, e.g. 800×600 with S
		// 600 gives temp 0.75 and 600×450.
		double temp = (double) S / dim.width;
		dim.setSize(dim.width * temp, dim.height * temp);
		
		// Makes the image tall enough for vd: at least 1.3·1.2·vd + 50 pixels when realTime,
		// otherwise 1.3·2·vd + 50, with the width scaled by the same factor. For vd 200 outside
		// realTime the minimum is 570, so 600×450 becomes 760×570.
		if (realTime) {
			if (dim.height < vd * 1.3D * 1.2D + 50) {
				temp = (vd * 1.3D * 1.2D + 50) / dim.height;
				dim.height = ((int) (vd * 1.3D * 1.2D + 50));
				dim.width = ((int) (dim.width * temp));
			}
		} else if (dim.height < vd * 1.3D * 2.0D + 50) {
			temp = (vd * 1.3D * 2.0D + 50) / dim.height;
			dim.height = ((int) (vd * 1.3D * 2.0D + 50));
			dim.width = ((int) (dim.width * temp));
		}
		
		if (this.offscreenCanvas == null) {
			this.offscreenCanvas = getOutputCanvas(dim);
			this.offscreenCanvas.getView().setProjectionPolicy(0);
			this.offscreenCanvas.getView().setScreenScalePolicy(1);
		} else {
			this.offscreenCanvas.setSize(dim);
			Screen3D screen = this.offscreenCanvas.getScreen3D();
			screen.setSize(dim);
			screen.setPhysicalScreenHeight(0.00028222222222222223 * dim.height);
			screen.setPhysicalScreenWidth(0.00028222222222222223 * dim.width);
			this.offscreenCanvas.setOffScreenBuffer(new ImageComponent2D(
					1, new BufferedImage(dim.width,
							dim.height, BufferedImage.TYPE_INT_RGB)));
		}

		// The offscreen view always uses projection policy 0, screen-scale policy 1 and the
		// ScreenScale chosen above, whatever the on-screen view uses.
		this.offscreenCanvas.getView().setProjectionPolicy(0);
		this.offscreenCanvas.getView().setScreenScalePolicy(1);
		this.offscreenCanvas.getView().setScreenScale(ScreenScale);

		// In output mode each capture is repeated once per switch of the first top point, with
		// that switch shown alone.
		ArrayList switches = null;
		if (output)
			switches = topPoints[0].getSwitches();
		// Each capture camera sits at 100 along its viewing axis.
		double distance = 100.0D;
		ArrayList[] result = new ArrayList[3];
		for (int j = 0; j < 3; j = j + 1) {
			result[j] = new ArrayList();
		}
		// Image centre that every silhouette is steered toward.
		Point dimCenter = new Point(dim.width / 2, dim.height / 2);
		// v is the translation of the first top point; each view starts with the camera aimed at
		// it, 0.28 lower in y for the front and side views.
		TransformGroup tG = topPoints[0].getTranslationGroup();
		Transform3D t3D = new Transform3D();
		tG.getTransform(t3D);
		Vector3d v = new Vector3d();
		t3D.get(v);
		// Default output scale as a quadratic in vd: for vd 100 it is −0.00007·10000 + 3.19 +
		// 4.7853 ≈ 7.275. Outside realTime it is replaced by a measured value below.
		double xS = -7.0D * Math.pow(10.0D, -5.0D) * vd * vd + 0.0319D * vd + 4.7853D;
		// Measuring pass: renders the front view with update(−1) applied, centres it, measures the
		// outline's pixel height to compute xS, then calls update with the frame's current time.
		if (!realTime) {
			topPoints[0].update(-1.0D);
			this.viewTransform.setTranslation(new Vector3d(v.x, v.y - 0.28D, distance));
			this.viewTransformGroup.setTransform(this.viewTransform);
			this.offscreenCanvas.renderOffScreenBuffer();
			this.offscreenCanvas.waitForOffScreenRendering();
			Point cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
					.getImage());
			double xt = cG.x - dimCenter.x;
			double yt = cG.y - dimCenter.y;
			double yp = v.y - 0.28D;
			double xp = v.x;

			// move the camera until the silhouette is centred
			while ((Math.abs(xt) > 15) || (Math.abs(yt) > 10)) {
				if (realTime) {
					Thread.yield();
				}
				// Proportional step: each pixel of offset moves the camera 0.007 in x and 0.005 in
				// y, with y negated because image rows grow downward; for xt = 20 the camera moves
				// 0.14 along x.
				yp += -0.005D * yt;
				xp += 0.007D * xt;
				this.viewTransform.setTranslation(new Vector3d(xp, yp, distance));
				this.viewTransformGroup.setTransform(this.viewTransform);
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
						.getImage());
				xt = cG.x - dimCenter.x;
				yt = cG.y - dimCenter.y;
			}

			this.offscreenCanvas.renderOffScreenBuffer();
			this.offscreenCanvas.waitForOffScreenRendering();
			BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();

			// The centred image is saved through Utils.outputJPEG before it is traced.
			Utils.outputJPEG(zkmToString(""), iI);
			ArrayList iR = getOutline(iI);
			// Smallest and largest y over all traced points of this single capture.
			double maxR = -2147483647.0D;
			double minR = 2147483647.0D;

			for (int k = 0; k < iR.size(); k++) {
				ArrayList theY = (ArrayList) iR.get(k);
				for (int l = 0; l < theY.size(); l++) {
					Point2d cross = (Point2d) theY.get(l);
					if (cross.y > maxR) {
						maxR = cross.y;
					}
					if (cross.y < minR) {
						minR = cross.y;
					}
				}
			}
			// Scale that maps the outline's pixel height onto 10·vd: an outline 340 pixels tall
			// with vd 170 gives xS 5.
			xS = 10 * vd / (maxR - minR);
			topPoints[0].update(this.frame.getCurrentTime());
		}
		
		// Front view (bit 0x1): the camera has no rotation, looks along −z from z = 100, and is
		// centred the same way as in the measuring pass.
		if ((direction & 0x1) != 0) {
			this.viewTransform.setTranslation(new Vector3d(v.x, v.y - 0.28D, distance));
			this.viewTransformGroup.setTransform(this.viewTransform);
			this.offscreenCanvas.renderOffScreenBuffer();
			this.offscreenCanvas.waitForOffScreenRendering();
			Point cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
					.getImage());
			double xp = cG.x - dimCenter.x;
			double yp = cG.y - dimCenter.y;
			double camY = v.y - 0.28D;
			double camX = v.x;

			while ((Math.abs(xp) > 15) || (Math.abs(yp) > 10)) {
				if (realTime) {
					Thread.yield();
				}
				camY += -0.005D * yp;
				camX += 0.007D * xp;
				this.viewTransform.setTranslation(new Vector3d(camX, camY, distance));
				this.viewTransformGroup.setTransform(this.viewTransform);
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
						.getImage());
				xp = cG.x - dimCenter.x;
				yp = cG.y - dimCenter.y;
			}

			// Without output the whole figure is traced once into result[0]. With output, every
			// switch is first hidden, then each is shown alone, traced and hidden again, and at
			// the end all are shown with child 0.
			if (!output) {
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
				Utils.outputJPEG(zkmToString(""), iI);
				result[0].add(getOutline(iI));
			} else {
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k))
							.setWhichChild(Switch.CHILD_NONE);
				}
				for (int k = 0; k < switches.size(); k++) {
					Switch currentSwitch = (Switch) switches.get(k);
					currentSwitch.setWhichChild(0);
					this.offscreenCanvas.renderOffScreenBuffer();
					this.offscreenCanvas.waitForOffScreenRendering();
					BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
					result[0].add(getOutline(iI));
					currentSwitch.setWhichChild(Switch.CHILD_NONE);
					// Outside realTime each front capture is followed by a 10 ms pause.
					if (!realTime) {
						try {
							Thread.sleep(10L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k)).setWhichChild(0);
				}
			}
		}

		// Side view (bit 0x10): rotY(π/2) turns the camera to look along −x from x = 100. Screen
		// right is −z here, so the horizontal correction goes into z with a negative sign.
		if ((direction & 0x10) != 0) {
			this.viewTransform.rotY(Math.PI / 2);
			this.viewTransform.setTranslation(new Vector3d(distance, v.y - 0.28D, v.z));
			this.viewTransformGroup.setTransform(this.viewTransform);
			this.offscreenCanvas.renderOffScreenBuffer();
			this.offscreenCanvas.waitForOffScreenRendering();
			Point cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
					.getImage());
			double xp = cG.x - dimCenter.x;
			double yp = cG.y - dimCenter.y;
			double camY = v.y - 0.28D;
			double camZ = v.z;

			while ((Math.abs(xp) > 15) || (Math.abs(yp) > 10)) {
				if (realTime) {
					Thread.yield();
				}
				camY += -0.005D * yp;
				camZ += -0.007D * xp;
				this.viewTransform.setTranslation(new Vector3d(distance, camY,
						camZ));
				this.viewTransformGroup.setTransform(this.viewTransform);
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
						.getImage());
				xp = cG.x - dimCenter.x;
				yp = cG.y - dimCenter.y;
			}

			if (!output) {
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
				result[1].add(getOutline(iI));
			} else {
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k))
							.setWhichChild(Switch.CHILD_NONE);
				}
				for (int k = 0; k < switches.size(); k++) {
					Switch currentSwitch = (Switch) switches.get(k);
					currentSwitch.setWhichChild(0);
					this.offscreenCanvas.renderOffScreenBuffer();
					this.offscreenCanvas.waitForOffScreenRendering();
					BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
					result[1].add(getOutline(iI));
					currentSwitch.setWhichChild(Switch.CHILD_NONE);
					if (realTime) {
						Thread.yield();
					}
				}
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k)).setWhichChild(0);
				}
			}
		}

		// Top view (bit 0x100): rotX(−π/2) looks down −y from y = 100. Screen down is +z here, so
		// yp is added to z with a positive sign.
		if ((direction & 0x100) != 0) {
			this.viewTransform.rotX(-Math.PI / 2);
			this.viewTransform.setTranslation(new Vector3d(v.x, distance, v.z));
			this.viewTransformGroup.setTransform(this.viewTransform);
			this.offscreenCanvas.renderOffScreenBuffer();
			this.offscreenCanvas.waitForOffScreenRendering();
			Point cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
					.getImage());
			double xp = cG.x - dimCenter.x;
			double yp = cG.y - dimCenter.y;
			double camZ = v.z;
			double camX = v.x;

			while ((Math.abs(xp) > 15) || (Math.abs(yp) > 10)) {
				if (realTime) {
					Thread.yield();
				}
				camZ += 0.005D * yp;
				camX += 0.007D * xp;
				this.viewTransform.setTranslation(new Vector3d(camX, distance, camZ));
				this.viewTransformGroup.setTransform(this.viewTransform);
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				cG = getSilhouetteCG(this.offscreenCanvas.getOffScreenBuffer()
						.getImage());
				xp = cG.x - dimCenter.x;
				yp = cG.y - dimCenter.y;
			}

			if (!output) {
				this.offscreenCanvas.renderOffScreenBuffer();
				this.offscreenCanvas.waitForOffScreenRendering();
				BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
				result[2].add(getOutline(iI));
			} else {
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k)).setWhichChild(Switch.CHILD_NONE);
				}
				for (int k = 0; k < switches.size(); k++) {
					Switch currentSwitch = (Switch) switches.get(k);
					currentSwitch.setWhichChild(0);
					this.offscreenCanvas.renderOffScreenBuffer();
					this.offscreenCanvas.waitForOffScreenRendering();
					BufferedImage iI = this.offscreenCanvas.getOffScreenBuffer().getImage();
					result[2].add(getOutline(iI));
					currentSwitch.setWhichChild(Switch.CHILD_NONE);
					if (realTime) {
						Thread.yield();
					}
				}
				for (int k = 0; k < switches.size(); k++) {
					((Switch) switches.get(k)).setWhichChild(0);
				}
			}
		}

		// Restores the user's camera, the transparency of every top point, the lights, indicator
		// and grid switches, puts the live canvas back and restarts its renderer, all before the
		// outlines are post-processed.
		this.viewTransformGroup.setTransform(viewT);
		for (int i = 0; i < topPoints.length; i = i + 1) {
			topPoints[i].setTransparent(true);
		}
		this.lightSwitch.setWhichChild(0);
		this.axisSwitch.setWhichChild(axis_check);
		this.XZSwitch.setWhichChild(xz_check);
		this.YZSwitch.setWhichChild(yz_check);
		this.XYSwitch.setWhichChild(xy_check);
		this.add(this.canvas, BorderLayout.CENTER);
		this.canvas.startRenderer();

		// move every outline to the origin, flip y and scale it
		for (int m = 0; m < 3; m = m + 1) {
			// Bounds are taken over all outlines of one view together, so outlines captured per
			// switch keep their positions relative to each other.
			double maxY = -2147483647.0D;
			double minY = 2147483647.0D;
			double maxX = -2147483647.0D;
			double minX = 2147483647.0D;
			for (int L1 = 0; L1 < result[m].size(); L1++) {
				ArrayList theY = (ArrayList) result[m].get(L1);

				for (int l = 0; l < theY.size(); l++) {
					ArrayList theX = (ArrayList) theY.get(l);
					for (int k = 0; k < theX.size(); k++) {
						Point2d cross = (Point2d) theX.get(k);
						if (cross.x > maxX) {
							maxX = cross.x;
						}
						if (cross.x < minX) {
							minX = cross.x;
						}
						if (cross.y > maxY) {
							maxY = cross.y;
						}
						if (cross.y < minY) {
							minY = cross.y;
						}
					}
				}
			}

			for (int L1 = 0; L1 < result[m].size(); L1++) {
				ArrayList theY = (ArrayList) result[m].get(L1);

				for (int l = 0; l < theY.size(); l++) {
					ArrayList theX = (ArrayList) theY.get(l);
					for (int k = 0; k < theX.size(); k++) {
						Point2d cross = (Point2d) theX.get(k);
						// Example: with minX 100, maxY 200 and xS 2, point (120, 80) becomes (20,
						// 120) and then (40, 240). A view with no outlines has nothing to adjust.
						cross.x -= minX;
						cross.y = (maxY - cross.y);
						cross.scale(xS);
					}
				}
			}
		}
		// Clearing getting makes paint stop drawing the snapshot.
		this.getting = false;
		return result;
	}

	/**
	 * Traces the borders of the black areas of the image (marching squares on
	 * a two pixel grid) and returns them as smoothed lists of Point2d.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getOutline(BufferedImage iI) {
		// x2 is the margin kept clear of the image edges in the coarse scan, stiffnessValue is its
		// step in pixels, and nodeDistance is the padding added around the box it finds.
		int x2 = 10;
		int stiffnessValue = 5;
		int nodeDistance = 30;

		ArrayList output = new ArrayList();
		// pi holds the four corner samples of the current 2×2 cell: 0 top-left, 1 top-right, 2
		// bottom-right, 3 bottom-left. Only the first band of each is tested, and 0 counts as
		// inside the silhouette.
		int[][] pi = new int[4][3];

		int Top = Integer.MAX_VALUE;
		int Left = Integer.MAX_VALUE;
		int Right = -2147483647;
		int Bottom = -2147483647;

		int m = iI.getHeight();
		int n = iI.getWidth();
		// coarse scan for the bounding box of the silhouette
		for (int init_y = x2; init_y < m - x2; init_y += stiffnessValue) {
			boolean contains_stipple = false;
			for (int init_x = x2; init_x < n - x2; init_x += stiffnessValue) {
				try {
					// Samples every fifth pixel; any exception from a read is ignored by the
					// catch.
					iI.getRaster().getPixel(init_x, init_y, pi[0]);
					if (pi[0][0] == 0) {
						contains_stipple = true;
						if (init_x > Right) {
							Right = init_x;
						}
						if (init_x < Left) {
							Left = init_x;
						}
					}
				} catch (Exception e) {
				}
			}

			if (contains_stipple) {
				if (init_y > Bottom) {
					Bottom = init_y;
				}
				if (init_y < Top) {
					Top = init_y;
				}
			}
		}
		
		// Pads the coarse box by 30 pixels, since 5 pixel sampling can miss the true border, and
		// clamps it to the image. If no silhouette pixel was found, Left stays above Right and Top
		// above Bottom, so the loops below do not run and the result is empty.
		Right += nodeDistance;
		Bottom += nodeDistance;
		Left -= nodeDistance;
		Top -= nodeDistance;
		if (Right > n)
			Right = n;
		if (Bottom > m)
			Bottom = m;
		if (Left < 0)
			Left = 0;
		if (Top < 0)
			Top = 0;
		// Cell (i, j) has corners at x i or i+2 and y j or j+2. Every segment joins two edge
		// midpoints such as (i+1, j) or (i, j+1), so all endpoints are integers.
		for (int i = Left; i < Right - 2; i += 2) {
			// Seeds the bottom corners with row Top, so the first shift below turns them into the
			// top corners of the first cell.
			iI.getRaster().getPixel(i + 2, Top, pi[2]);
			iI.getRaster().getPixel(i, Top, pi[3]);
			for (int j = Top; j < Bottom - 2; j += 2) {
				try {
					// The previous cell's bottom corners become this cell's top corners, so each
					// step reads just two new pixels.
					pi[0][0] = pi[3][0];
					pi[1][0] = pi[2][0];
					iI.getRaster().getPixel(i + 2, j + 2, pi[2]);
					iI.getRaster().getPixel(i, j + 2, pi[3]);

					// Each inside/outside pattern of the four corners yields one segment, or two
					// for the two diagonal patterns where opposite corners match. All-inside and
					// all-outside cells add nothing.
					if (pi[0][0] == 0) {
						if (pi[1][0] == 0) {
							if (pi[2][0] == 0) {
								if (pi[3][0] != 0)
									addLine(output, i, j + 1, i + 1, j + 2);
							} else if (pi[3][0] == 0) {
								addLine(output, i + 1, j + 2, i + 2, j + 1);
							} else {
								// Top two corners inside and bottom two outside: a horizontal
								// segment through the cell middle, from (i, j+1) to (i+2, j+1).
								addLine(output, i, j + 1, i + 2, j + 1);
							}
						} else if (pi[2][0] == 0) {
							if (pi[3][0] == 0) {
								addLine(output, i + 1, j, i + 2, j + 1);
							} else {
								addLine(output, i + 1, j, i + 1, j + 1);
								addLine(output, i, j + 1, i + 1, j + 2);
							}
						} else if (pi[3][0] == 0) {
							addLine(output, i + 1, j, i + 1, j + 2);
						} else {
							addLine(output, i + 1, j, i, j + 1);
						}
					} else {
						if (pi[1][0] == 0) {
							if (pi[2][0] == 0) {
								if (pi[3][0] == 0)
									addLine(output, i + 1, j, i, j + 1);
								else 
									addLine(output, i + 1, j, i + 1, j + 2);
							} else if (pi[3][0] == 0) {
								addLine(output, i, j + 1, i + 1, j);
								addLine(output, i + 1, j + 2, i + 2, j + 1);
							} else {
								addLine(output, i + 1, j, i + 2, j + 1);
							}
						} else if (pi[2][0] == 0) {
							if (pi[3][0] == 0)
								addLine(output, i, j + 1, i + 2, j + 1);
							else 
								addLine(output, i + 1, j + 2, i + 2, j + 1);
						} else if (pi[3][0] == 0) {
							addLine(output, i, j + 1, i + 1, j + 2);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// drop the middle point of three points on a straight line
		for (int i = 0; i < output.size(); i = i + 1) {
			ArrayList outLine = (ArrayList) output.get(i);
			Point2d before = null;
			Point2d middle = null;
			Point2d current = null;
			for (int k = 0; k < outLine.size(); k++) {
				// After the shifts, first, middle and current are the points at k−2, k−1 and k.
				// After a removal middle is set back to first, so the next test uses the last
				// point kept.
				Point2d first = before;
				before = middle;
				middle = current;
				current = (Point2d) outLine.get(k);
				first = before;
				if (first != null) {
					// Removes the middle point when all three share x, share y, or advance by the
					// same step, e.g. (0,0),(1,1),(2,2) drops (1,1).
					if ((middle.x - first.x == 0 && current.x - middle.x == 0)
							|| (middle.y - first.y == 0 && current.y - middle.y == 0)
							|| (middle.x - first.x == current.x - middle.x
									&& middle.y - first.y == current.y - middle.y)) {
						outLine.remove(k - 1);
						k--;
						middle = first;
					}
				}
			}
		}

		// The smoothing window is 2·origDensity+1 points, 3 here, taken cyclically along each
		// line.
		int origDensity = 1;
		Point2d[] pu = new Point2d[2 * origDensity + 1];
		ArrayList smoothed = new ArrayList();
		for (int i1 = 0; i1 < output.size(); i1++) {
			ArrayList original = (ArrayList) output.get(i1);
			Point2d end1 = (Point2d) original.get(0);
			Point2d end2 = (Point2d) original.get(original.size() - 1);
			// A line whose two ends coincide is closed, and its duplicate first point is dropped
			// so the cyclic window does not count it twice.
			if (end1.equals(end2)) {
				original.remove(0);
			}
			ArrayList newLine = new ArrayList();
			int size1 = original.size();
			// Fills the window with the points at indices −1, 0 and 1 modulo the size, so the
			// first average is centred on point 0.
			for (int k = 0; k < 2 * origDensity + 1; k++) {
				pu[k] = ((Point2d) original.get((k - origDensity + size1)
						% size1));
			}
			// moving average over 2 * origDensity + 1 points
			for (int i = 0; i < original.size(); i = i + 1) {
				double x = 0.0D;
				double y = 0.0D;
				for (int k = 0; k < 2 * origDensity + 1; k++) {
					x += pu[k].x;
					y += pu[k].y;
				}
				// Example for points (0,0),(2,0),(2,2): the first average uses (2,2),(0,0),(2,0)
				// and gives (4/3, 2/3).
				Point2d cmp = new Point2d(x
						/ (2.0D * origDensity + 1.0D), y
						/ (2.0D * origDensity + 1.0D));
				newLine.add(cmp);
				// Slides the window one point forward, wrapping to the line's start near the end.
				for (int k = 0; k < 2 * origDensity; k++) {
					pu[k] = pu[(k + 1)];
				}

				pu[(2 * origDensity)] = ((Point2d) original.get((i + origDensity + 1)
						% size1));
			}
			smoothed.add(newLine);
		}
		return smoothed;
	}

	/**
	 * Adds segment (i, j)-(k, l) to the polylines in output: it extends the first line whose start
	 * or end equals either endpoint, and otherwise starts a new two-point line. Matching uses
	 * exact coordinates, which holds because every endpoint from getOutline is an integer edge
	 * midpoint.
	 */
	@SuppressWarnings("unchecked")
	private void addLine(ArrayList output, int i, int j, int k, int l) {
		boolean wasUsed = false;

		// try to append the segment to an existing line
		for (int q = 0; q < output.size(); q++) {
			ArrayList tL = (ArrayList) output.get(q);
			Point2d lineStart = (Point2d) tL.get(0);
			Point2d lineEnd = (Point2d) tL.get(tL.size() - 1);

			// Matching the start prepends the other endpoint, so the points stay in order along
			// the line; matching the end appends it.
			if (lineStart.x == i && lineStart.y == j) {
				tL.add(0, new Point2d(k, l));
				wasUsed = true;
				break;
			}
			if (lineStart.x == k && lineStart.y == l) {
				tL.add(0, new Point2d(i, j));
				wasUsed = true;
				break;
			}
			if (lineEnd.x == i && lineEnd.y == j) {
				tL.add(new Point2d(k, l));
				wasUsed = true;
				break;
			}
			if (lineEnd.x == k && lineEnd.y == l) {
				tL.add(new Point2d(i, j));
				wasUsed = true;
				break;
			}
		}

		if (wasUsed) {
			// join lines whose ends now meet
			boolean[] remove = new boolean[output.size()];
			// For each line s, the first later line t that shares an endpoint absorbs s's points,
			// skipping the shared point and in reverse order where needed, and s is marked for
			// removal; Point2d.equals compares coordinates.
			for (int s = 0; s < output.size(); s++) {
				remove[s] = false;
				ArrayList subLine = (ArrayList) output.get(s);
				Point2d start = (Point2d) subLine.get(0);
				Point2d end = (Point2d) subLine.get(subLine.size() - 1);

				for (int t = s + 1; t < output.size(); t++) {
					ArrayList totalLine = (ArrayList) output.get(t);
					Point2d totalStart = (Point2d) totalLine.get(0);
					Point2d totalEnd = (Point2d) totalLine.get(totalLine.size() - 1);
					boolean joined = false;
					if (start.equals(totalStart)) {
						for (int c = 1; c < subLine.size(); c++) {
							totalLine.add(0, (Point2d) subLine.get(c));
						}
						joined = true;
					} else if (end.equals(totalStart)) {
						for (int c = subLine.size() - 2; c >= 0; c--) {
							totalLine.add(0, (Point2d) subLine.get(c));
						}
						joined = true;
					} else if (start.equals(totalEnd)) {
						for (int c = 1; c < subLine.size(); c++) {
							totalLine.add((Point2d) subLine.get(c));
						}
						joined = true;
					} else if (end.equals(totalEnd)) {
						for (int c = subLine.size() - 2; c >= 0; c--) {
							totalLine.add((Point2d) subLine.get(c));
						}
						joined = true;
					}
					if (joined) {
						remove[s] = true;
						break;
					}
				}
			}
			// Removes marked lines in index order, where c − removed is a line's current index
			// after earlier removals: for marks at 1 and 3, index 1 goes first and the second
			// removal is at index 2.
			int removed = 0;
			for (int c = 0; c < output.size() + removed; c++) {
				if (!remove[c])
					continue;
				output.remove(c - removed);
				removed++;
			}
			return;
		}
		// No line touched either endpoint, so the segment starts a line of its own.
		ArrayList newLine = new ArrayList();
		newLine.add(new Point2d(i, j));
		newLine.add(new Point2d(k, l));
		output.add(newLine);
	}

	/**
	 * Returns the centre of the bounding box of pixels with first band 0, sampled on a grid of
	 * about 30 by 30 points, rather than a true centroid; getSilouette steers the camera by its
	 * offset from the image centre.
	 */
	private Point getSilhouetteCG(BufferedImage iI) {
		Point result = new Point();
		int[] pi = new int[3];

		int m = iI.getHeight();
		int n = iI.getWidth();
		// Steps are a thirtieth of the image size, e.g. 20 pixels for a 600 pixel side.
		int xStep = n / 30;
		int yStep = m / 30;

		int Left = Integer.MAX_VALUE;
		int Right = -2147483647;
		int Top = Integer.MAX_VALUE;
		int Bottom = -2147483647;

		for (int i = 0; i < m; i += xStep) {
			boolean contains_stipple = false;
			for (int j = 0; j < n; j += yStep) {
				try {
					iI.getRaster().getPixel(j, i, pi);
					if (pi[0] == 0) {
						contains_stipple = true;
						if (j > Right) {
							Right = j;
						}
						if (j < Left) {
							Left = j;
						}
					}
				} catch (Exception e) {
				}
			}

			if (contains_stipple) {
				if (i > Bottom) {
					Bottom = i;
				}
				if (i < Top) {
					Top = i;
				}
			}
		}
		if (Right < Left) {
			// no silhouette in the image: nothing to centre
			return new Point(n / 2, m / 2);
		}
		// Example: Left 100 and Right 301 give x = 100 + 201/2 = 200 with integer division.
		result.x = (Left + (Right - Left) / 2);
		result.y = (Top + (Bottom - Top) / 2);
		return result;
	}

	/**
	 * Writes outline, a list of outline sets that each hold polylines of Point2d, as fixed text
	 * pieces part0 to part6 interleaved with hexadecimal handles and point coordinates. Each
	 * polyline takes one handle, each of its points one more, and one more follows its points,
	 * numbered upward from 10.
	 */
	public void writeDXF(String fileName, ArrayList outline) {
		String part0 = zkmToString("");
		String part1 = zkmToString("");
		String part2 = zkmToString("");
		String part3 = zkmToString("");
		String part4 = zkmToString("");
		String part5 = zkmToString("");
		String part6 = zkmToString("");
		int handle = 10;
		// codeCount is 10 plus, per outline set, two per polyline and one per point, plus one; for
		// one set with one 3-point polyline this is 10 + 2 + 3 + 1 = 16, written as 10.
		int codeCount = handle;

		for (int i = 0; i < outline.size(); i++) {
			ArrayList line = (ArrayList) outline.get(i);
			codeCount += line.size() * 2;
			for (int j = 0; j < line.size(); j++) {
				ArrayList points = (ArrayList) line.get(j);
				codeCount += points.size();
			}
		}
		codeCount++;
		try	{
			File fd = new File(fileName);
			BufferedWriter br = new BufferedWriter(new FileWriter(fd));
			// part0 and part1 frame the count, everything is written in one pass, and any
			// exception is printed rather than thrown.
			br.write(part0);
			br.write(toHex(codeCount) + '\n');
			br.write(part1);

			for (int i = 0; i < outline.size(); i = i + 1) {
				ArrayList line = (ArrayList) outline.get(i);
				for (int j = 0; j < line.size(); j++) {
					ArrayList points = (ArrayList) line.get(j);
					br.write(part2);
					br.write(toHex(handle++));
					br.write(part3);

					for (int k = 0; k < points.size(); k++) {
						Point2d point = (Point2d) points.get(k);
						br.write(part4);
						br.write(toHex(handle++));
						br.write(part5);
						br.write("" +
								zkmToString("") + point.x + 
								zkmToString("") + point.y + 
								zkmToString(""));
					}
					br.write("" +
							zkmToString("") + toHex(handle++) + 
							zkmToString(""));
				}
			}
			br.write(part6);
			br.close();
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
	}

	/**
	 * Converts a positive value to upper-case hexadecimal with no leading zeros.
	 */
	private String toHex(int value) {
		return toHex(value, "");
	}

	/**
	 * Recursive: prepends the digit for num % 16 and recurses on num / 16 until num reaches 0; 26
	 * gives A, then 1 gives 1A, then 0 stops.
	 */
	private String toHex(int num, String current) {
		if (num == 0)
			return current;

		switch (num % 16) {
		case 15:
			current = String.valueOf('F') + String.valueOf(current);
			break;
		case 14:
			current = String.valueOf('E') + String.valueOf(current);
			break;
		case 13:
			current = String.valueOf('D') + String.valueOf(current);
			break;
		case 12:
			current = String.valueOf('C') + String.valueOf(current);
			break;
		case 11:
			current = String.valueOf('B') + String.valueOf(current);
			break;
		case 10:
			current = String.valueOf('A') + String.valueOf(current);
			break;
		case 9:
			current = '9' + String.valueOf(current);
			break;
		case 8:
			current = '8' + String.valueOf(current);
			break;
		case 7:
			current = '7' + String.valueOf(current);
			break;
		case 6:
			current = '6' + String.valueOf(current);
			break;
		case 5:
			current = '5' + String.valueOf(current);
			break;
		case 4:
			current = '4' + String.valueOf(current);
			break;
		case 3:
			current = '3' + String.valueOf(current);
			break;
		case 2:
			current = '2' + String.valueOf(current);
			break;
		case 1:
			current = '1' + String.valueOf(current);
			break;
		case 0:
			current = '0' + String.valueOf(current);
			break;
		}

		return toHex(num / 16, current);
	}

	/**
	 * Keeps the axis indicator placed for the new aspect ratio.
	 */
	public void componentResized(ComponentEvent arg0) {
		updateAxis();
		int Y1 = super.getHeight();
		int X = super.getWidth();
	}

	public void componentMoved(ComponentEvent arg0) {
	}

	public void componentShown(ComponentEvent arg0) {
	}

	public void componentHidden(ComponentEvent arg0) {
	}

	public void stopRenderer() {
		this.canvas.stopRenderer();
	}

	public void startRenderer() {
		this.canvas.startRenderer();
	}

	/**
	 * Grid switches hold one child each, so 0 shows the grid and CHILD_NONE hides it.
	 */
	public void switchXY(boolean b) {
		if (b) {
			this.XYSwitch.setWhichChild(0);
			return;
		}
		this.XYSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	public void switchXZ(boolean b) {
		if (b) {
			this.XZSwitch.setWhichChild(0);
			return;
		}
		this.XZSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	public void switchYZ(boolean b) {
		if (b) {
			this.YZSwitch.setWhichChild(0);
			return;
		}
		this.YZSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	/**
	 * The indicator switch has three arms, so CHILD_ALL is needed to show all of them.
	 */
	public void switchAxis(boolean b) {
		if (b) {
			this.axisSwitch.setWhichChild(Switch.CHILD_ALL);
			return;
		}
		this.axisSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	/**
	 * Maps argument 0 to view projection policy 1 and any other value to 0, then applies the
	 * current platform transform again so the indicator is recomputed.
	 */
	public void changeProjectionPolicy(int i) {
		if (i == 0) {
			this.universe.getViewer().getView().setProjectionPolicy(1);
		} else {
			this.universe.getViewer().getView().setProjectionPolicy(0);
		}
		this.universe.getViewingPlatform().getViewPlatformTransform()
				.getTransform(this.viewTransform);
		updateViewTransformGroup(this.viewTransform);
	}

	/**
	 * Each preset camera replaces the transform outright; this one has no rotation and sits 5
	 * units along +z, looking at the origin.
	 */
	public void frontCamera() {
		this.viewTransform = new Transform3D();
		this.viewTransform.setTranslation(new Vector3d(0, 0, 5));
		this.viewTransformGroup.setTransform(this.viewTransform);
		updateAxis();
	}

	/**
	 * rotY(−π/2) turns the view direction from −z to +x, so from x = −5 the camera looks at the
	 * origin.
	 */
	public void leftCamera() {
		this.viewTransform = new Transform3D();
		this.viewTransform.rotY(-Math.PI / 2);
		this.viewTransform.setTranslation(new Vector3d(-5, 0, 0));
		this.viewTransformGroup.setTransform(this.viewTransform);
		updateAxis();
	}

	/**
	 * rotY(π/2) points the view along −x, matching the position x = 5.
	 */
	public void rightCamera() {
		this.viewTransform = new Transform3D();
		this.viewTransform.rotY(Math.PI / 2);
		this.viewTransform.setTranslation(new Vector3d(5, 0, 0));
		this.viewTransformGroup.setTransform(this.viewTransform);
		updateAxis();
	}

	/**
	 * rotX(−π/2) points the view down −y from y = 5.
	 */
	public void topCamera() {
		this.viewTransform = new Transform3D();
		this.viewTransform.rotX(-Math.PI / 2);
		this.viewTransform.setTranslation(new Vector3d(0, 5, 0));
		this.viewTransformGroup.setTransform(this.viewTransform);
		updateAxis();
	}

	/**
	 * Keeps the camera's rotation R and its distance to the first top point, but swings it to look
	 * straight at that point: the result is translate(c)·R·translate(0, 0, |p − c|). Example: a
	 * camera at (0,0,5) with no rotation and c = (1,0,0) ends at (1, 0, √26 ≈ 5.10).
	 */
	public void centerCamera() {
		TransformGroup unTrans1 = this.frame.topPoints[0].getTranslationGroup();
		Transform3D a6 = new Transform3D();
		unTrans1.getTransform(a6);
		Transform3D unTrans = new Transform3D();
		unTrans1.getTransform(unTrans);

		// Gets the current view tranformation "T".
		Transform3D t = new Transform3D();
		this.viewTransformGroup.getTransform(t);

		Matrix3d R = new Matrix3d();
		Matrix3d invR = new Matrix3d();
		Matrix3d y = new Matrix3d();
		Vector3d p = new Vector3d();
		Vector3d c = new Vector3d();
		Transform3D newT = new Transform3D();
		t.get(R, p);
		unTrans.get(c);
		y.setIdentity();
		t.set(y);
		t.setTranslation(c);
		newT.set(y);
		newT.setRotation(R);
		// newT = translate(c)·R; the next steps append a move of |p − c| along the camera's own z
		// axis.
		newT.mul(t, newT);
		t.set(y);
		p.sub(p, c);
		t.set(p);
		t.setTranslation(new Vector3d(0, 0, p.length()));
		newT.mul(newT, t);
		this.viewTransformGroup.setTransform(newT);
		updateAxis();
	}

	/**
	 * Rebuilds all three grids with the new spacing. For each plane it reads visibility from the
	 * old switch and puts a new switch in the field before building the new Axis, because Axis
	 * fills whatever switch the field holds. It then swaps the old grid branch for the new one and
	 * lets the saved visibility override the default Axis chose.
	 */
	public void changeScale(float newScale) {
		this.gridScale = newScale;
		boolean addX = this.XZSwitch.getWhichChild() != Switch.CHILD_NONE;
		this.XZSwitch = new Switch();
		this.XZSwitch.setCapability(18);
		this.XZSwitch.setCapability(17);
		this.sceneBranchGroup.removeChild(this.XZAxis.getBranchGroup());
		this.XZAxis = new Axis(0, this.gridScale);
		this.sceneBranchGroup.addChild(this.XZAxis.getBranchGroup());
		if (addX)
			this.XZSwitch.setWhichChild(0);
		else {
			this.XZSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		boolean addY = this.XYSwitch.getWhichChild() != Switch.CHILD_NONE;
		this.XYSwitch = new Switch();
		this.XYSwitch.setCapability(18);
		this.XYSwitch.setCapability(17);
		this.sceneBranchGroup.removeChild(this.XYAxis.getBranchGroup());
		this.XYAxis = new Axis(1, this.gridScale);
		this.sceneBranchGroup.addChild(this.XYAxis.getBranchGroup());
		if (addY)
			this.XYSwitch.setWhichChild(0);
		else {
			this.XYSwitch.setWhichChild(Switch.CHILD_NONE);
		}

		boolean addZ = this.YZSwitch.getWhichChild() != Switch.CHILD_NONE;
		this.YZSwitch = new Switch();
		this.YZSwitch.setCapability(18);
		this.YZSwitch.setCapability(17);
		this.sceneBranchGroup.removeChild(this.YZAxis.getBranchGroup());
		this.YZAxis = new Axis(2, this.gridScale);
		this.sceneBranchGroup.addChild(this.YZAxis.getBranchGroup());
		if (addZ)
			this.YZSwitch.setWhichChild(0);
		else {
			this.YZSwitch.setWhichChild(Switch.CHILD_NONE);
		}
	}

	public float getGridScale() {
		return this.gridScale;
	}

	/**
	 * Builds one grid plane as a BranchGroup: two green main lines through the origin and grey
	 * grid lines spaced scale apart across ±length, placed into the outer panel's switch for that
	 * plane.
	 */
	class Axis
	{
	  private BranchGroup branchGroup;
	  /**
	   * Half extent of the grid, so lines run from −25 to 25.
	   */
	  private float length = 25.0F;
	  /**
	   * Plane codes that createAxis compares against direction.
	   */
	  public int XZ = 0;
	  public int XY = 1;
	  public int YZ = 2;

	  int direction;
	  float scale;

	  public Axis(int dir, float scale)
	  {
	    this.direction = dir;
	    this.scale = scale;
	    this.branchGroup = new BranchGroup();
	    this.branchGroup.setCapability(17);

	    createAxis();
	  }

	  public void changeScale(float newscale) {
	    this.scale = newscale;
	    createAxis();
	  }

	  private void createAxis()
	  {
	    Color3f green = new Color3f(0.0F, 1.0F, 0.0F);
	    Color3f grey = new Color3f(0.6F, 0.6F, 0.6F);

	    Appearance redApp = new Appearance();

	    ColoringAttributes ca = new ColoringAttributes();
	    ca.setColor(green);

	    LineAttributes la = new LineAttributes();
	    la.setLineWidth(2.0F);
	    la.setLineAntialiasingEnable(true);

	    redApp.setColoringAttributes(ca);
	    redApp.setLineAttributes(la);

	    Appearance greyApp = new Appearance();
	    ColoringAttributes caa = new ColoringAttributes();
	    caa.setColor(grey);
	    greyApp.setColoringAttributes(caa);

	    // Grid line count across the plane is (int)(2·25/scale + 1): 51 for scale 1 and 101 for
	    // scale 0.5, each line needing two vertices.
	    int smallsCount = (int)(2.0F * this.length / this.scale + 1.0F);
	   
	    int totalSmallsCount = smallsCount * 2;
	    LineArray axisX = new LineArray(2, 1);
	    LineArray axisY = new LineArray(2, 1);

	    Shape3D axisXshape3D = new Shape3D(axisX, redApp);
	    Shape3D axisYshape3D = new Shape3D(axisY, redApp);

	    LineArray smallsX = new LineArray(totalSmallsCount, 1);
	    LineArray smallsY = new LineArray(totalSmallsCount, 1);

	    Shape3D grid_XZ = new Shape3D(smallsX, greyApp);
	    Shape3D grid_XY = new Shape3D(smallsY, greyApp);

	    grid_XZ.setCapability(1);
	    grid_XY.setCapability(1);
	    axisXshape3D.setCapability(1);
	    axisYshape3D.setCapability(1);
	    PickTool.setCapabilities(grid_XZ, 4100);
	    PickTool.setCapabilities(grid_XY, 4100);
	    PickTool.setCapabilities(axisXshape3D, 4100);
	    PickTool.setCapabilities(axisYshape3D, 4100);

	    BranchGroup bg = new BranchGroup();
	    bg.addChild(axisXshape3D);
	    bg.addChild(axisYshape3D);
	    bg.addChild(grid_XZ);
	    bg.addChild(grid_XY);

	    // grid lines; the last pair stays unset
	    for (int i = 0; i < totalSmallsCount / 2; i++) {
	      if (i == totalSmallsCount / 2 - 1)
	        continue;

	      // Line i sits at i·scale − length, so with scale 1 the lines that get set run from −25
	      // to 24; smallsX holds the lines along one axis and smallsY the crossing ones.
	      if (this.direction == this.XZ) {
	        smallsX.setCoordinate(2 * i, new Point3f(this.length, 0.0F, i * this.scale - this.length));

	        smallsX.setCoordinate(2 * i + 1, new Point3f(-this.length, 0.0F, i * this.scale - this.length));

	        smallsY.setCoordinate(2 * i, new Point3f(i * this.scale - this.length, 0.0F, this.length));

	        smallsY.setCoordinate(2 * i + 1, new Point3f(i * this.scale - this.length, 0.0F, -this.length));
	      } else if (this.direction == this.XY) {
	        smallsX.setCoordinate(2 * i, new Point3f(i * this.scale - this.length, this.length, 0.0F));

	        smallsX.setCoordinate(2 * i + 1, new Point3f(i * this.scale - this.length, -this.length, 0.0F));

	        smallsY.setCoordinate(2 * i, new Point3f(this.length, i * this.scale - this.length, 0.0F));

	        smallsY.setCoordinate(2 * i + 1, new Point3f(-this.length, i * this.scale - this.length, 0.0F));
	      } else if (this.direction == this.YZ) {
	        smallsX.setCoordinate(2 * i, new Point3f(0.0F, i * this.scale - this.length, this.length));

	        smallsX.setCoordinate(2 * i + 1, new Point3f(0.0F, i * this.scale - this.length, -this.length));

	        smallsY.setCoordinate(2 * i, new Point3f(0.0F, this.length, i * this.scale - this.length));

	        smallsY.setCoordinate(2 * i + 1, new Point3f(0.0F, -this.length, i * this.scale - this.length));
	      }
	    }

	    // XZ plane: main lines along x and z. This plane's switch starts visible, while XY and YZ
	    // start hidden.
	    if (this.direction == this.XZ) {
	      axisX.setCoordinate(0, new Point3f(this.length, 0.0F, 0.0F));
	      axisX.setCoordinate(1, new Point3f(-this.length, 0.0F, 0.0F));

	      axisY.setCoordinate(0, new Point3f(0.0F, 0.0F, this.length));
	      axisY.setCoordinate(1, new Point3f(0.0F, 0.0F, -this.length));

	      // Adds to the outer XZSwitch field as it is at this moment, which is why changeScale
	      // replaces the field first.
	      XZSwitch.addChild(bg);
	      XZSwitch.setWhichChild(0);
	      this.branchGroup.addChild(XZSwitch);
	      return;
	    }

	    if (this.direction == this.XY) {
	      axisX.setCoordinate(0, new Point3f(0.0F, this.length, 0.0F));
	      axisX.setCoordinate(1, new Point3f(0.0F, -this.length, 0.0F));

	      axisY.setCoordinate(0, new Point3f(this.length, 0.0F, 0.0F));
	      axisY.setCoordinate(1, new Point3f(-this.length, 0.0F, 0.0F));

	      XYSwitch.addChild(bg);
	      XYSwitch.setWhichChild(Switch.CHILD_NONE);
	      this.branchGroup.addChild(XYSwitch);
	      return;
	    }

	    if (this.direction == this.YZ) {
	      axisX.setCoordinate(0, new Point3f(0.0F, 0.0F, this.length));
	      axisX.setCoordinate(1, new Point3f(0.0F, 0.0F, -this.length));

	      axisY.setCoordinate(0, new Point3f(0.0F, this.length, 0.0F));
	      axisY.setCoordinate(1, new Point3f(0.0F, -this.length, 0.0F));

	      YZSwitch.addChild(bg);
	      YZSwitch.setWhichChild(Switch.CHILD_NONE);
	      this.branchGroup.addChild(YZSwitch);
	    }
	  }

	  public BranchGroup getBranchGroup()
	  {
	    return this.branchGroup;
	  }
	}
	
	/**
	 * Decodes a string that is stored in encoded form.
	 */
	private static String zkmToString(String s){
		// Each character is XORed with one of five keys, chosen by its index modulo 5. The output
		// has the same length as the input, and applying the method twice gives back the input
		// because XOR undoes itself.
		char[] chars = s.toCharArray();
		int len = chars.length;
		int i = 0;
		while (i < len) {
			switch(i%5){
			case 0: chars[i] = (char)(chars[i] ^ 'Q');
				break;
			case 1: chars[i] = (char)(chars[i] ^ 'V');
				break;
			case 2: chars[i] = (char)(chars[i] ^ 0x11);
				break;
			case 3: chars[i] = (char)(chars[i] ^ 'G');
				break;
			default: chars[i] = (char)(chars[i] ^ '+');
			}
			i++;
		}
		return new String(chars);
	}
}
