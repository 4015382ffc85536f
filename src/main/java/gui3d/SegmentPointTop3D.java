/*
 * Builds and drives the 3D view of a body's top segment point, with a red sphere at its centre of
 * gravity (CoG) and a white polyline trail of the CoG over the animation's time range. The
 * constructor first runs the inherited point setup, then puts the CoG sphere, the trail and the
 * body's translation group under one ordered group, which is attached to the scene root given by
 * the caller. Each update call moves the body and the CoG sphere to their positions at the given
 * time, rebuilds the trail, and then lets the parent joint class update the rest of the hierarchy.
 */
package gui3d;

import com.sun.j3d.utils.geometry.Sphere;

import core.SegmentJoint;
import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.Color;
import java.awt.Point;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import util.Utils;

public class SegmentPointTop3D extends SegmentJoint3D {
	private SegmentPointTop coreTop = null;

	BranchGroup sceneGraphRootGroup = null;
	
	private Transform3D trans = new Transform3D();
	/**
	 * Moves the whole body to its translation at the current time; the point's own length
	 * translation group hangs below it.
	 */
	protected TransformGroup transG = new TransformGroup(trans);
	
	/**
	 * Holds everything this object adds to the scene, so that destruct can detach it again in one
	 * call.
	 */
	protected BranchGroup objRoot = new BranchGroup();
	
	/* CoG */
	private TransformGroup cogTransG = new TransformGroup (new Transform3D());
	/**
	 * Gets a new trail on every update, so it needs the child write and extend capabilities that
	 * the constructor sets.
	 */
	private BranchGroup cogTrail = new BranchGroup();
	private Switch cogSwitch = new Switch();
	private Switch cogTrailSwitch = new Switch();

	public SegmentPointTop3D(SegmentPointTop corePoint, BranchGroup sceneGraphRootGroup) {
		super();
		
		// Passing a null parent keeps the point's length group unattached; the constructor puts it
		// under transG instead.
		init(corePoint ,null);
		// Must be set before createCoGTrans on the next lines, which reads the CoG from coreTop.
		this.coreTop = corePoint;
		
    	// Renders its children in the order they are added: the CoG sphere, then the trail, then
    	// the body.
    	OrderedGroup og = new OrderedGroup();
    	
    	// CoG
    	cogTransG = createCoGTrans();
    	cogSwitch.addChild(cogTransG);
    	cogSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    	og.addChild(cogSwitch);
    	
    	// CoG Trail
    	cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    	cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    	cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    	cogTrail.setCapability(BranchGroup.ALLOW_DETACH);
    	cogTrailSwitch.addChild(cogTrail);
    	cogTrailSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    	og.addChild(cogTrailSwitch);
    	
		cogSwitch.setWhichChild(0);
		cogTrailSwitch.setWhichChild(0);

    	// Set up Model Transformations
		transG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transG.addChild(transLenG);

        objRoot.setCapability(BranchGroup.ALLOW_DETACH);
		og.addChild(transG);
		objRoot.addChild(og);
		// All capabilities are set before compile and before the group goes live, because most of
		// them can't be changed after that.
		objRoot.compile();
		
		this.sceneGraphRootGroup = sceneGraphRootGroup;
		
		sceneGraphRootGroup.addChild(objRoot);
		
		// Places the body, the CoG sphere and the trail at time 0 before the first frame is drawn.
		update(0);
		if(SegmentPoint.a)
		SegmentPoint3D.flag=!SegmentPoint3D.flag;
	}

	public void destruct() {
		sceneGraphRootGroup.removeChild(objRoot);
		
		super.destruct();
		coreTop = null;
		sceneGraphRootGroup = null;
	}
	
	public SegmentPointTop getCoreTop () { return coreTop; }
	
	@Override
	public void update (double atTime) {
		// The CoG sphere only moves when getCoG returns a point; if it returns null, the sphere
		// stays where it was.
		Point3d _cogPoint = coreTop.getCoG(atTime);
		if(!flag)
		{
			if (_cogPoint != null) {  // translation of CoG-sphere
				Transform3D cogT = new Transform3D();
				cogT.setTranslation(new Vector3d(_cogPoint));
				cogTransG.setTransform(cogT);
			}

			createCoGTrail(cogTrail);
		}
		Vector3d _t = coreTop.getTranslation(atTime);//translation

		// Core units are scaled to scene units, so a translation of 150 becomes 1.5.
		_t.scale(0.01);

		trans.setTranslation(_t);
		transG.setTransform(trans);
		

		super.update(atTime);
	}
	
	/**
	 * renew cog sphere position
	 * @param atTime  reference position
	 */
	public void updateCog(double atTime) {
		Tuple3d _cogPoint = null;
		// Clearing the cache and recomputing the CoG happen as one step for any other thread that
		// locks the same coreTop.
		synchronized (coreTop) {
			coreTop.clearCached3DPoint(true);
			_cogPoint = coreTop.calcCoG(atTime);
			_cogPoint.scale(0.01);
		}
		Transform3D cogT = new Transform3D();
		cogT.setTranslation (new Vector3d(_cogPoint));
		cogTransG.setTransform(cogT);
	}

