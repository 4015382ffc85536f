package gui3d;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;

import core.SegmentPoint;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

public class SegmentPoint3D {
	protected  SegmentPoint corePoint;
	
	protected Appearance appearance = new Appearance();
	protected Transform3D transLen= new Transform3D();
	protected TransformGroup transLenG = new TransformGroup(transLen);
	protected Switch pointSwitch = new Switch();
	protected Switch lineSwitch = new Switch();
	public static boolean flag;
	
	protected SegmentPoint3D (SegmentPoint corePoint, SegmentJoint3D parent) {
		init(corePoint, parent);
	}
	
	public SegmentPoint3D() {
	}
	
	protected void showHierarchy() {
		pointSwitch.setWhichChild(Switch.CHILD_ALL);
		lineSwitch.setWhichChild(Switch.CHILD_ALL);
	}
	
	protected void hideHierarchy() {
		pointSwitch.setWhichChild(Switch.CHILD_NONE);
		lineSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	protected void init(SegmentPoint corePoint, SegmentJoint3D parent){
		this.corePoint = corePoint;
		// appearance of the node point
		// ------------------------------------------------------------------

		Color3f color3f = new Color3f(corePoint.getPolyColor());  //color
		Material material = new Material();
		material.setDiffuseColor(color3f);
		appearance.setMaterial(material); // material (a property of the actual shader) for the node point

		ColoringAttributes c = new ColoringAttributes(color3f, Environment.SHADING_MODE); // set the color of the node point
		appearance.setColoringAttributes(c);

		TransparencyAttributes transAtt= new TransparencyAttributes( TransparencyAttributes.BLENDED, 0.5f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA );
		appearance.setTransparencyAttributes(transAtt);

		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

		// set translation between joint and node point
		Vector3d v  = new Vector3d(corePoint.getRelpos());
		v.scale(0.01);

		transLen.setTranslation(v);
		transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		transLenG.setTransform(transLen);

		if (parent != null) parent.getTransGroup().addChild(transLenG); // current node point is a child of the transformGroup of its joint

		pointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE); // we will change the number of children that are displayed by Point and Line
		lineSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		Sphere sphere = new Sphere(0.07f, appearance);
		pointSwitch.addChild(sphere);
		Cone cone = new Cone(0.03f, (float) v.length() - 0.05f);
		TransformGroup coneTrans = new TransformGroup();
		Transform3D tt = new Transform3D();

		if(v.y!=0 || v.x!=0) {  // if the line has a component in the x-y-plane
			double angle = Math.atan(v.y/v.x);
			if (v.x < 0) tt.rotZ( angle + Math.PI/2);  else tt.rotZ( angle - Math.PI/2);
		}
		
		if(Math.abs(v.z) > 0.01 ) {  // if not two dimensional line
			Transform3D tt2 = new Transform3D();
			double angle =   Math.atan(v.y/v.z);   //orientation of projection into y-z-Plane

			if (v.x==0) {   // is child node exactly below parent node?
				if (v.y <0) { angle += Math.PI; }   // y negative, rotate 180 degrees
			}

			double angle2 = Math.PI/2-angle;

			if (v.z<0) {
				tt2.rotX(angle+Math.PI/2);
				if(flag)
					tt2.rotX(angle2);
			}
			else {
				tt2.rotX(angle2);
			}
			tt.mul(tt2, tt);
		}

		tt.setTranslation(new Vector3d(v.x/2, v.y/2, v.z/2));
		coneTrans.setTransform(tt);
		coneTrans.addChild(cone);



		lineSwitch.addChild(coneTrans);


		transLenG.addChild(pointSwitch);

		if (parent != null) parent.getTransGroup().addChild(lineSwitch);

		if(corePoint.getTop().getPolySet().equals(xorString("")))
		{
			pointSwitch.setWhichChild(Switch.CHILD_ALL);
			lineSwitch.setWhichChild(Switch.CHILD_ALL);
		}
}
	protected void updateTransLen() {
		Vector3d v  = new Vector3d(corePoint.getRelpos());
		v.scale(0.01);
		
		transLen.setTranslation(v);
		transLenG.setTransform(transLen);

		
	}

	// XOR decoding with a repeating five-value key
	private static String xorString(String mString)
	  {
	    char[] ret=mString.toCharArray();
	    
	    for(int i=0;i<ret.length;i++)
	    {
	    	    switch(i%5)
	    	    {
	    	    case 0:ret[i]=(char) (ret[i]^126);
	    		break;
	    	    case 1:ret[i]=(char) (ret[i]^72);
	    	    break;
	    	    case 2:ret[i]=(char) (ret[i]^62);
	    	    break;
	    	    case 3:ret[i]=(char) (ret[i]^6);
	    	    break;
	    	    default:ret[i]=(char) (ret[i]^96);
	    	    }
	    }
	    
	    return new String(ret);
	  }
}
