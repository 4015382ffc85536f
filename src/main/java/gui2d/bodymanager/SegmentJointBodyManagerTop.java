package gui2d.bodymanager;

import core.SegmentPointTop;

import gui3d.SegmentPointTop3D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

/**
 * top level of segJointBody tree
 *
 */
public class SegmentJointBodyManagerTop {

    /*
     * 3D view of the top segment; its body scale is updated on request.
     */
    SegmentPointTop3D segTop3d = null;

    /*
     * top segJoint body
     */
    SegmentJointBodyManager object = null;

    /**
     * constructor, from segPointTop to top.
     *
     * @param top
     *            top segPointTop
     */
    public SegmentJointBodyManagerTop(SegmentPointTop top) {
        // create top segment instance.
        this.object = SegmentJointBodyManager.makeInstance(unmask(""), top, null,
                this);

        // build the relations of the whole tree
        this.object.makeRelationRecur();
    }

    /**
     * constructor, from SegmentPointTop3D to top.
     *
     * @param top
     *            top SegmentPointTop
     * @param binder
     *            SegmentPointTop3D in binding
     */
    public SegmentJointBodyManagerTop(SegmentPointTop top,
            SegmentPointTop3D binder) {

        this(top);

        this.segTop3d = binder;

        this.updateRelpos(false);

        System.err.println(unmask(""));
    }

    /**
     * Collects the body managers under the given point.
     *
     * @param point
     *            cursor position
     * @return list
     */
    public Vector getContains(Point point) {
        Vector ret = new Vector();

        this.object.getContains(point, ret);

        return ret;
    }

    /**
     * Releases the manager tree.
     */
    public void destroy() {
        this.object.destroy();
    }

    /**
     * Updates the relative positions.
     *
     * @param reflection
     *            whether to update the body scale in 3D as well
     */
    public void updateRelpos(boolean reflection) {

        this.object.updateRelpos();

        if (this.segTop3d != null) {
            if (reflection) {
                // updates the body in 3D.
                this.segTop3d.updateBodyScale();
            }
        }
    }

    /*
     * Finds the body manager with the given name.
     */
    protected SegmentPointBodyManager findSegment(String arg) {
        SegmentPointBodyManager ret = this.object;
        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            if (this.object == null) {
                return null;
            }
            ret = this.object.findSegmentJointBodyManager(arg);
        }

        return ret;
    }

    /**
     * Paints the whole body tree.
     *
     * @param g
     *            graphics to draw.
     */
    public void paint(Graphics2D g) {
        this.object.paint(g);
    }

    /**
     * Resets all positions and updates the relative positions, including the
     * 3D view.
     */
    public void resetPos() {
        this.object.resetRecur();

        this.updateRelpos(true);
    }

    // Decodes the masked string constants.
    private static String unmask(String string) {
        char[] value = string.toCharArray();
        int i = 0;
        while (i < value.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 110;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
            i++;
        }

        return new String(value);
    }
}
