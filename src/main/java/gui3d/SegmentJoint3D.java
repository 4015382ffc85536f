/*
 * Builds and drives the Java 3D scene-graph node for one joint of a hierarchy taken from a core
 * SegmentJoint, recursively creating a SegmentJoint3D for each child joint and a SegmentPoint3D
 * for each child end. Each joint hangs a rotation group under the inherited translation group, a
 * scale group under that, and a Switch holding a mesh loaded through ObjectFile from a path built
 * from the environment home, a polygon set and the joint's polygon name. Posing, visibility,
 * transparency, scaling and mesh reloading act on this node and recurse through childJoints, so
 * init must have run first.
 */
package gui3d;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;

import core.SegmentJoint;
import core.SegmentPointEnd;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

public class SegmentJoint3D extends SegmentPoint3D {

    /**
     * Last cloned mesh; stays null until a load succeeds, and a non-null value tells the loaders
     * to remove the old mesh branch at Switch index 0 first.
     */
    private Shape3D shape = null;

    /** コアとなる Joint のオブジェクト */
    protected SegmentJoint coreJoint;

    /** 子供 Joint の三次元図形 */
    protected SegmentJoint3D[] childJoints;
    /** 子供 End の三次元図形 */
    protected SegmentPoint3D[] childEnds;

    /** 回転行列 */
    private Transform3D transRot = new Transform3D();
    /** 実際に回転を実行する TransformGroup */
    protected TransformGroup transRotG = new TransformGroup(transRot);

    /** 大きさの変化行列 */
    private Transform3D transScale = new Transform3D();
    /** 実際に大きさを変化させる TransformGroup */
    protected TransformGroup transScaleG = new TransformGroup();

    /** Leafが表示、非表示のときの切り替え */
    private Switch visibleSwitch = new Switch();
    /** axis が表示、非表示のときの切り替え */
    private Switch axisVisibleSwitch = new Switch();


    /**
     * Scratch matrices reused by every update call to accumulate the Euler rotation.
     */
    Matrix3d myRot = new Matrix3d();
    Matrix3d myEachRot = new Matrix3d();


    /**
     * Leaves every field unset; a subclass using it must call init itself.
     */
    protected SegmentJoint3D() {
    }

    /**
     * Builds this joint's graph and, through createChildren, its whole subtree.
     */
    SegmentJoint3D(SegmentJoint jcore, SegmentJoint3D parent) {
        init(jcore, parent);
    }