	private TransformGroup createCoGTrans() {
		Point3d ppoint = coreTop.getCoG(0);
		// The CoG at time 0 must exist, since the sphere's first position comes from it.
		Utils.kassert(ppoint != null);

		Transform3D t3d = new Transform3D();
		t3d.setTranslation(new Vector3d(ppoint));
		TransformGroup tg = new TransformGroup(t3d);

		Appearance app = new Appearance();
		Color3f objColor = new Color3f(1.0f, 0.0f, 0.0f);  //color
		ColoringAttributes c = new ColoringAttributes();
		c.setColor(objColor);
		app.setColoringAttributes(c);
		Material material = new Material();
		material.setDiffuseColor( objColor);

		tg.addChild(new Sphere(0.04f, app));
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		return tg;
	}

	private void createCoGTrail (BranchGroup trail) {
		if(flag)
			trail.removeAllChildren();
		else
			if(trail.numChildren()>0)
				trail.removeAllChildren();

		double time = coreTop.getMaxTime ();
		double timeStart = coreTop.getMinTime ();
		if(!flag)
			if(time<=timeStart)
			return;
		
		// For example, a range of 0 to 2 gives z = 30, so 30 samples 1/15 apart plus the exact end
		// point make 31 vertices.
		int z  = (int)((time - timeStart) * 15);   // number of trail samples, 15 per time unit

		// A range shorter than 1/15, such as 0.05, gives 0 here and is raised to one segment.
		if(!flag)
		if(z<1) z = 1;

		int stripCountArray [] =new int[1];
		stripCountArray[0]=z+1;

		// A single strip joins all z+1 vertices in order.
		GeometryArray polyline = new LineStripArray(z+1,1, stripCountArray);

		for(int i = 0; i<z;i++) {
			Point3d point = coreTop.getCoG(timeStart);
			if(!flag)
			polyline.setCoordinate(i, point);
			timeStart+=0.06666667f;   // time step of 1/15
		}
		// The last vertex uses the exact end time, so float steps that add up a little off can't
		// move the trail's end.
		Point3d point = coreTop.getCoG(time);
		
		polyline.setCoordinate(z, point);

		Appearance polyapp = new Appearance();
		Color3f color = new Color3f(1.0f, 1.0f, 1.0f); // determine the appearance of the polyset
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(color);
		polyapp.setColoringAttributes(ca);

		LineAttributes lineAtt = new LineAttributes();
		lineAtt.setLineWidth(5.0f);
		lineAtt.setLineAntialiasingEnable(true);
		polyapp.setLineAttributes(lineAtt);

		Shape3D filledPolygon = new Shape3D(polyline, polyapp);


		BranchGroup bg = new BranchGroup();
		bg.addChild(filledPolygon);
		// Allows removeAllChildren to take this shape out of the live trail on the next rebuild.
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		trail.addChild(bg);
	}

	public void cogOn() {
		cogSwitch.setWhichChild(0);
	}

	public void cogOff() {
		cogSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	public void cogTrailOn() {
		cogTrailSwitch.setWhichChild(0);
	}

	public void cogTrailOff() {
		cogTrailSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	/**
	 * draw projected CoG
	 */
	public void drawCoG(Canvas3D canvas, double atTime) {
		if (canvas == null) return;

		Point3d cog3DPoint = coreTop.getCoG(atTime);
		// draw 2D point on canvas
		Point3d eye = new Point3d();
		Point2d eye2d = new Point2d();
		Transform3D projectionMat = new Transform3D();

		canvas.getCenterEyeInImagePlate(eye);
		// The CoG goes from virtual world space to the image plate, and then to a pixel position
		// on the canvas.
		canvas.getVworldToImagePlate(projectionMat);

		projectionMat.transform(cog3DPoint);
		canvas.getPixelLocationFromImagePlate(cog3DPoint, eye2d);
		Point cog2DPoint = new Point((int) eye2d.x, (int) eye2d.y);

		int dotSize = 15;

		J3DGraphics2D g2d = canvas.getGraphics2D();
		g2d.setColor (Color.RED);
		// Subtracting half the 15-pixel size, 7 by integer division, centres the dot on the
		// projected point.
		g2d.fillOval (cog2DPoint.x - dotSize/2, cog2DPoint.y - dotSize/2, dotSize, dotSize);
		g2d.flush (false);
	}

	
	/**
	 * used when dynamic J3D bodyScaling
	 */
	public void updateBodyScale() {
		super.updateScaleLen();
		getCoreTop().set3DUpdated();
	}

	/**
	 * used when dynamic J3D bodyScaling
	 */
	public void updateTransLen() {
		SegmentJoint[] children = coreTop.getChildJoints();
		for (int i = 0; i < children.length; i++) {
			// Child joints and core child joints are matched by index, so both arrays must be in
			// the same order and of the same length.
			childJoints[i].updateTransLen (children[i]);
		}
	}
	
	public TransformGroup getTranslationGroup()
	{
		return transG;
	}
}
