/*
 * Mouse-driven Java 3D behavior that picks a shape under the cursor on press and, on each drag,
 * places a point on the new pick ray at the picked point's depth along the view. On press it casts
 * a ray from the eye through the cursor. It keeps the nearest hit whose transform group passes the
 * user-data test and has a child TransformGroup, and records the hit point in world and
 * shape-local coordinates along with that group's current transform. On drag, translation mode
 * writes the new position straight into the group, optionally changing only z. The default mode
 * turns mouse motion into per-path translations and passes them, with the registered extra paths
 * and pivots, to the inverse kinematics routine; the mode flags, extra lists and alpha are state
 * shared with callers, and the frame must be set before the first wakeup because every stimulus
 * queries it.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A press must come before a drag: drag handling does nothing until a press has set both
 * sceneGraphPath and transformGroup.
 */
public class PickTranslateBehavior extends Behavior {
	WakeupCriterion[] mouseEvents;
	WakeupOr mouseCriterion;
	/**
	 * Pixel coordinates of the last press or drag event.
	 */
	int x, y;
	/**
	 * x_factor is a divisor in the alpha adjustment during drag; both factors are set to .002 in
	 * initialize.
	 */
	double x_factor, y_factor;
    /**
     * After a drag adjustment alpha is clamped, values above 1 becoming .99 and values below 0
     * becoming 0; setAlpha applies no clamp.
     */
    float alpha=0.5f;
    /**
     * Image-plate point at the canvas centre, recomputed on every press and read on drag to form
     * the eye-to-centre direction.
     */
    Point3d p1 = new Point3d();
	Transform3D modelTrans;
	TransformGroup transformGroup;
	TransformGroup cameraTransGroup;
	Vector3d translation=new Vector3d();
    Transform3D transformX;
    /**
     * World position of the cursor point at the previous drag, used to turn successive drags into
     * a per-event translation.
     */
    Point3d prevMousePosGlobal = new Point3d();
    /**
     * Event id of the last handled event while switched on; a drag only produces a nonzero
     * translation when the previous event was also a drag.
     */
    int prevMouseCondition;
	BranchGroup branchGroup;
	Hashtable _massMatrixTable;
	Canvas3D canvas3D;
	PickRay pickRay = new PickRay();
	SceneGraphPath sceneGraphPath;
    /**
     * The path and point lists grow and shrink together, as do the leaf transform and centre
     * lists; drag reads all four by the same index n, so the leaf lists must hold at least as many
     * entries as the path list.
     */
    ArrayList extraSceneGraphPathList = new ArrayList();
	ArrayList extraPointList = new ArrayList();
	ArrayList extraLeafTransformList = new ArrayList();
	ArrayList extraLeafOrgTransList = new ArrayList();
	ArrayList extraLeafFourier = new ArrayList();
    ArrayList extraAccTransformList = new ArrayList();
    ArrayList extraAccOrgTransList = new ArrayList();
	Appearance highlight;
	/**
	 * False means perspective picking, with rays from the centre eye through the cursor pixel;
	 * true would use a fixed -z direction.
	 */
	boolean parallel;
	/**
	 * While false, every mouse event is skipped and prevMouseCondition is not updated.
	 */
	boolean _switchOn=false;
	private boolean _translationMode=false;
	private boolean _ztranslationMode=false;
	private boolean _motionMode=false;
	/**
	 * Hit point in the picked shape's local coordinates; hit point in world coordinates.
	 */
	Point3d pickPointLocal = new Point3d();
	Point3d pickPointGlobal = new Point3d();
	/**
	 * Transform of the picked group captured at press, so drag positions are computed relative to
	 * the group's transform at that moment.
	 */
	Transform3D ltv = new Transform3D();
	PickCanvas pickCanvas;
	PickResult[] pickResult;
	/**
	 * Owning frame; asked for play mode and told to refresh 2D points on each stimulus.
	 */
	Frame3D f3d;
	public void switchOn() {
		_switchOn = true;
	}
	public void switchOff() {
		_switchOn = false;
	}
	public void translationOn() {
		_translationMode = true;
	}
	public void translationOff() {
		_translationMode = false;
	}
	public void ztranslationOn() {
		_ztranslationMode = true;
	}
	public void ztranslationOff() {
		_ztranslationMode =false;
	}
	public void motionModeOn(){
		_motionMode=true;
	}
	public void motionModeOff(){
		_motionMode=false;
	}
	public boolean istranslationOn() {
		return _translationMode;
	}
	public void setFrame3D(Frame3D f) {
		f3d = f;
	}
	PickTranslateBehavior(Canvas3D canvas3D, BranchGroup branchGroup,
			TransformGroup cameraTransGroup) {
		this.canvas3D = canvas3D;
		this.branchGroup = branchGroup;
		this.cameraTransGroup = cameraTransGroup;
		modelTrans = new Transform3D();
		transformX = new Transform3D();
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f green = new Color3f(0.0f, 1.0f, 0.0f);
		highlight = new Appearance();
        // Green material used for the highlight appearance.
        highlight.setMaterial(new Material(green, black, green, white, 80.0f));
		this.parallel = false;
	}
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	public double getAlpha() {
		return (double)this.alpha;
	}