    /**
     * Recurses into child joints before dropping references; childEnds and the scene-graph nodes
     * are left as they are.
     */
    public void destruct() {
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].destruct();
        }
        coreJoint = null;
        childJoints = null;
        myRot = null;
        myEachRot = null;
    }

    /**
     * Returns the rotation group, so nodes attached here follow the joint's rotation but not its
     * scale.
     */
    public TransformGroup getTransGroup() {
        return transRotG;
    }


    protected void init(SegmentJoint jcore, SegmentJoint3D parent) {
        // Runs before anything is added to the inherited transLenG below.
        super.init(jcore, parent);

        this.coreJoint = jcore;

        transScale.setScale(coreJoint.getScale());
        transScaleG.setTransform(transScale);
        // The mesh is loaded before the capabilities are set; Java 3D only accepts capability
        // changes while a node is not yet live or compiled.
        reloadPolygon();
        // These capabilities let later calls swap children and rewrite the scale once the graph is
        // live.
        transScaleG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        transScaleG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        transScaleG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transScaleG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        transRotG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transRotG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        /* 次の関係が保持されています
         * transLenG
         * - transRotG
         * - - transScaleG
         * - - - visibleSwitch
         * - axisVisibleSwitch
         */
        transLenG.addChild(transRotG);
        // Rotation sits inside the translation and scale inside the rotation, so a mesh is scaled,
        // then rotated, then moved.
        transRotG.addChild(transScaleG);

        // Lets the mesh be swapped and its visibility toggled after the graph is live.
        visibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        visibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        visibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

        // Axes go straight under transLenG, so they follow the joint's position but not its
        // rotation or scale.
        addBaseAxes();

        // Construction is depth first: a joint returns only after its entire subtree exists.
        createChildren();
    }

    public void reloadPolygon() {
        // A matching poly name means no mesh: the method returns and leaves any existing shape
        // untouched.
        if (coreJoint.getPolyName().equals(unscramble(""))) {
            return;
        }

        // The second argument is the crease angle, 60 degrees in radians (60·π/180 ≈ 1.047).
        ObjectFile objFile = new ObjectFile(0x80 | 0x200, (float) (60 * Math.PI / 180.0));
        Scene s = null;

        // No separator is inserted between the polygon set and the poly name, so the concatenated
        // strings must already form the full path.
        String fullPolyName = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + coreJoint.getTop().getPolySet();

        File file = new File(fullPolyName + coreJoint.getPolyName());
        try {
            // When the file is missing, s stays null, the dereference below throws, and the empty
            // catch ends the method with the graph unchanged.
            if (file.exists()) {
                s = objFile.load(fullPolyName + coreJoint.getPolyName());
            } else {
                System.err.println(unscramble("") + fullPolyName + coreJoint.getPolyName() + unscramble(""));
            }

            BranchGroup objBG;
            Shape3D shapeNode;
            Enumeration names = s.getNamedObjects().elements();
            // Only the first named object of the loaded scene is used.
            shapeNode = (Shape3D) names.nextElement();

            if (shape != null) {
                System.out.println(unscramble(""));
                visibleSwitch.removeChild(0);
            }

            // A deep clone is attached because a Java 3D node may have only one parent.
            shape = (Shape3D) shapeNode.cloneNode(true);
            shape.setAppearance(appearance);

            // Lets setTransparent reassign the appearance on the live shape.
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

            objBG = new BranchGroup();
            objBG.addChild(shape);
            objBG.setCapability(BranchGroup.ALLOW_DETACH);
            objBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            visibleSwitch.addChild(objBG);
            // The new mesh is always at index 0, so selecting child 0 shows it.
            visibleSwitch.setWhichChild(0);
            transScaleG.addChild(visibleSwitch);
        } catch (Exception ex) {
        }

    }

    /**
     * Arrays follow the core's child order; updateTransLen(SegmentJoint) relies on that order by
     * index.
     */
    protected void createChildren() {
        int i;

        // すべての子供の初期化
        SegmentJoint[] children = coreJoint.getChildJoints();
        childJoints = new SegmentJoint3D[children.length];
        for (i = 0; i < children.length; i++) {
            childJoints[i] = new SegmentJoint3D(children[i], this);
        }

        SegmentPointEnd[] ends = coreJoint.getChildEnds();
        childEnds = new SegmentPoint3D[ends.length];
        for (i = 0; i < ends.length; i++) {
            childEnds[i] = new SegmentPoint3D(ends[i], this);
        }
    }

    /** 指定された位置のorientationに回転させます */
    public void update(double core_x) {
        Tuple3d _r = null;
        // A negative position means the rest pose: zero angles give an identity rotation.
        if (core_x >= 0) {
            _r = coreJoint.getEulerRad(core_x);
        } else {
            _r = new Vector3d();
        }

        // Builds Rz·Rx·Ry, so a vector is turned about Y first, then X, then Z; for example _r =
        // (0, 0, π/2) yields a 90° turn about Z only.
        myRot.setIdentity();
        myEachRot.rotZ(_r.z);
        myRot.mul(myEachRot);
        myEachRot.rotX(_r.x);
        myRot.mul(myEachRot);
        myEachRot.rotY(_r.y);
        myRot.mul(myEachRot);

        transRot.setRotation(myRot);
        transRotG.setTransform(transRot);

        // Every descendant is posed at the same position core_x.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].update(core_x);
        }
    }

    /** 大きさを変更 */
    private void updateScale(Vector3d scale) {
        transScale.setScale(scale);
        transScaleG.setTransform(transScale);
    }

    /** 再帰的に大きさを変更します */
    protected void updateScaleLen() {
        int i;

        // Order: own translation, then child ends, then child joints recursively, then own scale
        // last.
        updateTransLen();

        for (i = 0; i < childEnds.length; i++) {
            childEnds[i].updateTransLen();
        }

        for (i = 0; i < childJoints.length; i++) {
            childJoints[i].updateScaleLen();
        }

        updateScale(coreJoint.getScale());
    }

    /** 原点に対する基底ベクトルを3次元図形として作成します */
    private void addBaseAxes() {
        axisVisibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        axisVisibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        axisVisibleSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        axisVisibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

        // Each axis is 0.15 units long.
        double len = 0.15;

        // LineArray draws pairs 0–1, 2–3, 4–5, giving red X, green Y and blue Z segments from the
        // origin.
        Point3d[] vertices = new Point3d[6];
        Color3f[] colors = new Color3f[]{
                new Color3f(1.0f, 0.0f, 0.0f),
                new Color3f(1.0f, 0.0f, 0.0f),
                new Color3f(0.0f, 1.0f, 0.0f),
                new Color3f(0.0f, 1.0f, 0.0f),
                new Color3f(0.0f, 0.0f, 1.0f),
                new Color3f(0.0f, 0.0f, 1.0f)
        };

        vertices[0] = new Point3d();
        vertices[2] = new Point3d();
        vertices[4] = new Point3d();
        vertices[1] = new Point3d(len, 0.0, 0.0);
        vertices[3] = new Point3d(0.0, len, 0.0);
        vertices[5] = new Point3d(0.0, 0.0, len);

        GeometryArray ga = new LineArray(vertices.length, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        ga.setCoordinates(0, vertices);
        ga.setColors(0, colors);

        Appearance ap = new Appearance();
        LineAttributes la2 = new LineAttributes();
        la2.setLineWidth(5.0f);

        ap.setLineAttributes(la2);
        Shape3D lineShape = new Shape3D(ga, ap);

        BranchGroup axisG = new BranchGroup();

        axisG.addChild(lineShape);
        axisVisibleSwitch.addChild(axisG);
        // A default Switch selects no child, so axes stay hidden until showAxises.
        transLenG.addChild(axisVisibleSwitch);
    }

    // 基準座標の表示
    public void showAxises() {
        // Only joints carry axes; child ends are not visited.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].showAxises();
        }
        showAxis();
    }

    // 基準座標の非表示
    public void hideAxises() {
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].hideAxises();
        }
        hideAxis();
    }

    private void showAxis() {
        axisVisibleSwitch.setWhichChild(Switch.CHILD_ALL);
    }

    private void hideAxis() {
        axisVisibleSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    // 形状の表示
    public void showHierarchies() {
        // Children are shown before this node; the single-node showHierarchy is inherited.
        int i;
        for (i = 0; i < childJoints.length; i++) {
            childJoints[i].showHierarchies();
        }
        for (i = 0; i < childEnds.length; i++) {
            childEnds[i].showHierarchy();
        }
        showHierarchy();
    }

    // 形状の非表示
    public void hideHierarchies() {
        int i;
        for (i = 0; i < childJoints.length; i++) {
            childJoints[i].hideHierarchies();
        }
        for (i = 0; i < childEnds.length; i++) {
            childEnds[i].hideHierarchy();
        }
        hideHierarchy();
    }

    /** すべてを透過/透過解除 */
    public void setTransparent(boolean t) {

        if (t) {
            // Half transparency, blended by source alpha, set on the shared appearance field.
            TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f, TransparencyAttributes.BLEND_SRC_ALPHA, 3);
            appearance.setTransparencyAttributes(ta);
            Shape3D s2d = null;
            // Walks the path built by the loaders, transScaleG → Switch → BranchGroup → Shape3D,
            // and skips it when no mesh was ever attached.
            if (transScaleG.numChildren() != 0) {
                s2d = (Shape3D) ((BranchGroup) ((Switch) transScaleG.getChild(0)).getChild(0)).getChild(0);
            }
            if (s2d != null) {
                s2d.setAppearance(appearance);
            }
        } else {
            appearance.setTransparencyAttributes(null);
            Shape3D s2d = null;
            if (transScaleG.numChildren() != 0) {
                s2d = (Shape3D) ((BranchGroup) ((Switch) transScaleG.getChild(0)).getChild(0)).getChild(0);
            }
            if (s2d != null) {
                s2d.setAppearance(appearance);
            }
        }

        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].setTransparent(t);
        }
    }

    /** すべてのSwitchを取得 */
    public ArrayList getSwitches() {
        // Pre-order list of visibleSwitch for this joint and all descendant joints; a root with
        // two childless child joints yields three switches, root first.
        ArrayList switches = new ArrayList();
        getSwitches(switches);
        return switches;
    }

    private void getSwitches(ArrayList switches) {
        switches.add(visibleSwitch);
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].getSwitches(switches);
        }
    }

    /** 再帰的に位置を変更します */
    protected void updateTransLen(SegmentJoint coreJoint) {

        // Relative position is scaled by 0.01, so (120, 0, -30) becomes a translation of (1.2, 0,
        // -0.3).
        Vector3d trl = new Vector3d(coreJoint.getRelpos());
        trl.scale(0.01);
        transLen.setTranslation(trl);
        transLenG.setTransform(transLen);

        SegmentJoint[] cjs = coreJoint.getChildJoints();

        // cjs[i] pairs with childJoints[i] because createChildren built them in core order, so
        // both arrays must keep the same length.
        for (int i = 0; i < this.childJoints.length; i++) {
            this.childJoints[i].updateTransLen(cjs[i]);
        }
    }

    /**
     * Loads meshes from an explicit polygon set for this subtree; a null polyset does nothing and
     * does not recurse. It only swaps the Switch's child, so the Switch must already hang under
     * transScaleG.
     */
    protected void updatePolygon(String polyset) {
        if (polyset != null) {
            ObjectFile objFile = new ObjectFile(0x80 | 0x200, (float) (60 * Math.PI / 180.0));
            Scene s = null;

            File file = new File(Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + polyset + coreJoint.getPolyName());
            try {
                if (file.exists()) {
                    s = objFile.load(Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + polyset + coreJoint.getPolyName());
                } else {
                    System.err.println(unscramble("") + Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + polyset + coreJoint.getPolyName() + unscramble(""));
                }
                BranchGroup objBG;
                Shape3D shapeNode = null;
                Enumeration names = s.getNamedObjects().elements();
                shapeNode = (Shape3D) names.nextElement();

                if (shape != null) {
                    visibleSwitch.removeChild(0);
                }

                shape = (Shape3D) shapeNode.cloneNode(true);
                shape.setAppearance(appearance);

                shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
                shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

                objBG = new BranchGroup();
                objBG.addChild(shape);
                objBG.setCapability(BranchGroup.ALLOW_DETACH);
                objBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                visibleSwitch.addChild(objBG);
                visibleSwitch.setWhichChild(0);
            } catch (Exception e) {
                // Failures print a trace, and the recursion below still runs for each child.
                e.printStackTrace();
            }

            for (int i = 0; i < childJoints.length; i++) {
                this.childJoints[i].updatePolygon(polyset);
            }
        }
    }


    /**
     * Reloads every joint in the subtree from the top joint's current polygon set.
     */
    public void updatePolygon() {
        reloadPolygon();

        for (int i = 0; i < this.childJoints.length; i++) {
            this.childJoints[i].updatePolygon();
        }
    }

    // 各文字を位置に応じた鍵とXORして復号します
    private static String unscramble(String unsc) {
        char[] data = unsc.toCharArray();
        int i = 0;
        while (i < data.length) {
            // The key cycles with period 5 on the index, and XOR undoes itself, so applying the
            // method twice returns the input.
            data[i] = (char) (data[i] ^ ((char) (i % 5 == 0 ? 44 : (i % 5 == 1) ? 43 : (i % 5 == 2) ? 104 : (i % 5 == 3) ? 89 : 11)));
            i++;
        }
        return new String(data);
    }

}
