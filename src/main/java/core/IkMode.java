/*
 * Base for a joint's inverse-kinematics mode. Subclasses turn tracked points into three axis
 * vectors per time, and calcRotation compares those with the parent joint's axes to store Euler
 * angles on the joint. createIkMode builds a mode by reflection from a space-separated line whose
 * layout getIkString writes back. For each time, setAxis must run before calcRotation, because
 * calcRotation reads axis as setAxis left it, and a child's calcRotation reads its parent's axis.
 */
package core;

import display.Kinematics;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import javax.vecmath.Vector3d;

public abstract class IkMode  {

    /**
     * One of x, X, y, Y, z or Z, set by createIkMode from the third token. rotateAxis and the
     * fixed-axis modes choose order and sign by it.
     */
    protected char initial_direction;

    protected SegmentJoint segment;

    Vector3d relAngle = new Vector3d();

    protected Vector3d[] axis = new Vector3d[3];
    protected Vector3d[] init_axis = new Vector3d[3];

    final static int X_AXIS = 0;
    final static int Y_AXIS = 1;
    final static int Z_AXIS = 2;

    SegmentPoint[] p = null;

    static Class segmentJointClass;
    static Class segmentPointClass;


    /**
     * Expects the joint name, the class name, the direction, then point names, matching
     * getIkString. For example "arm core.Ik3Points Y a b c" resolves three points and looks up a
     * constructor of (SegmentJoint, SegmentPoint, SegmentPoint, SegmentPoint). The first token is
     * not read here; sp is passed as the first constructor argument.
     */
    public static IkMode createIkMode(String ik, SegmentPoint sp,SegmentPointTop spTop)
           throws Exception  {
        StringTokenizer spt = new StringTokenizer(ik, " ");
        String[] tokens = new String[spt.countTokens()];
        int i;
        for (i = 0; spt.hasMoreTokens(); i++)
            tokens[i] = spt.nextToken();

        // With fewer than three tokens these arrays are too short or of negative size, and the
        // method throws.
        Class[] classes = new Class[tokens.length - 2];
        Object[] ikParams = new Object[tokens.length - 2];
        int pointParamLength = tokens.length - 3;
        // Point names start at the fourth token, and each is resolved through
        // spTop.findSegmentPoint.
        for (i = 0; i < pointParamLength; i++)
            ikParams[i + 1] = spTop.findSegmentPoint(tokens[i + 3]);
        ikParams[0] = sp;
        {
            Class c = segmentJointClass;
            if (c == null) {
                c = SegmentJoint.class;
                segmentJointClass = c;
            }

            classes[0] = c;
        }
        for(i=1;i< classes.length;i++)
        {
            Class c = segmentPointClass;
            if (c == null) {
                c = SegmentPoint.class;
                segmentPointClass = c;
            }
            classes[i] = c;
        }
        // The class name must be fully qualified, and the class must declare a public constructor
        // taking the joint and then exactly as many points as were listed; otherwise reflection
        // throws.
        Class cls = Class.forName(tokens[1]);
        Constructor ct = cls.getConstructor(classes);
        IkMode ik_rtn = (IkMode) ct.newInstance(ikParams);

        // Registering walks p, which the subclass constructor has just filled.
        ik_rtn.setRelation();
        switch (tokens[2].charAt(0)) {
        case 'X':
        case 'x':
        case 'Y':
        case 'y':
        case 'Z':
        case 'z':
            ik_rtn.initial_direction = tokens[2].charAt(0);
            break;
        default:
            // Any other first character of the direction token ends creation with an exception.
            throw new Exception(decodeString(""));
        }
        return ik_rtn;
    }


    private void setRelation() {
        for (int i = 0; i < p.length; i++)
            p[i].registNotifiedJoints(segment);
    }