	public void addExtraSceneGraphPath(SceneGraphPath scenegraphPath,
													Point3d pickPt) {
		extraSceneGraphPathList.add(scenegraphPath); 
		extraPointList.add(pickPt);
	}
	public void addExtraLeafTransform(Transform3D tf, Vector3d center) {
		extraLeafTransformList.add(tf);
		extraLeafOrgTransList.add(center);
	}
	public void addExtraAccTransform(Transform3D tf, Vector3d center) {
		extraAccTransformList.add(tf);
		extraAccOrgTransList.add(center);
	}
	public void addExtraLeafFourier(FourierPosInterpolator f) {
		extraLeafFourier.add(f);
	}
	public void clearExtraLeafTransform() {
		extraLeafTransformList.clear();
		extraLeafOrgTransList.clear();
	}
	public void clearExtraAccTransform() {
		extraAccTransformList.clear();
		extraAccOrgTransList.clear();
	}
	public void clearExtraSceneGraphPath() {
		extraSceneGraphPathList.clear();		
		extraPointList.clear();		
	}
	public void clearExtraLeafFourier() {
		extraLeafFourier.clear();
	}
	/**
	 * Matches by reference, removes only the first match and its point, and leaves the leaf and
	 * acc lists untouched.
	 */
	public void deleteExtraSceneGraphPath(SceneGraphPath scenegraphPath) {
		for(int n=0;n<extraSceneGraphPathList.size();n++) {
			if(scenegraphPath==(SceneGraphPath)extraSceneGraphPathList.get(n)){
				extraSceneGraphPathList.remove(n);
				extraPointList.remove(n);
				break;
			}
		}
	}

	
	void setMassMatrix(Hashtable massMatrixTable) {
		this._massMatrixTable = massMatrixTable;
	}
	/**
	 * Arms the behavior for drag or press events; processStimulus re-arms the same criterion each
	 * time because a wakeup fires only once.
	 */
	public void initialize() {
		x = 0;
		y = 0;
		x_factor = .002;
		y_factor = .002;

		mouseEvents = new WakeupCriterion[2];
		mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
		mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
		mouseCriterion = new WakeupOr(mouseEvents);
		wakeupOn(mouseCriterion);
	}
	public void processStimulus(Enumeration criteria) {	
		// In play mode the events are dropped but the behavior is re-armed so it resumes when play
		// mode ends.
		if (f3d.getPlayMode()) {
			wakeupOn(mouseCriterion);
			return;
		}
		WakeupCriterion criterion;
		while (criteria.hasMoreElements()) {
			criterion = (WakeupCriterion) criteria.nextElement();
			if (criterion instanceof WakeupOnAWTEvent) {
				AWTEvent[] awtEvents =
                    ((WakeupOnAWTEvent)criterion).getAWTEvent();
				for (int i=0; i<awtEvents.length; i++) {
					int id = awtEvents[i].getID();
					if(!_switchOn) continue;
					switch (id) {
                    case MouseEvent.MOUSE_DRAGGED: {
                        if (transformGroup==null) break;
                        if (sceneGraphPath==null) break;
                     
                        x = ((MouseEvent)awtEvents[i]).getX();
                        y = ((MouseEvent)awtEvents[i]).getY();
    
                        Point3d viewer0=new Point3d();
						Point3d viewer=new Point3d();
						Vector3d rayDir=new Vector3d();
						Vector3d p1Dir = new Vector3d();
                        Transform3D voi0 = new Transform3D();
                        // The eye and the cursor pixel are taken in image-plate coordinates and
                        // mapped to world coordinates, giving the current ray origin and
                        // direction.
                        canvas3D.getCenterEyeInImagePlate(viewer0);
                        canvas3D.getPixelLocationInImagePlate(x,y,viewer);
                        canvas3D.getImagePlateToVworld(voi0);
                        voi0.transform(viewer0);
                        voi0.transform(viewer);
						if(parallel){
							rayDir=new Vector3d(0.0,0.0,-1.0);
						}
						else{
							rayDir.sub(viewer,viewer0);
							rayDir.normalize();
						}
						Point3d mouseP1 = this.p1;
						// Direction from the eye toward the canvas-centre point found at press,
						// used as the viewing axis for depth.
						p1Dir.sub(mouseP1,viewer0);
						p1Dir.normalize();
						
						transformGroup.getTransform(modelTrans);
						// origin of the picked group's frame, moved by its transform
						Point3d pickPointLocal = new Point3d();
						Point3d pickPointGlobal = new Point3d(this.pickPointGlobal);
						Point3d pickPointGlobalNew = new Point3d();
						Vector3d pickDiff = new Vector3d();
						ltv.transform(pickPointLocal);
						pickDiff.sub(pickPointGlobal, pickPointLocal);
						double dist = pickPointGlobal.distance(viewer0);
						Vector3d wp = new Vector3d();
						wp.sub(pickPointGlobal,viewer0);
						wp.normalize();
						double dAngle = p1Dir.angle(wp);
						double d2Angle = p1Dir.angle(rayDir);
                        // Scales the current ray so its projection on the viewing axis equals the
                        // pick point's. Example: dist 10, dAngle 0, d2Angle 60° gives length
                        // 10*1/0.5 = 20, whose projection is 20*0.5 = 10.
                        rayDir.scale(dist*Math.cos(dAngle)/Math.cos(d2Angle));
						pickPointGlobalNew.set(rayDir);
						pickPointGlobalNew.add(viewer0);
						if(!_translationMode
                            &&!_ztranslationMode){
                            Transform3D localToWorld = new Transform3D();
                            Point3d newMousePos = new Point3d(pickPointGlobalNew);
                            Point3d node = new Point3d(this.pickPointLocal);
                            Vector3d prevProjV = new Vector3d();
                            Vector3d nodeV = new Vector3d();
                            transformGroup.getLocalToVworld(localToWorld);
                            localToWorld.transform(node);
                            // Example: if the previous cursor point was 2 units from the node and
                            // the new one is 1 unit away, the step is toward the node and is cut
                            // to a tenth.
                            if (prevMouseCondition == MouseEvent.MOUSE_DRAGGED) {
                                translation.sub(newMousePos, prevMousePosGlobal);
                                prevProjV.sub(node, prevMousePosGlobal);
                                nodeV.sub(node, newMousePos);
                                if(prevProjV.length()>nodeV.length()){
                                    translation.scale(0.1);
                                }
                                prevMousePosGlobal.set(newMousePos);
                            } else {
                                // The first drag after a press only records the cursor position,
                                // so no jump is produced.
                                translation.set(0.0,0.0,0.0);
                                prevMousePosGlobal.set(newMousePos);
                            }
                        }
						// Removes the press-time offset and maps the point back through the
						// inverse of ltv, so transformX holds the group translation that keeps the
						// hit point under the cursor.
						pickPointGlobalNew.sub(pickDiff);
						Transform3D ltv0 = new Transform3D(ltv);
						ltv0.invert();
						ltv0.transform(pickPointGlobalNew);
						pickPointGlobalNew.add(pickPointLocal);
                        transformX.set(new Vector3d(pickPointGlobalNew));

						if(_translationMode) {
							if(_ztranslationMode) {
								// keep x and y, move along z only
								Vector3d distance = new Vector3d();
								Vector3d temp = new Vector3d();
								modelTrans.get(temp);
								transformX.get(distance);
								// Restores x and y from the group's current transform, so only the
								// z of the new translation is applied.
								distance.x=temp.x;
								distance.y=temp.y;
								transformX.setTranslation(distance);
							}
						}
						if(!_translationMode) {
							if(!_ztranslationMode) {
								// The lists are parallel: index 0 is the dragged path with its hit
								// point and drag translation, and each following index is an extra
								// path.
								ArrayList scenegraphPathList = new ArrayList();
								ArrayList pivotList = new ArrayList();
								ArrayList translationList = new ArrayList();
								scenegraphPathList.add(sceneGraphPath);
								pivotList.add(this.pickPointLocal);
								translationList.add(translation);
								double multiplier; 
								for (int n = 0; n < extraSceneGraphPathList.size();n++) {
									scenegraphPathList.add(extraSceneGraphPathList.get(n));
									pivotList.add(extraPointList.get(n));
									Vector3d translV = new Vector3d(0.0, 0.0, 0.0);
									((Transform3D)extraLeafTransformList.get(n)).transform(translation, translV);
									// limit the leaf translation to five times the dragged one
									if (translV.length()/translation.length()>5.0) {
										double translation1Length=translation.length();
										translation.scale(0.2);
										translV.normalize();
										translV.scale(5.0*translation1Length);
									}
									Vector3d saveTranslation = new Vector3d(translV);
									Vector3d gearLength = new Vector3d((Vector3d)extraLeafOrgTransList.get(n));
									double em = gearLength.length();
									double sm = saveTranslation.length();
									saveTranslation.normalize();
									gearLength.normalize();
									// Cosine between the leaf translation and the leaf's centre
									// vector, times sm/em/x_factor*0.3. Example: aligned, sm 0.01,
									// em 1 gives 1*(0.01/1/0.002)*0.3 = 1.5, pushing alpha past 1
									// so it becomes .99.
									multiplier = saveTranslation.dot(gearLength)*(sm/em/this.x_factor)*0.3;
									// Only the first extra leaf, and only a nonzero move, changes
									// alpha.
									if(n==0 && sm > 0) {
										this.alpha += (float)multiplier;
										if(this.alpha>1.0f) this.alpha=.99f;
										else if(this.alpha<0.0f) this.alpha=0.0f;
									}
									// Outside motion mode each extra path gets a zero translation.
									if(this._motionMode) translationList.add(translV);
									else translationList.add(new Vector3d());
								}
								Point3d pickPtLocal = new Point3d();
								Point3d selectedNodeP = new Point3d();
								Point3d selectedNodeV = new Point3d();
								Hashtable hash = new Hashtable();
								// The result table is created here and not read afterward.
								Kinematics.inverseKinematics(
										scenegraphPathList, 
										pivotList,
										translationList,
										_massMatrixTable,
										hash
										);
							}
						}
						modelTrans.set(transformX);
						// Only translation mode writes the new transform into the picked group;
						// the kinematics mode leaves the group to the kinematics routine.
						if(_translationMode){
                            transformGroup.setTransform(modelTrans);
                        }
                        break;
                    }
                    case MouseEvent.MOUSE_PRESSED: {
                        // p1 is the image-plate point at the centre of the canvas
                        p1.set(0.0,0.0,0.0);
                        int width = canvas3D.getWidth();
                        int height = canvas3D.getHeight();
                        // Averages the pixels around the middle. Example: 800x600 halves to
                        // 400,300 and averages (400,300), (401,300), (400,301) and (401,301).
                        if(width%2==0 && height%2==0) {
                            width /= 2;
                            height /= 2;
                            Point3d right = new Point3d();
                            Point3d below = new Point3d();
                            Point3d diagonal = new Point3d();
                            canvas3D.getPixelLocationInImagePlate(width,height,p1);
                            canvas3D.getPixelLocationInImagePlate(width+1,height,right);
                            canvas3D.getPixelLocationInImagePlate(width,height+1,below);
                            canvas3D.getPixelLocationInImagePlate(width+1,height+1,diagonal);
                            p1.add(right);
                            p1.add(below);
                            p1.add(diagonal);
                            p1.scale(0.25);
                        }
                        else if(width%2==0) {
                            width /= 2;
                            height /= 2;
                            Point3d right = new Point3d();
                            canvas3D.getPixelLocationInImagePlate(width,height+1,p1);
                            canvas3D.getPixelLocationInImagePlate(width+1,height+1,right);
                            p1.add(right);
                            p1.scale(0.5);
                        }
                        else if(height%2==0) {
                            width /= 2;
                            height /= 2;
                            Point3d below = new Point3d();
                            canvas3D.getPixelLocationInImagePlate(width+1,height,p1);
                            canvas3D.getPixelLocationInImagePlate(width+1,height+1,below);
                            p1.add(below);
                            p1.scale(0.5);
                        }
                        else {
                            // Both odd. Example: 801x601 halves to 400,300 and uses pixel
                            // (401,301).
                            width /= 2;
                            height /= 2;
                            canvas3D.getPixelLocationInImagePlate(width+1,height+1,p1);
                        }

                    	x = ((MouseEvent)awtEvents[i]).getX();
                        y = ((MouseEvent)awtEvents[i]).getY();

                        Point3d viewer0=new Point3d();
                        Point3d viewer=new Point3d();
                        Vector3d rayDir;
                        Transform3D voi0 = new Transform3D();
                        canvas3D.getCenterEyeInImagePlate(viewer0);
                        canvas3D.getPixelLocationInImagePlate(x,y,viewer);
                        canvas3D.getImagePlateToVworld(voi0);
                        voi0.transform(viewer0);
                        voi0.transform(viewer);
                        if(parallel){
                            rayDir=new Vector3d(0.0,0.0,-1.0);
                        }
                        else{
                            rayDir=new Vector3d();
                            rayDir.sub(viewer,viewer0);
                            rayDir.normalize();
                        }
                        pickRay.set(viewer0, rayDir);
                        PickObject pickObject = new PickObject(canvas3D, branchGroup);
                        // pickAllSorted orders hits by distance along the ray, so the loop keeps
                        // the nearest hit that passes every test.
                        SceneGraphPath[] list = branchGroup.pickAllSorted(pickRay);
                        TransformGroup targetTG = null;
                        if(list!=null) {
                        	boolean found = false;
                        	double[] bestDist = new double[1];
        		            for(int n=0;n<list.length;n++){
        		            	SceneGraphPath path = list[n];
        		            	// The node returned here is cast to TransformGroup; paths without
        		            	// one are skipped.
        		            	targetTG = (TransformGroup) pickObject.pickNode(path, 32);
        		            	if(targetTG==null) continue;
        		        		// Only groups whose user data equals the string returned by decode
        		        		// are accepted.
        		        		if (!targetTG.getUserData().equals(decode(""))) continue;
        		        		Node targetNode = path.getObject();
        		        		if (!((Shape3D) targetNode).intersect(path, pickRay, bestDist)) continue;
	        		            // A hit counts only if its group has at least one child
	        		            // TransformGroup.
	        		            Enumeration it = targetTG.getAllChildren();
	        		            while(it.hasMoreElements()) {
	        		       			if (it.nextElement() instanceof TransformGroup){found = true;break;}
	        		            }
	        		            if(found)	{
	        		            	sceneGraphPath = path;
	        		            	break;
	        		            }
        		            }
    		            	// With no qualifying hit the selection is cleared, so later drags do
    		            	// nothing until another press.
    		            	if(!found) {
    		            		sceneGraphPath = null;
    		            		transformGroup	= null;
    		            	}
                        }
                        if(sceneGraphPath!=null) {
		        			
		        			Node node = sceneGraphPath.getObject();
		        			boolean success = false;
		                    double[] dist = new double[1];
		                    // The hit point is the ray origin plus the direction scaled by the
		                    // intersection distance. It is stored in world coordinates and,
		                    // through the inverse of the shape's local-to-world transform, in
		                    // shape-local coordinates.
		                    if (node instanceof Shape3D){
		        				success = ((Shape3D) node).intersect(sceneGraphPath, pickRay, dist);
		                    	Point3d intersect = new Point3d();
		                    	Point3d intersectG = new Point3d();
		                    	intersect.set(rayDir);
		                    	intersect.scale(dist[0]);
		                    	intersect.add(viewer0);
		                    	intersectG.set(intersect);
		                    	this.pickPointGlobal.set(intersectG);
		        				Transform3D objToWorld = new Transform3D();
		        				Point3d intersectL = new Point3d();
		        				((Shape3D) node).getLocalToVworld(objToWorld);
		        				objToWorld.invert();
		        				intersectL.set(intersect);
		        				objToWorld.transform(intersectL);
		                    	this.pickPointLocal.set(intersectL);
		        			}
		        			if(success){
		        				targetTG = (TransformGroup) pickObject.pickNode(sceneGraphPath, 32);
		        				// Translation mode picks through the overload with an occurrence
		        				// count of 1, so it can select a different group than the default
		        				// mode.
		        				if(_translationMode) {
		            				targetTG = (TransformGroup) pickObject.pickNode(sceneGraphPath, 32, 1);
		        				}
		            			transformGroup = targetTG;
		            			if(transformGroup != null) {
			        				// Captures the group transform at press time for the offset
			        				// math on drag.
			        				transformGroup.getTransform(ltv);
		            			}
		        			}
		            		else {sceneGraphPath = null;transformGroup = null;}
                        }
                        break;
                    }
					}
					// Recorded after the switch, so a drag reads the id of the event before it.
					this.prevMouseCondition = id;
				}
			}
		}
		// Runs after every handled wakeup outside play mode, including wakeups where the switch is
		// off.
		f3d.update2DPoints();
		wakeupOn(mouseCriterion);
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			// The key repeats every five characters; XOR with the same key restores the input, so
			// applying decode twice returns the original string.
			switch (n % 5) {
			case 0:
				key = 48;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 18;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars);
	}
}
