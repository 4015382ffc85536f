/*
 * Moves the TransformGroup joints of a Java 3D scene graph so that chosen points on the ends of
 * paths move by requested amounts, using one damped least-squares step. inverseKinematics drives
 * the process. getTransformGroupList collects joint nodes and their local transforms into two
 * parallel lists. Jacobian perturbs each rotation joint and reruns forwardKinematics to get point
 * velocities. calc_dq solves for joint increments, and add_dq writes them back into the nodes.
 * Joint kind comes from comparing each node's user data with the static tags. Rotations use X, Z,
 * Y Euler angles, and the calc* helpers convert between matrices and angles for several axis
 * orders.
 */
package display;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

public class Kinematics {

    /**
     * Tags compared with a TransformGroup's user data. sRot marks a rotation joint and sTrans a
     * translation joint; all three are decoded once when the class loads.
     */
    static String sRot = new String(decodeString(""));
    static String sTrans = new String(decodeString(""));
    static String sScale = new String(decodeString(""));

    /**
     * paths holds SceneGraphPath objects, groups the matching Point3d end points in each path's
     * leaf frame, and vecs the matching Vector3d displacements, so all three lists must have the
     * same length and order. tblMass is passed on to massMatrix; tblMI is not read here.
     */
    static void inverseKinematics(ArrayList paths, ArrayList groups, ArrayList vecs,
            Hashtable tblMass, Hashtable tblMI) {
        ArrayList groupList = new ArrayList();
        ArrayList tfL = new ArrayList();
        // The order matters: groupList and tfL must be filled before calc_dq can size the
        // Jacobian, and add_dq needs the same groupList so that dq entries line up with joints.
        Kinematics.getTransformGroupList(paths, groupList, tfL);
        GVector dq = Kinematics.calc_dq(paths, groups, vecs, groupList, tfL, tblMass, tblMI);
        // This is the only step that changes the scene; everything before it works on copies held
        // in tfL.
        Kinematics.add_dq(groupList, dq);
    }

    /**
     * Returns dq = W·Jᵀ·(J·W·Jᵀ + rho·I)⁻¹·v, where v stacks the requested displacements. dq has
     * three entries per joint, in groupList order. With r paths and n joints, J is 3r×3n and dq
     * has length 3n.
     */
    static GVector calc_dq(ArrayList paths, ArrayList groups, ArrayList vecs,
            ArrayList groupList, ArrayList tfL, Hashtable tblMass, Hashtable tblMI) {
        // The groups list is the list of end points that Jacobian reads.
        GMatrix jac = Kinematics.Jacobian(paths, groupList, tfL, groups);
        int dim_m = jac.getNumCol();
        jac.getNumRow();
        int dim_r = paths.size();
        GMatrix a = new GMatrix(dim_r * 3, dim_r * 3);
        GMatrix b = new GMatrix(dim_m, dim_r * 3);
        GMatrix c = new GMatrix(dim_r * 3, dim_r * 3);
        // After setIdentity on the next lines, W used below is the identity, so b reduces to
        // Jᵀ·(J·Jᵀ + rho·I)⁻¹.
        GMatrix ident = massMatrix(groupList, tfL, tblMass);
        ident.invert();
        ident.setIdentity();
        GMatrix m = new GMatrix(dim_m, dim_r * 3);
        m.mulTransposeRight(ident, jac);
        GMatrix l = new GMatrix(dim_r * 3, dim_r * 3);
        l.mul(jac, m);
        // Damping term added to the diagonal of J·Jᵀ. It keeps the 3r×3r matrix invertible when
        // joints are aligned or fewer than needed, at the cost of a slightly shorter step.
        double rho = 1.0e-2;
        c.setIdentity();
        c.setScale(rho);
        l.add(c);
        // Inverted in place. The damping above means a singular J·Jᵀ is not enough to make this
        // fail.
        l.invert();
        GMatrix jj = new GMatrix(dim_m, dim_r * 3);
        jj.mulTransposeLeft(jac, l);
        GMatrix e = new GMatrix(dim_m, dim_r * 3);
        e.mul(ident, jj);
        b.set(e);
        // Packs the displacements as x0,y0,z0,x1,y1,z1,…, which is the same row order Jacobian
        // uses for path j (rows 3j to 3j+2).
        GVector inVec = new GVector(dim_r * 3);
        for (int i = 0; i < dim_r; i++) {
            Vector3d tt = (Vector3d) vecs.get(i);
            inVec.setElement(0 + i * 3, tt.x);
            inVec.setElement(1 + i * 3, tt.y);
            inVec.setElement(2 + i * 3, tt.z);
        }
        GVector xVec = new GVector(b.getNumRow());
        // Length equals the number of Jacobian columns, that is 3 per joint in groupList.
        xVec.mul(b, inVec);
        return xVec;
    }

