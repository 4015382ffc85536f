/*
 * Lets the user pick a body segment in a Java 3D scene with the mouse and rotate it by dragging. A
 * mouse press casts a ray from the eye through the pixel and picks the closest TransformGroup. A
 * segment-table lookup and name check decide whether that group is kept in transformGroup, and the
 * group's marker switches are then resized and shown. Later drags rotate that group's transform by
 * the horizontal pointer movement, and release hides the markers again. Events are acted on only
 * after switchOn, and setFrame3D must be called first because every stimulus queries f3d.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PickRotateBehavior extends Behavior {
    /**
     * Drag, press and release criteria, OR-ed into mouseCriterion; Java 3D wakeup conditions fire
     * once, so every exit from processStimulus re-arms it.
     */
    WakeupCriterion[] mouseEvents;
    WakeupOr mouseCriterion;

    /**
     * x/y hold the current pointer; x_last/y_last are set on press and after each drag step, so
     * each drag rotates only by the movement since the previous event.
     */
    int x;
    int y;
    int x_last;
    int y_last;

    double x_angle;
    double y_angle;

    /**
     * Pixels-to-radians factors, both 0.005 after initialize: a 20-pixel horizontal drag gives 20
     * * 0.005 = 0.1 rad.
     */
    double x_factor;
    double y_factor;

    /**
     * Scratch transforms allocated once in the constructor and reused across events.
     */
    Transform3D modelTrans;
    Transform3D transformX;
    Transform3D transformY;
    Transform3D currXform;
    Transform3D cameraTrans;

    /**
     * Group chosen on the last press; null means nothing is rotated and drag and release events
     * are skipped.
     */
    TransformGroup transformGroup;
    TransformGroup cameraTransGroup;
    BranchGroup branchGroup;

    Canvas3D canvas3D;

    PickRay pickRay = new PickRay();
    SceneGraphPath[] sceneGraphPath;

    Appearance highlight;
    boolean parallel;
    boolean _switchOn = false;
    /**
     * Wraps a table mapping a picked TransformGroup to its BodySegment; it is read through
     * get().get(group).
     */
    PolygonBody.HashtableWrapper _groupSegmentTable;
    Frame3D f3d;

    /**
     * Set by the switch*Restrict methods; it picks the rotation axis for drags and which marker
     * child a press shows.
     */
    String flag_Restrict = "";

    public void switchOn() {
        _switchOn = true;
    }

    public void switchOff() {
        _switchOn = false;
    }

    public void setFrame3D(Frame3D f3d) {
        this.f3d = f3d;
    }

    /**
     * Only stores the scene references and builds the green highlight material (shininess 80);
     * wakeup setup waits for initialize.
     */
    PickRotateBehavior(Canvas3D canvas3D,
                       BranchGroup branchGroup,
                       TransformGroup cameraTransGroup,
                       PolygonBody.HashtableWrapper _groupSegmentTable) {

        this._groupSegmentTable = _groupSegmentTable;
        this.canvas3D = canvas3D;
        this.branchGroup = branchGroup;
        this.cameraTransGroup = cameraTransGroup;

        modelTrans = new Transform3D();
        transformX = new Transform3D();
        transformY = new Transform3D();
        currXform = new Transform3D();
        cameraTrans = new Transform3D();

        Color3f specular = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f emissive = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f green = new Color3f(0f, 1f, 0f);

        highlight = new Appearance();
        highlight.setMaterial(new Material(green, emissive, green, specular, 80f));

        parallel = false;
    }

    /**
     * Called by Java 3D when the behavior goes live; resets the pointer state, sets the factors
     * and arms the first wakeup.
     */
    public void initialize() {
        x = 0;
        y = 0;
        x_last = 0;
        y_last = 0;
        x_angle = 0;
        y_angle = 0;
        x_factor = 0.005;
        y_factor = 0.005;

        mouseEvents = new WakeupCriterion[3];
        mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);

        mouseCriterion = new WakeupOr(mouseEvents);
        wakeupOn(mouseCriterion);
    }

    public void processStimulus(Enumeration criteria) {
        // In play mode, events are dropped unread and update2DPoints is not called; only the
        // wakeup is re-armed.
        if (f3d.getPlayMode()) {
            wakeupOn(mouseCriterion);
            return;
        }

        while (criteria.hasMoreElements()) {
            WakeupCriterion theEvt = (WakeupCriterion) criteria.nextElement();
            if (!(theEvt instanceof WakeupOnAWTEvent))
                continue;

            AWTEvent[] events = ((WakeupOnAWTEvent) theEvt).getAWTEvent();
            for (int i = 0; i < events.length; i++) {
                int id = events[i].getID();
                // With the switch off, every event is skipped, but the stimulus still ends with
                // update2DPoints.
                if (!_switchOn)
                    continue;

                if (id == MouseEvent.MOUSE_DRAGGED) {
                    if (transformGroup == null)
                        continue;

                    x = ((MouseEvent) events[i]).getX();
                    y = ((MouseEvent) events[i]).getY();

                    // Example: pressing at (100,50) and dragging to (120,50) gives y_angle = 20 *
                    // 0.005 = 0.1.
                    x_angle = (y - y_last) * y_factor;
                    y_angle = (x - x_last) * x_factor;

                    // Post-multiplying applies the rotation in the group's own frame, about its
                    // local axis rather than a world axis.
                    transformGroup.getTransform(modelTrans);

                    // Each branch rotates by y_angle, the horizontal component; if no branch
                    // matches, the transform is written back unchanged.
                    if (flag_Restrict.equals("")) {
                        Transform3D transformWorld = new Transform3D();
                        transformWorld.rotX(y_angle);
                        modelTrans.mul(transformWorld);
                    } else if (flag_Restrict.equals("")) {
                        Transform3D transformWorld = new Transform3D();
                        transformWorld.rotY(y_angle);
                        modelTrans.mul(transformWorld);
                    } else if (flag_Restrict.equals("")) {
                        Transform3D transformWorld = new Transform3D();
                        transformWorld.rotZ(y_angle);
                        modelTrans.mul(transformWorld);
                    }
                    transformGroup.setTransform(modelTrans);

                    x_last = x;
                    y_last = y;
                } else if (id == MouseEvent.MOUSE_PRESSED) {
                    // Seeding both current and last positions makes the first drag measure from
                    // the press point.
                    x = x_last = ((MouseEvent) events[i]).getX();
                    y = y_last = ((MouseEvent) events[i]).getY();

                    Point3d eyePosn = new Point3d();
                    Point3d mousePosn = new Point3d();

                    Transform3D motion = new Transform3D();
                    // The eye and the pixel are both taken from image-plate space into
                    // virtual-world coordinates, so the ray is built in scene space.
                    canvas3D.getCenterEyeInImagePlate(eyePosn);
                    canvas3D.getPixelLocationInImagePlate(x, y, mousePosn);
                    canvas3D.getImagePlateToVworld(motion);

                    motion.transform(eyePosn);
                    motion.transform(mousePosn);

                    Vector3d mouseVec;
                    // A parallel projection uses a fixed -Z direction; a perspective one uses the
                    // normalized eye-to-pixel vector.
                    if (parallel) {
                        mouseVec = new Vector3d(0.0, 0.0, -1.0);
                    } else {
                        mouseVec = new Vector3d();
                        mouseVec.sub(mousePosn, eyePosn);
                        mouseVec.normalize();
                    }

                    pickRay.set(eyePosn, mouseVec);
                    sceneGraphPath = branchGroup.pickAllSorted(pickRay);

                    PickObject pickObj = new PickObject(canvas3D, branchGroup);
                    // Picks the closest hit at the pixel and casts the enclosing node it returns
                    // to TransformGroup; a miss leaves tmpGroup null.
                    TransformGroup tmpGroup = (TransformGroup) pickObj.pickNode(pickObj.pickClosest(x, y, 256), 32);
                    // When IK.getFitHand() is true, any picked group is accepted as is. Otherwise
                    // the group must map to a BodySegment whose name is neither of the two
                    // excluded names.
                    if (IK.getFitHand()) {
                        transformGroup = tmpGroup;
                    } else if (tmpGroup == null) {
                        transformGroup = null;
                    } else {
                        BodySegment bodySegment = (BodySegment) _groupSegmentTable.get().get(tmpGroup);
                        if (bodySegment == null)
                            transformGroup = null;
                        else {
                            String segName = bodySegment.getName();
                            if (segName.equals(unscramble("")) || segName.equals(unscramble("")))
                                transformGroup = null;
                            else
                                transformGroup = tmpGroup;
                        }
                    }

                    if (transformGroup != null) {
                        Transform3D transform = new Transform3D();
                        boolean found = false;
                        double scaleFactor = 0.0;
                        // Size of the first shape under the scaled child of the picked segment
                        for (Enumeration it = transformGroup.getAllChildren(); !found && it.hasMoreElements(); ) {
                            Object obj = it.nextElement();
                            if (!(obj instanceof TransformGroup))
                                continue;
                            TransformGroup scaleGroup = (TransformGroup) obj;
                            // Only a child TransformGroup whose user data equals Kinematics.sScale
                            // is measured; its child 0 must be a Switch.
                            if (!Kinematics.sScale.equals(scaleGroup.getUserData()))
                                continue;
                            scaleGroup.getTransform(transform);
                            Vector3d scale = new Vector3d();
                            transform.getScale(scale);
                            for (Enumeration it2 = ((Switch) scaleGroup.getChild(0)).getAllChildren(); it2.hasMoreElements(); ) {
                                Object obj2 = it2.nextElement();
                                if (!(obj2 instanceof Shape3D)) continue;
                                Shape3D skelShape = (Shape3D) obj2;
                                BoundingBox skelBox = new BoundingBox(skelShape.getBounds());
                                Point3d lowerCorner = new Point3d();
                                Point3d upperCorner = new Point3d();
                                skelBox.getLower(lowerCorner);
                                skelBox.getUpper(upperCorner);
                                // lowerCorner becomes lower minus upper, scaled per axis, and 0.7
                                // of its length is kept. For a 2x1x0 box at scale 1 the diagonal
                                // is sqrt(5) ≈ 2.236, so scaleFactor ≈ 1.565. If no shape is
                                // found, scaleFactor stays 0.
                                lowerCorner.sub(upperCorner);
                                lowerCorner.x *= scale.x;
                                lowerCorner.y *= scale.y;
                                lowerCorner.z *= scale.z;
                                scaleFactor = 0.7 * lowerCorner.distance(new Point3d());
                                found = true;
                                break;
                            }
                        }

                        // Resize the marker switches of the picked segment and show the restricted axis
                        for (int ii = 0, j = transformGroup.numChildren(); ii < j; ii++) {
                            Node child = transformGroup.getChild(ii);
                            // Only BranchGroup children with the matching user data are marker
                            // holders, and their child 0 must be a TransformGroup.
                            if (!(child instanceof BranchGroup) || !unscramble("").equals(child.getUserData()))
                                continue;
                            Node grandChild = ((BranchGroup) child).getChild(0);
                            if (!(grandChild instanceof TransformGroup))
                                continue;

                            TransformGroup skelGroupUnit = (TransformGroup) grandChild;
                            Transform3D t = new Transform3D();
                            // Replaces the whole transform with a uniform scale: 1.565 * 1.5 ≈
                            // 2.35 in the example above.
                            t.setScale(scaleFactor * 1.5);
                            skelGroupUnit.setTransform(t);
                            Switch skelSwitch = (Switch) skelGroupUnit.getChild(0);

                            // Child 0 stays visible together with one of children 1 to 3, chosen
                            // by the restriction flag.
                            if (flag_Restrict == "") {
                                BitSet bset = new BitSet(4);
                                bset.set(0);
                                bset.set(1);
                                bset.clear(2);
                                bset.clear(3);
                                skelSwitch.setChildMask(bset);
                            } else if (flag_Restrict == "") {
                                BitSet bset = new BitSet(4);
                                bset.set(0);
                                bset.set(2);
                                bset.clear(1);
                                bset.clear(3);
                                skelSwitch.setChildMask(bset);
                            } else if (flag_Restrict == "") {
                                BitSet bset = new BitSet(4);
                                bset.set(0);
                                bset.set(3);
                                bset.clear(1);
                                bset.clear(2);
                                skelSwitch.setChildMask(bset);
                            }
                        }
                    }
                } else if (id == MouseEvent.MOUSE_RELEASED) {
                    if (transformGroup == null)
                        continue;

                    // Hide the marker switches again
                    for (int ii = 0, j = transformGroup.numChildren(); ii < j; ++ii) {
                        Node n = transformGroup.getChild(ii);
                        // Clearing the mask leaves no child of the marker switch visible until the
                        // next press.
                        if (n instanceof BranchGroup && unscramble("").equals(n.getUserData())) {
                            Switch skelSwitch = (Switch) ((TransformGroup) ((BranchGroup) n).getChild(0)).getChild(0);
                            BitSet bset = new BitSet(3);
                            bset.clear(0);
                            bset.clear(1);
                            bset.clear(2);
                            bset.clear(3);
                            skelSwitch.setChildMask(bset);
                        }
                    }
                }
            }
        }

        // Runs after every stimulus outside play mode, whether or not the switch is on.
        f3d.update2DPoints();
        wakeupOn(mouseCriterion);
    }

    /**
     * Takes effect on the next drag step and on the next press's marker mask.
     */
    public void switchXRestrict() {
        flag_Restrict = "";
    }

    public void switchYRestrict() {
        flag_Restrict = "";
    }

    public void switchZRestrict() {
        flag_Restrict = "";
    }

    // Decodes an XOR-encoded string literal
    private static String unscramble(String s) {
        // The key cycles through five values by index modulo 5, and XOR-ing with the same key
        // twice restores a character, so the method is its own inverse.
        char[] chars = s.toCharArray();
        for (int i = 0; (i < chars.length); i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