    /**
     * Cycles the axis slots by reference. Count 1 turns (a0,a1,a2) into (a2,a0,a1), count 2 into
     * (a1,a2,a0), and multiples of three leave them unchanged.
     */
    private void rotateAxisNum(int count) {
        Vector3d tmp = new Vector3d();
        // tmp keeps the original slot-1 reference so that it survives the reassignment below.
        tmp = axis[1];

        switch (count % 3) {
        case 1:
            axis[1] = axis[0];
            axis[0] = axis[2];
            axis[2] = tmp;
            return;
        case 2:
            axis[1] = axis[2];
            axis[2] = axis[0];
            axis[0] = tmp;
            return;
        default:
            return;
        }
    }

    /**
     * Rearranges the frame built by the subclass according to initial_direction: 'Y' leaves it as
     * built. Each case uses a cyclic shift, two negations, or a swap paired with one negation, all
     * of which keep the frame's handedness.
     */
    protected void rotateAxis() {
        switch (initial_direction){
        case 'X':
            rotateAxisNum(2);
            return;
        case 'x':
            rotateAxisNum(2);
            axis[0].negate();
            axis[1].negate();
            return;
        case 'Y':
            return;
        case 'y':
            axis[1].negate();
            axis[2].negate();
            return;
        case 'Z':
            Vector3d tmp = axis[1];
            axis[1] = axis[2];
            axis[2] = tmp;
            axis[0].negate();
            return;
        case 'z':
            rotateAxisNum(1);
            axis[2].negate();
            axis[0].negate();
            return;
        default:
            // do nothing
        }
    }

    public IkMode(SegmentJoint segment) {
        this.segment = segment;
    }

    /**
     * Drops the joint, axes and points, so any later setAxis, calcRotation or getIkString on this
     * mode cannot run.
     */
    protected void delete() {
        segment = null;
        axis = null;
        p = null;
    }

    protected Vector3d[] getAxis() {
        return axis;
    }

    /**
     * Writes the line format that createIkMode reads, for example "arm core.Ik3Points Y a b c"
     * with the class's fully qualified name, ending in a newline.
     */
    protected String getIkString() {
        StringBuffer val = new StringBuffer();
        String sjName = segment.getName();
        Class c = this.getClass();

        val.append(sjName);
        val.append(" ");
        val.append(c.getName());
        val.append(" ");
        val.append(initial_direction);
        for (int i = 0; i < p.length; i++) {
            val.append(" ");
            val.append(p[i].getName());
        }
        val.append("\n");
        return val.toString();
    }

    public abstract void setAxis(double time);

    protected void restrictAngle(Vector3d dest) {

    }

    /**
     * Takes the parent joint's axes as the reference. If there is no parent joint, or its axis is
     * null as with IkNull, it uses the world unit axes instead. The angles from Kinematics.calcZXY
     * pass through restrictAngle before being stored for this time.
     */
    public void calcRotation(double time) {
        SegmentJoint p_sj = segment.getParentJoint();
        Vector3d[] p_axis = null;
        if (p_sj != null) p_axis = p_sj.getIk().getAxis();
        if (p_axis == null) {
            p_axis = new Vector3d[3];
            p_axis[0] = new Vector3d(1, 0, 0);
            p_axis[1] = new Vector3d(0, 1, 0);
            p_axis[2] = new Vector3d(0, 0, 1);
        }
        Vector3d r = Kinematics.calcZXY(p_axis, axis);
        restrictAngle(r);

        segment.putEulerRad(time, r);
       }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String val) {
        try {
            return Class.forName(val);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String val) {
        char[] chars = val.toCharArray();

        int i = 0;
        while (i < chars.length) {
            char c = chars[i];
            // Each character is XORed with one of five keys chosen by its index modulo 5, so
            // running the same method on the result restores the input.
            switch (i % 5) {
            case 0:
                c ^= 'B';
                break;
            case 1:
                c ^= ' ';
                break;
            case 2:
                c ^= '0';
                break;
            case 3:
                c ^= '>';
                break;
            default:
                c ^= '+';
                break;
            }
            chars[i] = c;
            i++;
        }
        return new String(chars);
    }
}