    /**
     * Walks every path from root to leaf and records each rotation-tagged node once, in order of
     * first appearance, with a local transform in tfL at the same index. A root node tagged as
     * translation is also recorded. Other translation-tagged nodes are not recorded; their offset
     * is folded into the next rotation joint's transform. tfL may be null, in which case only
     * groupList is filled.
     */
    static void getTransformGroupList(ArrayList paths, ArrayList groupList, ArrayList tfL) {
        Transform3D tf = new Transform3D();
        for (int i = 0; i < paths.size(); i++) {
            SceneGraphPath spg = (SceneGraphPath) paths.get(i);
            // Each path starts with no pending offset, so one path's translations never leak into
            // the next.
            tf.setIdentity();
            for (int j = 0; j < spg.nodeCount(); j++) {
                Node tn = spg.getNode(j);
                if (tn instanceof TransformGroup) {
                    TransformGroup tg = (TransformGroup) tn;
                    Transform3D t3D = new Transform3D();
                    tg.getTransform(t3D);
                    // Rotation joint: its stored transform takes the node's rotation plus the
                    // translation of the most recent translation node seen since the last reset.
                    if (sRot.equals(((SceneGraphObject) tg).getUserData())) {
                        if (!groupList.contains(tg)) {
                            groupList.add(tg);
                            if (tfL != null) {
                                Matrix3d m = new Matrix3d();
                                t3D.get(m);
                                // Transform3D.setRotation replaces only the rotation part and
                                // keeps tf's translation, which is how the pending offset is
                                // merged in.
                                tf.setRotation(m);
                                t3D.set(tf);
                                tfL.add(t3D);
                            }
                        }
                        // Reset even when the node was already recorded from an earlier path, so
                        // the offset applies only to the joint that follows it.
                        tf.setIdentity();
                    } else if (sTrans.equals(((SceneGraphObject) tg).getUserData())) {
                        Vector3d p = new Vector3d();
                        t3D.get(p);
                        // setTranslation overwrites rather than adds, so of several translation
                        // nodes in a row only the last one's offset survives. A translation node
                        // at index 0 is treated as a free root joint below.
                        tf.setTranslation(p);
                        // root
                        if (j == 0) {
                            // A root shared by several paths is recorded once. Its offset is
                            // cleared either way, because its motion comes from its own tfL entry
                            // rather than from being folded into a rotation joint.
                            if (groupList.contains(tg)) {
                                tf.setIdentity();
                            } else {
                                groupList.add(tg);
                                if (tfL != null) {
                                    tfL.add(t3D);
                                }
                                tf.setIdentity();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes into pt the position of src after applying, from leaf to root, the tfL transform of
     * every path node found in groupList. For example, leaf joint T2 and root T1 give pt =
     * T1·T2·src. Nodes not in groupList are skipped, so their own transforms are ignored. tfL must
     * be non-null and parallel to groupList.
     */
    static void forwardKinematics(SceneGraphPath path, ArrayList groupList, ArrayList tfL,
            Point3d src, Point3d pt) {
        pt.set(src);
        Transform3D accumulate = new Transform3D();
        // Leaf-to-root order is required: the innermost transform must act on the point first.
        for (int i = path.nodeCount() - 1; i >= 0; i--) {
            Node node = path.getNode(i);
            if (node instanceof TransformGroup) {
                TransformGroup tg = (TransformGroup) node;
                if (groupList.contains(tg)) {
                    Transform3D tf = ((Transform3D) tfL.get(groupList.indexOf(tg)));
                    tf.transform(pt);
                    // Premultiplying builds the same product as the point, T_root·…·T_leaf.
                    accumulate.mul(tf, accumulate);
                }
            }
        }
        // Stores the composed transform in the path object itself, so each call changes the path
        // passed in.
        path.setTransform(accumulate);
    }

    /**
     * Consumes dq three entries at a time in groupList order; dq must have at least 3 entries per
     * group. Translation joints add the entries to x, y, z. Rotation joints add them to X, Z, Y
     * Euler angles in that order, matching the column order Jacobian uses for m = 0, 1, 2.
     */
    static void add_dq(ArrayList groupList, GVector dq) {
        int j = 0;
        Transform3D tf = new Transform3D();
        Matrix3d m = new Matrix3d();
        Vector3d ypr;
        Vector3d vv = new Vector3d();
        for (int i = 0; i < groupList.size(); i++) {
            TransformGroup tg = (TransformGroup) groupList.get(i);
            tg.getTransform(tf);
            tf.get(m);
            // The tag is read again here rather than assumed, so a root translation joint recorded
            // by getTransformGroupList gets its three entries applied as a shift.
            if (sTrans.equals(((SceneGraphObject) tg).getUserData())) {
                tf.get(vv);
                vv.x += dq.getElement(j++);
                vv.y += dq.getElement(j++);
                vv.z += dq.getElement(j++);
                tf.setTranslation(vv);
            } else {
                // calcXZY inverts calcMatXZY, so reading angles, adding increments and rebuilding
                // gives the small rotation the Jacobian column assumed.
                ypr = calcXZY(m);
                ypr.x += dq.getElement(j++);
                ypr.z += dq.getElement(j++);
                ypr.y += dq.getElement(j++);
                calcMatXZY(ypr, m);
                tf.setRotation(m);
            }
            // Reads and writes the live node, not tfL, so tfL still holds the pre-step transforms
            // after this returns.
            tg.setTransform(tf);
        }
    }

    /**
     * Builds a 3n×3n matrix, with n the number of entries in tfL, out of n×n blocks of size 3.
     * Each block (i,j) gets one scalar on its three diagonal positions; the off-diagonal positions
     * inside a block are never written here.
     */
    static GMatrix massMatrix(ArrayList groupList, ArrayList tfL, Hashtable tbM) {
        int dim = tfL.size() * 3;
        Transform3D tf = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pt1 = new Point3d();
        Point3d pt2 = new Point3d();
        Point3d pt3 = new Point3d();
        Vector3d vv = new Vector3d();
        double delt = 0.001;
        GMatrix mass = new GMatrix(tfL.size() * 3, tfL.size() * 3);
        // The first six diagonal entries are seeded from a single value, either 10.0 or the
        // group-0 self entry of the table. The loop below then writes every diagonal block again,
        // so for groups present in groupList the seed does not survive.
        if (tbM == null) {
            for (int i = 0; i < 6 && i < dim; i++) {
                mass.setElement(i, i, 10.0);
            }
        } else {
            // tbM maps a joint to a Hashtable that maps another joint to a Double coupling value.
            // A missing inner table or entry counts as null.
            Hashtable tb = (Hashtable) tbM.get(groupList.get(0));
            Double d = tb == null ? null : (Double) tb.get(groupList.get(0));
            double M = d == null ? 0.0 : d.doubleValue();
            for (int i = 0; i < 6 && i < dim; i++) {
                mass.setElement(i, i, M);
            }
        }
        // Without a table, each diagonal block gets 1.0 and each off-diagonal block gets 0.0.
        for (int i = 0; i < groupList.size(); i++) {
            for (int j = 0; j < groupList.size(); j++) {
                if (tbM == null) {
                    for (int k = 0; k < 3; k++) {
                        if (i == j) {
                            mass.setElement(i * 3 + k, j * 3 + k, 1.0);
                        } else {
                            mass.setElement(i * 3 + k, j * 3 + k, 0.0);
                        }
                    }
                    continue;
                }
                Hashtable tb = (Hashtable) tbM.get(groupList.get(i));
                Double d = tb == null ? null : (Double) tb.get(groupList.get(j));
                // A missing entry defaults to 1 on the diagonal and 0 elsewhere, so an empty table
                // gives the identity.
                double M = d == null ? (i == j ? 1.0 : 0.0) : d.doubleValue();
                for (int k = 0; k < 3; k++) {
                    mass.setElement(i * 3 + k, j * 3 + k, M);
                }
            }
        }
        return mass;
    }

    /**
     * Returns a vector of length 3n+3. Each joint's double[] from tbM is placed by its length. An
     * array of up to 3 values fills that joint's slot at 3+3i. A longer array fills entries 0 to
     * 5, which overlap the first joint's slot. Every joint must have an entry; a missing one fails
     * when its length is read.
     */
    static GVector K(ArrayList groupList, Hashtable tbM) {
        int dim = groupList.size() * 3;
        Transform3D tf = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pt1 = new Point3d();
        Point3d pt2 = new Point3d();
        Point3d pt3 = new Point3d();
        Vector3d vv = new Vector3d();
        double delt = 0.001;
        GVector gvec = new GVector(groupList.size() * 3 + 3);
        for (int i = 0; i < groupList.size(); i++) {
            double[] m = (double[]) tbM.get(groupList.get(i));
            // Arrays of length 4 or 5 also take this branch, and indexing m[5] will then throw.
            if (m.length <= 3) {
                for (int j = 0; j < 3; j++) {
                    gvec.setElement(3 + i * 3 + j, m[j]);
                }
            } else {
                for (int j = 0; j < 6; j++) {
                    gvec.setElement(j, m[j]);
                }
            }
        }
        return gvec;
    }

    /**
     * Builds a 3r×3n matrix: rows 3j to 3j+2 hold the velocity of path j's end point, and columns
     * 3k to 3k+2 belong to joint k. Rotation columns come from forward differences of the X, Z, Y
     * angles. Translation columns are unit blocks, because shifting that joint moves every end
     * point by the same amount.
     */
    static GMatrix Jacobian(ArrayList paths, ArrayList groupList, ArrayList tfL, ArrayList pntL) {

        int dim_m = tfL.size() * 3;
        Transform3D tf = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pt1 = new Point3d();
        Point3d pt2 = new Point3d();
        Point3d pt3 = new Point3d();
        double delt = 0.001;

        GMatrix jac = new GMatrix(paths.size() * 3, tfL.size() * 3);
        // Writes the 3×3 identity into every path's row block for each translation joint. This
        // runs for every path, whether or not the joint lies on it.
        for (int i = 0; i < groupList.size(); i++) {
            TransformGroup tfg = (TransformGroup) groupList.get(i);
            if (sTrans.equals(((SceneGraphObject) tfg).getUserData())) {
                for (int j = 0; j < paths.size(); j++) {
                    for (int k = 0; k < 3; k++) {
                        jac.setElement(k + j * 3, k + i * 3, 1.0);
                    }
                }
            }
        }
        for (int j = 0; j < paths.size(); j++) {
            SceneGraphPath path = (SceneGraphPath) paths.get(j);
            // pntL holds the end point for path j in its leaf frame; it is copied so the list
            // entry is not altered.
            pt3.set((Point3d) pntL.get(j));
            // Unperturbed end position, the base for every finite difference of this path.
            forwardKinematics(path, groupList, tfL, pt3, pt1);
            for (int k = 0; k < tfL.size(); k++) {
                TransformGroup tfg = (TransformGroup) groupList.get(k);
                // translational joints are covered by the unit entries above
                if (sTrans.equals(((SceneGraphObject) tfg).getUserData())) {
                    continue;
                }
                // m picks the angle to nudge: 0 is X, 1 is Z, 2 is Y. This order must match
                // add_dq.
                for (int m = 0; m < 3; m++) {
                    Transform3D tf2 = (Transform3D) tfL.get(k);
                    // tf is a working copy; tf2 keeps the original object so it can be put back
                    // unchanged.
                    tf.set((Transform3D) tfL.get(k));
                    tf.get(mat);
                    Vector3d ypr = calcXZY(mat);
                    switch (m) {
                    case 0:
                        ypr.x += delt;
                        break;

                    case 1:
                        ypr.z += delt;
                        break;

                    case 2:
                        ypr.y += delt;
                        break;
                    }
                    // Rebuilds the rotation as Rx·Rz·Ry and keeps the joint's translation.
                    calcMatXZY(ypr, mat);
                    tf.setRotation(mat);
                    // numerical derivative by a finite difference
                    tfL.set(k, tf);
                    forwardKinematics(path, groupList, tfL, pt3, pt2);
                    // Restored before the next nudge so that each column reflects a change in only
                    // one angle.
                    tfL.set(k, tf2);
                    pt2.sub(pt1);
                    // Divides by delt to turn the change into a rate. For example, if a nudge of
                    // 0.001 rad about X moves the point from (0,1,0) to (0,0.9999995,0.001), the
                    // column gets about (0,-0.0005,1).
                    pt2.scale(1.0 / delt);
                    jac.setElement(0 + j * 3, k * 3 + m, pt2.x);
                    jac.setElement(1 + j * 3, k * 3 + m, pt2.y);
                    jac.setElement(2 + j * 3, k * 3 + m, pt2.z);
                }
            }
        }
        return jac;
    }

    /**
     * Builds mat = Rx(ypr.x)·Rz(ypr.z)·Ry(ypr.y). The vector stores the angles by axis name, not
     * in the order they are applied.
     */
    static void calcMatXZY(Vector3d ypr, Matrix3d mat) {
        Matrix3d mf = new Matrix3d();
        Matrix3d mg = new Matrix3d();
        Matrix3d mh = new Matrix3d();
        mf.rotX(ypr.x);
        mg.rotY(ypr.y);
        mh.rotZ(ypr.z);
        mat.set(mf);
        mat.mul(mh);
        mat.mul(mg);
    }

    /**
     * Finds X, Y, Z angles such that the rotation of frame vL2 relative to frame vL1 equals
     * Rx·Rz·Ry as built by calcMatXZY. The angles come out in application order: X, then Z about
     * the turned z axis, then Y about the new y axis. Each angle is an acos of a dot product,
     * signed by a cross product projected on the current rotation axis. The inputs are normalized
     * first, so they only need to be non-zero direction vectors.
     */
    static Vector3d calcXZY(Vector3d[] vL1, Vector3d[] vL2) {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d nV1 = new Vector3d();
        Vector3d nV2 = new Vector3d();
        Vector3d nV3 = new Vector3d();
        Vector3d vv = new Vector3d();
        Vector3d v = new Vector3d();
        double d = 0.0;
        double thetaX = 0.0;
        double thetaY = 0.0;
        double thetaZ = 0.0;
        double dot = 0.0;
        int sign = 0;
        double eps = 1.0e-10;
        Vector3d z = new Vector3d(0.0, 0.0, 0.0);
        Vector3d v01 = new Vector3d(vL1[0]);
        Vector3d v02 = new Vector3d(vL1[1]);
        Vector3d v03 = new Vector3d(vL1[2]);
        Vector3d v04 = new Vector3d(vL2[0]);
        Vector3d v05 = new Vector3d(vL2[1]);
        Vector3d v06 = new Vector3d(vL2[2]);

        v01.normalize();
        v02.normalize();
        v03.normalize();
        v04.normalize();
        v05.normalize();
        v06.normalize();

        // express vL2 in the frame spanned by vL1
        Matrix4d mT = new Matrix4d(v01.x, v02.x, v03.x, 0.0, v01.y, v02.y, v03.y, 0.0, v01.z,
                v02.z, v03.z, 0.0, 0.0, 0.0, 0.0, 1.0);
        // Inverting the matrix whose columns are vL1 gives a map from world coordinates into vL1's
        // frame. After that, vL1 itself is just the unit axes.
        mT.invert();
        v01.x = 1.0;
        v01.y = 0.0;
        v01.z = 0.0;
        v02.x = 0.0;
        v02.y = 1.0;
        v02.z = 0.0;
        v03.x = 0.0;
        v03.y = 0.0;
        v03.z = 1.0;

        // v04, v05 and v06 are now vL2's x, y and z columns seen from vL1.
        mT.transform(v04);
        mT.transform(v05);
        mT.transform(v06);

        // x × new y is perpendicular to x and lies along Rx·e_z, so its direction gives the X
        // angle.
        v2.cross(v01, v05);
        // When new y is nearly along x (Z angle near ±90°), the cross product vanishes. Falling
        // back to the z axis then forces an X angle of 0.
        if (v2.length() < eps) {
            v2.set(v03);
        }
        v2.normalize();
        vv.cross(v03, v2);
        d = vv.dot(v01);
        // The sign comes from which side of the x axis the turn lies on. A zero value means no
        // rotation.
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        // An anti-parallel result has a zero cross product but a 180° angle, which the sign test
        // alone would report as 0.
        if (vv.length() < eps && v03.dot(v2) < 0.0) {
            thetaX = Math.PI;
        } else if (sign == 0) {
            thetaX = 0.0;
        } else {
            dot = v03.dot(v2);
            // Rounding can push a dot product of unit vectors just outside [-1,1], where Math.acos
            // returns NaN.
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaX = sign * Math.acos(dot);
        }
        Matrix4d mtx2 = new Matrix4d();
        mtx2.rotX(thetaX);
        // v1 is the y axis after only the X rotation. The Z angle is measured from it to the new y
        // axis, with v2 (the turned z axis) as the rotation axis.
        mtx2.transform(v02, v1);
        vv.cross(v1, v05);
        d = vv.dot(v2);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (vv.length() < eps && v1.dot(v05) < 0.0) {
            thetaZ = Math.PI;
        } else if (sign == 0) {
            thetaZ = 0.0;
        } else {
            dot = v1.dot(v05);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaZ = sign * Math.acos(dot);
        }
        // The last angle is from the turned z axis to the new z axis, measured about the new y
        // axis.
        vv.cross(v2, v06);
        d = vv.dot(v05);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (sign == 0) {
            thetaY = 0.0;
        } else {
            dot = v2.dot(v06);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaY = sign * Math.acos(dot);
        }
        v.set(thetaX, thetaY, thetaZ);
        return v;
    }

    /**
     * Passes the three columns of each matrix as frame axes, so the result is the rotation of mtx2
     * relative to mtx1.
     */
    static Vector3d calcXZY(Matrix3d mtx1, Matrix3d mtx2) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx2.getColumn(i, vL2[i]);
        }
        return calcXZY(vL1, vL2);
    }

    /**
     * Measured against the identity, so the result is the absolute X, Z, Y angles of mtx.
     */
    static Vector3d calcXZY(Matrix3d mtx) {
        Matrix3d mtx1 = new Matrix3d();
        mtx1.setIdentity();
        return calcXZY(mtx1, mtx);
    }

    /**
     * The quaternion is converted to its rotation matrix before decomposition.
     */
    public static Vector3d calcXZY(Quat4d quat) {
        Matrix3d m1 = new Matrix3d();
        m1.setIdentity();
        Matrix3d m2 = new Matrix3d();
        m2.set(quat);
        return calcXZY(m1, m2);
    }

    /**
     * Same method as calcXZY, but for a rotation built as Rz·Rx·Ry: Z first, then X about the
     * turned x axis, then Y about the turned x axis from the second step. The result is still
     * packed as (X, Y, Z).
     */
    public static Vector3d calcZXY(Vector3d[] vL1, Vector3d[] vL2) {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d v3 = new Vector3d();
        Vector3d nV1 = new Vector3d();
        Vector3d nV2 = new Vector3d();
        Vector3d nV3 = new Vector3d();
        Vector3d v = new Vector3d();
        double d = 0.0;
        double thetaX = 0.0;
        double thetaY = 0.0;
        double thetaZ = 0.0;
        double dot = 0.0;
        int sign = 0;
        double eps = 1.0e-10;
        Vector3d z = new Vector3d(0.0, 0.0, 0.0);
        Vector3d v01 = new Vector3d(vL1[0]);
        Vector3d v02 = new Vector3d(vL1[1]);
        Vector3d v03 = new Vector3d(vL1[2]);
        Vector3d v04 = new Vector3d(vL2[0]);
        Vector3d v05 = new Vector3d(vL2[1]);
        Vector3d v06 = new Vector3d(vL2[2]);

        v01.normalize();
        v02.normalize();
        v03.normalize();
        v04.normalize();
        v05.normalize();
        v06.normalize();

        // express vL2 in the frame spanned by vL1
        Matrix4d mT = new Matrix4d(v01.x, v02.x, v03.x, 0.0, v01.y, v02.y, v03.y, 0.0, v01.z,
                v02.z, v03.z, 0.0, 0.0, 0.0, 0.0, 1.0);
        mT.invert();
        v01.x = 1.0;
        v01.y = 0.0;
        v01.z = 0.0;
        v02.x = 0.0;
        v02.y = 1.0;
        v02.z = 0.0;
        v03.x = 0.0;
        v03.y = 0.0;
        v03.z = 1.0;

        mT.transform(v04);
        mT.transform(v05);
        mT.transform(v06);

        // new y × z lies along Rz·e_x, giving the Z angle from the x axis. If new y is along z, it
        // falls back to x and Z is 0.
        v1.cross(v05, v03);
        if (v1.length() < eps) {
            v1.set(v01);
        }
        v1.normalize();
        v2.cross(v01, v1);
        // A result pointing exactly opposite to x is flipped back onto x.
        if (v2.length() < eps && v01.dot(v1) < 0.0) {
            v1.scale(-1.0);
        }
        d = v2.dot(v03);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v01.dot(v1) + 1.0) < 1.0e-5) {
            thetaZ = Math.PI;
        } else if (sign == 0) {
            thetaZ = 0.0;
        } else {
            // Angle between x and the turned x axis, signed by the projection of their cross
            // product on z.
            dot = v01.dot(v1);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaZ = sign * Math.acos(dot);
        }
        Matrix4d mtx2 = new Matrix4d();
        mtx2.rotZ(thetaZ);
        // v3 is y after the Z turn; the X angle runs from it to the new y axis, about v1.
        mtx2.transform(v02, v3);
        v2.cross(v3, v05);
        d = v2.dot(v1);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v3.dot(v05) + 1.0) < 1.0e-05) {
            thetaX = Math.PI;
        } else if (sign == 0) {
            thetaX = 0.0;
        } else {
            dot = v3.dot(v05);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaX = sign * Math.acos(dot);
        }

        // The Y angle runs from the turned x axis to the new x axis, signed against the new y
        // axis.
        v2.cross(v1, v04);
        d = v2.dot(v05);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (sign == 0) {
            thetaY = 0.0;
        } else {
            dot = v1.dot(v04);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaY = sign * Math.acos(dot);
        }
        v.set(thetaX, thetaY, thetaZ);
        return v;
    }

    /**
     * Column wrapper: the rotation of mtx2 relative to mtx1, as Z, X, Y angles.
     */
    public static Vector3d calcZXY(Matrix3d mtx1, Matrix3d mtx2) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx2.getColumn(i, vL2[i]);
        }
        return calcZXY(vL1, vL2);
    }

    /**
     * Decomposes mtx against the identity frame.
     */
    public static Vector3d calcZXY(Matrix3d mtx) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        Matrix3d mtx1 = new Matrix3d();
        mtx1.setIdentity();
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx.getColumn(i, vL2[i]);
        }
        return calcZXY(vL1, vL2);
    }

    /**
     * Derives angles in the order Y, then X, then Z from the two frames, using the same normalize,
     * change-of-frame, signed-acos steps as the other decompositions.
     */
    static Vector3d calcYXZ(Vector3d[] vL1, Vector3d[] vL2) {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d v3 = new Vector3d();
        Vector3d nV1 = new Vector3d();
        Vector3d nV2 = new Vector3d();
        Vector3d nV3 = new Vector3d();
        Vector3d v = new Vector3d();
        double d = 0.0;
        double thetaX = 0.0;
        double thetaY = 0.0;
        double thetaZ = 0.0;
        double dot = 0.0;
        int sign = 0;
        double eps = 1.0e-10;
        Vector3d z = new Vector3d(0.0, 0.0, 0.0);
        Vector3d v01 = new Vector3d(vL1[0]);
        Vector3d v02 = new Vector3d(vL1[1]);
        Vector3d v03 = new Vector3d(vL1[2]);
        Vector3d v04 = new Vector3d(vL2[0]);
        Vector3d v05 = new Vector3d(vL2[1]);
        Vector3d v06 = new Vector3d(vL2[2]);

        v01.normalize();
        v02.normalize();
        v03.normalize();
        v04.normalize();
        v05.normalize();
        v06.normalize();

        // express vL2 in the frame spanned by vL1
        Matrix4d mT = new Matrix4d(v01.x, v02.x, v03.x, 0.0, v01.y, v02.y, v03.y, 0.0, v01.z,
                v02.z, v03.z, 0.0, 0.0, 0.0, 0.0, 1.0);
        mT.invert();
        v01.x = 1.0;
        v01.y = 0.0;
        v01.z = 0.0;
        v02.x = 0.0;
        v02.y = 1.0;
        v02.z = 0.0;
        v03.x = 0.0;
        v03.y = 0.0;
        v03.z = 1.0;

        mT.transform(v04);
        mT.transform(v05);
        mT.transform(v06);

        // new z × y gives the line used for the Y angle. If new z lies along y, it falls back to
        // the x axis.
        v1.cross(v06, v02);
        if (v1.length() < eps) {
            v1.set(v01);
        }
        v1.normalize();
        v2.cross(v01, v1);
        if (v2.length() < eps && v01.dot(v1) < 0.0) {
            v1.scale(-1.0);
        }
        d = v2.dot(v02);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v01.dot(v1) + 1.0) < 1.0e-5) {
            thetaY = Math.PI;
        } else if (sign == 0) {
            thetaY = 0.0;
        } else {
            dot = v01.dot(v1);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaY = sign * Math.acos(dot);
        }
        Matrix4d mtx2 = new Matrix4d();
        // v3 is the z axis turned by the Y angle; the X angle runs from it to the new z axis,
        // about v1.
        mtx2.rotY(thetaY);
        mtx2.transform(v03, v3);
        v2.cross(v3, v06);
        d = v2.dot(v1);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v3.dot(v06) + 1.0) < 1.0e-05) {
            thetaX = Math.PI;
        } else if (sign == 0) {
            thetaX = 0.0;
        } else {
            dot = v3.dot(v06);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaX = sign * Math.acos(dot);
        }

        // The Z angle runs from v1 to the new x axis, signed against the new z axis.
        v2.cross(v1, v04);
        d = v2.dot(v06);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v1.dot(v04) + 1.0) < 1.0e-05) {
            thetaZ = Math.PI;
        } else if (sign == 0) {
            thetaZ = 0.0;
        } else {
            dot = v1.dot(v04);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaZ = sign * Math.acos(dot);
        }

        v.set(thetaX, thetaY, thetaZ);
        return v;
    }

    /**
     * Column wrapper returning a new vector of Y, X, Z angles for mtx2 relative to mtx1.
     */
    static Vector3d calcYXZ(Matrix3d mtx1, Matrix3d mtx2) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx2.getColumn(i, vL2[i]);
        }
        return calcYXZ(vL1, vL2);
    }

    /**
     * Decomposes mtx against the identity frame.
     */
    static Vector3d calcYXZ(Matrix3d mtx) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        Matrix3d mtx1 = new Matrix3d();
        mtx1.setIdentity();
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx.getColumn(i, vL2[i]);
        }
        return calcYXZ(vL1, vL2);
    }

    /**
     * Same as the two-matrix form but writes the angles into v, which must be non-null for the
     * caller to see them.
     */
    static void calcYXZ(Matrix3d mtx1, Matrix3d mtx2, Vector3d v) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx2.getColumn(i, vL2[i]);
        }
        calcYXZ(vL1, vL2, v);
    }

    /**
     * Decomposes mtx1 against the identity frame and writes the angles into v.
     */
    static void calcYXZ(Matrix3d mtx1, Vector3d v) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        Matrix3d mtx2 = new Matrix3d();
        mtx2.setIdentity();
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx2.getColumn(i, vL1[i]);
            mtx1.getColumn(i, vL2[i]);
        }
        calcYXZ(vL1, vL2, v);
    }

    /**
     * Same computation as the returning calcYXZ, writing into v instead of returning a new vector.
     */
    static void calcYXZ(Vector3d[] vL1, Vector3d[] vL2, Vector3d v) {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d v3 = new Vector3d();
        Vector3d nV1 = new Vector3d();
        Vector3d nV2 = new Vector3d();
        Vector3d nV3 = new Vector3d();
        double d = 0.0;
        double thetaX = 0.0;
        double thetaY = 0.0;
        double thetaZ = 0.0;
        double dot = 0.0;
        int sign = 0;
        double eps = 1.0e-10;
        Vector3d z = new Vector3d(0.0, 0.0, 0.0);
        Vector3d v01 = new Vector3d(vL1[0]);
        Vector3d v02 = new Vector3d(vL1[1]);
        Vector3d v03 = new Vector3d(vL1[2]);
        Vector3d v04 = new Vector3d(vL2[0]);
        Vector3d v05 = new Vector3d(vL2[1]);
        Vector3d v06 = new Vector3d(vL2[2]);

        v01.normalize();
        v02.normalize();
        v03.normalize();
        v04.normalize();
        v05.normalize();
        v06.normalize();

        // express vL2 in the frame spanned by vL1
        Matrix4d mT = new Matrix4d(v01.x, v02.x, v03.x, 0.0, v01.y, v02.y, v03.y, 0.0, v01.z,
                v02.z, v03.z, 0.0, 0.0, 0.0, 0.0, 1.0);
        mT.invert();
        v01.x = 1.0;
        v01.y = 0.0;
        v01.z = 0.0;
        v02.x = 0.0;
        v02.y = 1.0;
        v02.z = 0.0;
        v03.x = 0.0;
        v03.y = 0.0;
        v03.z = 1.0;

        mT.transform(v04);
        mT.transform(v05);
        mT.transform(v06);

        v1.cross(v06, v02);
        if (v1.length() < eps) {
            v1.set(v01);
        }
        v1.normalize();
        v2.cross(v01, v1);
        if (v2.length() < eps && v01.dot(v1) < 0.0) {
            v1.scale(-1.0);
        }
        d = v2.dot(v02);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v01.dot(v1) + 1.0) < 1.0e-5) {
            thetaY = Math.PI;
        } else if (sign == 0) {
            thetaY = 0.0;
        } else {
            dot = v01.dot(v1);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaY = sign * Math.acos(dot);
        }
        Matrix4d mtx2 = new Matrix4d();
        mtx2.rotY(thetaY);
        mtx2.transform(v03, v3);
        v2.cross(v3, v06);
        d = v2.dot(v1);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v3.dot(v06) + 1.0) < 1.0e-05) {
            thetaX = Math.PI;
        } else if (sign == 0) {
            thetaX = 0.0;
        } else {
            dot = v3.dot(v06);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaX = sign * Math.acos(dot);
        }

        v2.cross(v1, v04);
        d = v2.dot(v06);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && Math.abs(v1.dot(v04) + 1.0) < 1.0e-05) {
            thetaZ = Math.PI;
        } else if (sign == 0) {
            thetaZ = 0.0;
        } else {
            dot = v1.dot(v04);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaZ = sign * Math.acos(dot);
        }
        if (v == null) {
            v = new Vector3d();
        }

        v.set(thetaX, thetaY, thetaZ);
    }

    /**
     * Decomposes the relative rotation for the order Rx·Ry·Rz: X from the y axis, Y about the
     * turned y axis, then Z about the new z axis. The result is packed as (X, Y, Z).
     */
    public static Vector3d calcXYZ(Vector3d[] vL1, Vector3d[] vL2) {
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        Vector3d v3 = new Vector3d();
        Vector3d nV1 = new Vector3d();
        Vector3d nV2 = new Vector3d();
        Vector3d nV3 = new Vector3d();
        Vector3d v = new Vector3d();
        double d = 0.0;
        double thetaX = 0.0;
        double thetaY = 0.0;
        double thetaZ = 0.0;
        double dot = 0.0;
        int sign = 0;
        double eps = 1.0e-10;
        Vector3d z = new Vector3d(0.0, 0.0, 0.0);
        Vector3d v01 = new Vector3d(vL1[0]);
        Vector3d v02 = new Vector3d(vL1[1]);
        Vector3d v03 = new Vector3d(vL1[2]);
        Vector3d v04 = new Vector3d(vL2[0]);
        Vector3d v05 = new Vector3d(vL2[1]);
        Vector3d v06 = new Vector3d(vL2[2]);

        v01.normalize();
        v02.normalize();
        v03.normalize();
        v04.normalize();
        v05.normalize();
        v06.normalize();

        // express vL2 in the frame spanned by vL1
        Matrix4d mT = new Matrix4d(v01.x, v02.x, v03.x, 0.0, v01.y, v02.y, v03.y, 0.0, v01.z,
                v02.z, v03.z, 0.0, 0.0, 0.0, 0.0, 1.0);
        mT.invert();
        v01.x = 1.0;
        v01.y = 0.0;
        v01.z = 0.0;
        v02.x = 0.0;
        v02.y = 1.0;
        v02.z = 0.0;
        v03.x = 0.0;
        v03.y = 0.0;
        v03.z = 1.0;

        mT.transform(v04);
        mT.transform(v05);
        mT.transform(v06);
        // new z × x lies along Rx·e_y. If new z is along x, it falls back to y and X is 0.
        v1.cross(v06, v01);
        if (v1.length() < eps) {
            v1.set(v02);
        }
        v1.normalize();
        v2.cross(v02, v1);
        d = v2.dot(v01);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && v02.dot(v1) < 0.0) {
            thetaX = Math.PI;
        } else if (sign == 0) {
            thetaX = 0.0;
        } else {
            dot = v02.dot(v1);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaX = sign * Math.acos(dot);
        }
        Matrix4d mtx2 = new Matrix4d();
        mtx2.rotX(thetaX);
        // v3 is z after the X turn; the Y angle runs from it to the new z axis, about v1.
        mtx2.transform(v03, v3);
        v2.cross(v3, v06);
        d = v2.dot(v1);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && v3.dot(v06) < 0.0) {
            thetaY = Math.PI;
        } else if (sign == 0) {
            thetaY = 0.0;
        } else {
            dot = v3.dot(v06);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaY = sign * Math.acos(dot);
        }
        // The Z angle runs from the turned y axis to the new y axis, signed against the new z
        // axis.
        v2.cross(v1, v05);
        d = v2.dot(v06);
        sign = d > 0.0 ? 1 : d == 0.0 ? 0 : -1;
        if (v2.length() < eps && v1.dot(v05) < 0.0) {
            thetaZ = Math.PI;
        } else if (sign == 0) {
            thetaZ = 0.0;
        } else {
            dot = v1.dot(v05);
            if (dot > 1.0) {
                dot = 1.0;
            }
            if (dot < -1.0) {
                dot = -1.0;
            }
            thetaZ = sign * Math.acos(dot);
        }
        v.set(thetaX, thetaY, thetaZ);
        return v;
    }

    /**
     * Decomposes mtx against the identity frame.
     */
    public static Vector3d calcXYZ(Matrix3d mtx) {
        Matrix3d mtx1 = new Matrix3d();
        mtx1.setIdentity();
        return Kinematics.calcXYZ(mtx1, mtx);
    }

    /**
     * The quaternion is converted to a matrix first and then decomposed against the identity.
     */
    public static Vector3d calcXYZ(Quat4d quat) {
        Matrix3d m1 = new Matrix3d();
        m1.setIdentity();
        Matrix3d m2 = new Matrix3d();
        m2.set(quat);
        return calcXYZ(m1, m2);
    }

    /**
     * Column wrapper: the rotation of mtx2 relative to mtx1, as X, Y, Z angles.
     */
    public static Vector3d calcXYZ(Matrix3d mtx1, Matrix3d mtx2) {
        Vector3d[] vL1 = new Vector3d[3];
        Vector3d[] vL2 = new Vector3d[3];
        for (int i = 0; i < 3; i++) {
            vL1[i] = new Vector3d();
            vL2[i] = new Vector3d();
            mtx1.getColumn(i, vL1[i]);
            mtx2.getColumn(i, vL2[i]);
        }
        return calcXYZ(vL1, vL2);
    }

    /**
     * Builds Rx·Rz·Ry from calcXZRotVec's angles. Its y component is always 0, so this is Rx·Rz,
     * the rotation that turns the y axis onto the direction of v03.
     */
    static Matrix3d calcXZRotMat(Vector3d v03) {
        Vector3d ypr = calcXZRotVec(v03);
        Matrix3d mtxX = new Matrix3d();
        Matrix3d mtxZ = new Matrix3d();
        Matrix3d mtxY = new Matrix3d();
        mtxX.rotX(ypr.x);
        mtxZ.rotZ(ypr.z);
        mtxY.rotY(ypr.y);
        Matrix3d mtx = new Matrix3d();
        mtx.set(mtxX);
        mtx.mul(mtxZ);
        mtx.mul(mtxY);
        return mtx;
    }

    /**
     * First finds the X turn that makes the turned z axis normal to the plane of x and v03. It
     * then finds the angle, about that normal, from the turned y axis to v03, and returns it in
     * the z slot. v03 must not lie along x, or the normal has no direction.
     */
    static Vector3d calcXZRotVec(Vector3d v03) {
        Vector3d axX = new Vector3d(1.0, 0.0, 0.0);
        Vector3d axY = new Vector3d(0.0, 1.0, 0.0);
        Vector3d axZ = new Vector3d(0.0, 0.0, 1.0);
        Vector3d v01 = new Vector3d();
        Vector3d v02 = new Vector3d();
        Vector3d vv = new Vector3d();
        // v01 is the unit normal of the plane containing the x axis and v03.
        v01.cross(axX, v03);
        v01.normalize();
        vv.cross(axZ, v01);
        double thetaZ = vv.dot(axX);
        double thetaX = Math.acos(axZ.dot(v01));
        if (thetaZ < 0.0) {
            thetaX *= -1.0;
        }
        Matrix3d mtx = new Matrix3d();
        mtx.rotX(thetaX);
        // v02 is the y axis after the X turn; it lies in the same plane as v03.
        mtx.transform(axY, v02);
        vv.cross(v02, v03);
        thetaZ = vv.dot(v01);
        double thetaY = Math.acos(v02.dot(v03));
        if (thetaZ < 0.0) {
            thetaY *= -1.0;
        }
        // Packed as (X, 0, Z) so that calcXZRotMat applies it as Rx·Rz.
        return new Vector3d(thetaX, 0.0, thetaY);
    }

    /**
     * Returns the axis-angle rotation that turns the y axis onto the direction of vv, about the
     * axis y × vv.
     */
    static Matrix3d calcAxisRotY(Vector3d vv) {
        Matrix3d mtx = new Matrix3d();
        Vector3d v01 = new Vector3d();
        Vector3d axY = new Vector3d(0.0, 1.0, 0.0);
        Vector3d axis = new Vector3d();
        // For a near-zero vv, the matrix is returned as constructed, which is all zeros.
        if (vv.length() < 1.0e-9) {
            return mtx;
        }
        axis.cross(axY, vv);
        // When vv lies along the y axis, the cross product vanishes and the identity is returned.
        if (axis.length() < 1.0e-6) {
            mtx.set(1.0);
            return mtx;
        }
        v01.normalize(axis);
        Vector3d vvv = new Vector3d();
        vvv.normalize(vv);
        // The angle between y and the unit vv, from 0 to π; the axis direction supplies the sense
        // of the turn.
        double thetaY = Math.acos(axY.dot(vvv));
        if (axis.length() < 0.0) {
            thetaY *= -1.0;
        }
        AxisAngle4d ang = new AxisAngle4d(v01.x, v01.y, v01.z, thetaY);
        mtx.set(ang);
        return mtx;
    }

    /**
     * Returns the determinant of a copy of matrix, found by LU elimination with scaled partial
     * pivoting; the input is not changed. Rows are swapped through the index permutation, and each
     * swap flips the sign. For example, [[0,1],[1,0]] pivots on row 1, flips det to -1, multiplies
     * by pivot 1 and gives -1.
     */
    private static double lu(GMatrix matrix) {
        double det = 0.0;
        GMatrix mm = new GMatrix(matrix);
        int n = mm.getNumRow();
        // A non-square matrix has no determinant; 0 is returned.
        if (n != mm.getNumCol())
            return 0.0;

        int[] index = new int[n];
        double[] vv = new double[n];

        // vv stores 1 / (largest magnitude in each row), so pivots are compared relative to their
        // row's scale.
        for (int i = 0; i < n; i++) {
            index[i] = i;
            double big = 0.0;
            for (int j = 0; j < n; j++) {
                double temp = Math.abs(mm.getElement(i, j));
                if (temp > big)
                    big = temp;
            }
            // An all-zero row makes the matrix singular, so 0 is returned at once.
            if (big == 0.0)
                return det;
            vv[i] = 1.0 / big;
        }

        det = 1.0;
        for (int j = 0; j < n; j++) {
            // Picks the row below j with the largest scaled entry in column j, which limits
            // rounding growth.
            double big = -1.0;
            int imax = n;
            for (int i = j; i < n; i++) {
                int row = index[i];
                double temp = Math.abs(mm.getElement(row, j)) * vv[row];
                if (temp > big) {
                    big = temp;
                    imax = i;
                }
            }
            int pivotRow = index[imax];

            // if required, interchange rows
            if (imax != j) {
                index[imax] = index[j];
                index[j] = pivotRow;
                det = -det;
            }
            double pivot = mm.getElement(pivotRow, j);
            // The determinant is the product of the pivots times the permutation sign.
            det *= pivot;
            // A zero pivot means the matrix is singular; det has just become 0.
            if (pivot == 0.0) {
                return det;
            }
            // Stores each multiplier where the eliminated entry was and subtracts the scaled pivot
            // row from the rest of the row.
            for (int k = j + 1; k < n; k++) {
                int row = index[k];
                double factor = mm.getElement(row, j) / pivot;
                mm.setElement(row, j, factor);
                for (int ii = j + 1; ii < n; ii++) {
                    mm.setElement(row, ii, mm.getElement(row, ii) - factor
                            * mm.getElement(pivotRow, ii));
                }
            }
        }
        return det;
    }

    /**
     * XORs each character with one of five constants, chosen by its index mod 5, and returns a new
     * string. Because XOR undoes itself, applying it twice returns the input.
     */
    private static String decodeString(String s) {
        int len;
        char[] sb;

        sb = s.toCharArray();
        int leng = sb.length;
        for (len = 0; len < leng; len++) {
            sb[len] = (char) (sb[len] ^ (len % 5 != 0 ? len % 5 != 1 ? len % 5 != 2 ? len % 5 != 3 ? 22
                    : 42
                    : 25
                    : 40
                    : 64));
        }
        return new String(sb);
    }

}
