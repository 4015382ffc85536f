package gui2d.bodymanager;

import core.SegmentJoint;
import core.SegmentPoint;
import core.SegmentPointEnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Vector;

import javax.vecmath.Vector3d;

/**
 * Body manager of a segment joint; draws the body between the joint and its
 * children.
 */
public class SegmentJointBodyManager extends SegmentPointBodyManager {

    /*
     * The body color of the joint polygon.
     */
    protected Color BODY_COLOR = new Color(1, 0, 1, 0.2f);

    /*
     * The segment joint described by this manager.
     */
    private SegmentJoint thisSegment = null;

    /*
     * An array to hold the child joint bodies.
     */
    protected SegmentJointBodyManager[] children = null;

    /*
     * An array to hold the child point bodies.
     */
    protected SegmentPointBodyManager[] childp = null;

    // //////////////////////////////////////////////////////////////////////
    // A motion body
    // //////////////////////////////////////////////////////////////////////

    /*
     * Reference length; the body is drawn only when the distance to the target
     * differs from it by more than the threshold.
     */
    protected double recHeight = 0;

    /*
     * The width and corner width of the shape.
     */
    protected double shapeWidth = 2;
    protected double shapeCorner = 10;

    /*
     * shape
     */
    protected Shape drawingShape = new RoundRectangle2D.Double();

    /**
     * Set once childrenIssue has run; a second call throws an Error.
     */
    private boolean invokedOnce = false;

    /*
     * Position of the target point when a move starts.
     */
    private Point2D.Double prevPos = null;

    /*
     * Cursor position when a move starts.
     */
    private Point2D.Double startMovePos = null;

    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////

    /**
     * Creates the manager for a joint; some joints, chosen by name, get the XY
     * variant.
     */
    protected static SegmentJointBodyManager makeInstance(String XY, SegmentJoint thisSegment,
            SegmentJointBodyManager parent, SegmentJointBodyManagerTop top) {

        boolean isXY = thisSegment.getName().equals(unmask(""));
        if (isXY) {
            return (new SegmentJointBodyManagerXY(thisSegment, parent, top));
        }
        isXY = thisSegment.getName().equals(unmask(""));
        if (isXY) {
            return (new SegmentJointBodyManagerXY(thisSegment, parent, top));
        }

        isXY = thisSegment.getName().equals(unmask(""));
        if (isXY) {
            return (new SegmentJointBodyManagerXY(thisSegment, parent, top));
        }

            return (new SegmentJointBodyManager(thisSegment, parent, top));
    }

    /**
     * @return the name of this joint's segment
     */
    protected String getName() {
        return this.thisSegment.getName();
    }

    /**
     * get the bodyManagerTop
     * 
     * @return top
     */
    public SegmentJointBodyManagerTop getTop() {
        return this.top;
    }

    // //////////////////////////////////////////////////////////////////////
    // constructor
    // //////////////////////////////////////////////////////////////////////

    /**
     * constructor; builds the managers of all children of the joint.
     * 
     * @param anySegment
     *            segment joint
     * @param parent
     *            manager of the parent joint
     * @param top
     *            top manager of the tree
     */
    protected SegmentJointBodyManager(SegmentJoint anySegment, SegmentJointBodyManager parent,
            SegmentJointBodyManagerTop top) {

        // obj, top
        super(anySegment, parent, top);

        // reference
        this.thisSegment = anySegment;

        // check children information, and translate it into array.
        this.childrenIssue(anySegment);
    }

    /**
     * Releases the references to the segment and to the child managers.
     */
    protected void destroy() {

        this.thisSegment = null;
        for (int i = 0; i < children.length; i++) {
            children[i] = null;
        }
        for (int i = 0; i < childp.length; i++) {
            childp[i] = null;
        }
        children = null;
        childp = null;
    }

    /**
     * Creates the managers for the child joints and end points of the segment.
     * May be called only once per instance.
     * 
     * @param anySegment
     *            segment joint whose children are read
     */
    protected void childrenIssue(SegmentJoint anySegment) {
        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            {
                if (this.invokedOnce) {
                    throw new Error(unmask(""));
                }
                this.invokedOnce = true;
            }

            SegmentJoint[] theChildren = anySegment.getChildJoints();
            SegmentPointEnd[] eplist = anySegment.getChildEnds();

            this.children = new SegmentJointBodyManager[theChildren.length];
            this.childp = new SegmentPointBodyManager[eplist.length];

            int i = 0;

            if (mode == 0) {
                {
                    while (i < theChildren.length) {
                        children[i] = makeInstance(unmask(""), theChildren[i],
                                this, this.top);
                        i++;
                        if (mode != 0) {
                            break;
                        }
                    }
                    i = 0;
                }
            }
            if (mode == 0) {
                {
                    while (i < eplist.length) {
                        this.childp[i] = new SegmentPointBodyManager(
                                eplist[i], this, this.top);
                        i++;
                        if (mode != 0) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches this joint and its descendants for the body manager with the
     * given name.
     * 
     * @param name
     *            name string
     * @return the matching body manager, or null
     */
    protected SegmentPointBodyManager findSegmentJointBodyManager(String name) {
        SegmentPointBodyManager ret = null;
        int mode = SegmentPointBodyManager.a;
        boolean issearchname = name.equals(getName());

        if (mode == 0) {
            if (issearchname) {
                return this;
            }

            int i = 0;
            while (i < this.children.length) {

                if (mode != 0) {
                    ret = this.children[i];
                    if (ret != null) {
                        break;
                    }
                }
                if (mode == 0) {
                    if (this.children[i] == null) {

                    } else {
                        ret = this.children[i].findSegmentJointBodyManager(name);
                        if (ret != null) {
                            break;
                        }
                    }
                }

                i++;
            }
        }

        if (mode == 0) {
            if (ret != null) {
                return ret;
            }
            int i = 0;

            while (i < this.childp.length) {
                String grndname = this.childp[i].getName();
                issearchname = name.equals(grndname);

                if (mode == 0) {
                    if (issearchname) {
                        return this.childp[i];
                    }
                }
                i++;
            }
        }

        return ret;
    }

    /**
     * Calls makeRelation() on this joint and its child points, and recursively
     * on the child joints.
     */
    protected void makeRelationRecur() {
        int mode = SegmentPointBodyManager.a;
        this.makeRelation();

        int i = 0;
        if (mode == 0) {
            while (i < this.children.length) {
                this.children[i].makeRelationRecur();

                if (mode != 0) {
                    break;
                }
                i++;
            }
            i = 0;
        }

        if (mode == 0) {
            while (i < this.childp.length) {
                this.childp[i].makeRelation();

                if (mode != 0) {
                    break;
                }
                i++;
            }
        }
    }


    /*
     * Paints the child joints, the body polygon, the child points that are not
     * end points, and then the joint itself.
     */
    protected void paint(Graphics2D g) {
        SegmentPointBodyManager eachChildP;
        int mode = SegmentPointBodyManager.a;
        // children instance
        if (mode == 0) {
            int i = 0;
            while (i < this.children.length) {

                this.children[i].paint(g);

                if (mode != 0) {
                    break;
                }
                i++;
            }
        }

        // end point instance
        if (mode == 0) {
            this.drawBodyPolygon(g);

            int i = 0;
            while (i < this.childp.length) {

                int currentPointType = this.childp[i].thisPoint.getType();

                if (mode == 0) {
                    if (currentPointType == 1) {

                    } else {
                        eachChildP = this.childp[i];

                        if (mode != 0) {
                            eachChildP.paint(g);
                            break;
                        }

                        if (eachChildP.getName().equals(unmask(""))) {
                            currentPointType = 1;
                        } else {
                            currentPointType = 0;
                        }
                    }

                    if (mode != 0) {
                        break;
                    }
                    if (currentPointType == 0) {
                        eachChildP = this.childp[i];
                        eachChildP.paint(g);
                    }
                }
                i++;
            }
        }

        // paint own body.
        super.paint(g);
    }

    /**
     * Draw the polygon around the child.
     * 
     * @param g
     *            graphics object
     */
    private void drawBodyPolygon(Graphics2D g) {
        int mode = SegmentPointBodyManager.a;
        SegmentPointBodyManager[] target = this.getTargetPoints();
        if (target.length == 0) {
            return;
        }

        // absolute position of this joint
        Point2D.Double re = this.getAbsPos();

        // move the origin to the joint
        AffineTransform at = new AffineTransform();
        at.translate(re.x, re.y);

        // build the body shape
        this.drawingShape = this.makeDrawShape(at, target);

        SegmentPointBodyManager cp = this;

        if (mode == 0) {
            if (this.drawingShape != null) {

                Color oldC = g.getColor();
                Stroke swas = g.getStroke();

                float width = 0.3f;
                g.setStroke(new BasicStroke(width));

                // fill with the body color
                g.setColor(BODY_COLOR);
                g.fill(this.drawingShape);

                // draw frame...
                g.draw(this.drawingShape);

                g.setColor(oldC);
                g.setStroke(swas);
            }
            cp = target[0];
        }

        // draw the length label
        Point2D.Double p2d = cp.pos2D;
        if (mode == 0) {
            if (this.drawingShape == null) {
                return;
            }
        }
        this.drawInfoString(g, at, p2d);
    }

    /**
     * Collects the bodies under the given point, the children first.
     * 
     * @param point
     *            cursor position
     * @param saveList
     *            list receiving the hit bodies
     * @return true if the joint point itself was hit, or the body was hit and
     *         no list is given
     */
    protected boolean getContains(Point point, Vector saveList) {

        int mode = SegmentPointBodyManager.a;
        int i = 0;
        if (mode == 0) {
            while (i < this.children.length) {

                this.children[i].getContains(point, saveList);
                if (mode != 0) {
                    break;
                }
                i++;
            }
            i = 0;
        }

        if (mode == 0) {
            while (i < this.childp.length) {

                this.childp[i].getContains(point, saveList);
                if (mode != 0) {
                    break;
                }
                i++;
            }
        }

        if (mode == 0) {
            if (this.pointShape == null) {

            } else if (this.pointShape.contains(point)) {

                if (mode == 0) {
                    boolean existence = super.getContains(point, saveList);
                    if (existence) {
                        return true;
                    }
                }
            }
        }

        boolean existence = false;
        if (mode == 0) {
            if (this.drawingShape == null) {
                return existence;
            }
        }

        if (mode == 0) {
            existence = this.drawingShape.contains(point);
            if (existence) {
                if (mode == 0) {
                    if (saveList == null) {
                        return true;
                    }
                }
                saveList.add(this);
            }
        }
        // a body hit recorded in saveList still answers false
        return false;
    }

    /*
     * Remembers the cursor position and, with a single target point, the
     * target's position when a move starts.
     */
    public void tmpStartMove(Point point) {

        SegmentPointBodyManager cp[] = this.getTargetPoints();

        this.startMovePos = new Point2D.Double(point.x, point.y);

        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            if (cp.length != 1) {
                return;
            }
        }

        this.prevPos = new Point2D.Double(cp[0].pos2D.x, cp[0].pos2D.y);
    }

    /**
     * Moves the single target point by the cursor offset and updates all
     * target points.
     * 
     * @param point
     *            current cursor position
     */
    public void tmpMoving(Point point) {

        SegmentPointBodyManager[] cp = this.getTargetPoints();

        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            if (cp.length == 1) {
                cp[0].pos2D.setLocation(this.prevPos.x + point.x
                        - this.startMovePos.x,
                        this.prevPos.y + point.y
                                - this.startMovePos.y);
            }
        }

        int i = 0;
        while (i < cp.length) {

            cp[i].updatePair();

            i++;
        }
    }

    /**
     * Sets the relative position of each target point: its unit direction
     * scaled to the 2D distance.
     */
    protected void setRelpos() {
        SegmentPointBodyManager cp[] = this.getTargetPoints();

        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            if (cp.length <= 0) {
                return;
            }
        }

        for (int i = 0; i < cp.length; i++) {
            Point2D.Double cldCpPos2D = cp[i].pos2D;
            Vector3d cldCpPos = new Vector3d(cp[i].thisPoint.getRelposUnit());

            double cldCpPosLen = cldCpPos.length();
            double deltaX = cldCpPos2D.x;
            double deltaY = cldCpPos2D.y;
            double pdlen = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            if (mode == 0) {
                // a zero-length direction is left unscaled
                if (cldCpPosLen > THRESHOLD) {
                    cldCpPos.scale(pdlen / cldCpPosLen);
                }
            }

            cp[i].thisPoint.setRelPos(cldCpPos);
            
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * Updates the relative positions of this joint and, recursively, of the
     * child joints.
     */
    protected void updateRelpos() {

        this.setRelpos();

        int i = 0;

        while (i < this.children.length) {

            this.children[i].updateRelpos();

            i++;
            if (SegmentPointBodyManager.a != 0) {
                break;
            }
        }
    }

    /**
     * Resets this joint, its child points and, recursively, its child joints.
     */
    protected void resetRecur() {

        System.out.println(unmask("").concat(String.valueOf(String.valueOf(
                this.getName()))));

        super.reset();

        int i = 0;
        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            while (i < this.children.length) {
                this.children[i].resetRecur();
                if (mode != 0) {
                    break;
                }
                i++;
            }
            i = 0;
        }

        if (mode == 0) {
            while (i < this.childp.length) {
                this.childp[i].reset();

                if (mode != 0) {
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Makes the body shape from the joint towards the first target.
     * 
     * @param vaff
     *            transform to the joint position
     * @param target
     *            target points
     * @return shape, or null when the length does not differ enough from
     *         recHeight
     */
    protected Shape makeDrawShape(AffineTransform vaff,
            SegmentPointBodyManager[] target) {
        Shape ret = null;

        // rotation angle towards the target
        double radian;
        // distance between the two.
        double distance;

        // transform used for drawing
        AffineTransform drawAff;
        {
            double origX = target[0].pos2D.x;
            double origY = target[0].pos2D.y;

            radian = Math.atan2(origY, origX);

            // distance
            Point2D.Double zeroCoord = new Point2D.Double();
            distance = target[0].pos2D.distance(zeroCoord);

            drawAff = (AffineTransform) vaff.clone();

            int mode = SegmentPointBodyManager.a;
            if (mode == 0) {
                drawAff.rotate(radian);

                {
                    double change = Math.abs(this.recHeight - distance);

                    if (change > THRESHOLD) {

                        // rectangle between the two point circles
                        double x = 0 + this.pointRadius;
                        double y = -this.shapeWidth / 2;
                        double width = distance - (this.pointRadius * 2);


                        ret = drawAff.createTransformedShape(new Rectangle2D.Double(x, y, width, this.shapeWidth));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Draws the length label at the middle of the body.
     * 
     * @param g
     *            graphics
     * @param consult
     *            affine transformation
     * @param targetPos
     *            target coordinate
     */
    protected void drawInfoString(Graphics2D g, AffineTransform consult,
            Point2D.Double targetPos) {
        int mode = SegmentPointBodyManager.a;
        int fSize = 6; // font size

        // angle towards the target
        double radian = Math.atan2(targetPos.y, targetPos.x);

        // distance
        final Point2D.Double zeroCoord = new Point2D.Double();
        double distance = targetPos.distance(zeroCoord);

        // label text
        String str = String.valueOf((int) (distance * 100) / 100)
                .concat(unmask(""));

        // switch to the small font
        Font oldfont = g.getFont();
        Font f = new java.awt.Font(oldfont.getName(), oldfont.getStyle(),
                fSize);

        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        LineMetrics lm = f.getLineMetrics(str, g.getFontRenderContext());
        // string height
        float fHeight = lm.getAscent() + lm.getDescent();
        // string width
        int strWidth = fm.stringWidth(str);

        AffineTransform strPos = (AffineTransform) consult.clone();

        // move to the middle of the body, keeping the text unrotated
        strPos.rotate(radian);

        strPos.translate((distance / 2), 0);

        strPos.rotate(-radian);

        // center the string
        strPos.translate((double) -strWidth / 2, -fHeight / 4);

        // flip vertically
        strPos.scale(1, -1);

        Shape shape = strPos.createTransformedShape(f.createGlyphVector(
                g.getFontRenderContext(), str).getOutline());

        Color oldC = g.getColor();

        g.setColor(java.awt.Color.WHITE);
        g.fill(shape);

        // restore font and color
        g.setFont(oldfont);
        g.setColor(oldC);

        if (mode != 0) {
            SegmentPoint.a = !SegmentPoint.a;
        }
    }

    /**
     * Returns the points the body is drawn to: the only child joint, else the
     * first child point that is not an end point, else the child joints away
     * from this joint.
     * 
     * @return the target points
     */
    protected SegmentPointBodyManager[] getTargetPoints() {
        SegmentPointBodyManager[] ret = new SegmentPointBodyManager[0];

        int mode = SegmentPointBodyManager.a;
        if (mode == 0) {
            if (this.children.length == 1) {
                ret = new SegmentPointBodyManager[1];
                ret[0] = this.children[0];
                return ret;
            }
            if (this.childp.length > 0) {
                ret = new SegmentPointBodyManager[1];

                int i = 0;
                while (i < this.childp.length) {

                    int currentPointType = this.childp[i].thisPoint.getType();

                    if (mode != 0) {
                        ret = this.childp;
                        break;
                    }

                    if (mode == 0) {
                        if (currentPointType == 1) {

                        } else {
                            ret[0] = this.childp[i];
                            break;
                        }
                    }
                    i++;
                }
                if (ret[0] != null)
                    return ret;
                ret = new SegmentPointBodyManager[0];
            }
        }

        if (mode == 0) {
            if (this.children.length <= 1) {
                return ret;
            }

            final SegmentPointBodyManager[] originals = this.children;
            Vector availableChildren = new Vector();

            int i = 0;
            while (i < this.children.length) {

                Point2D.Double childPlace = this.children[i].getAbsPos();

                double dis = this.getAbsPos().distance(childPlace);

                if (mode == 0) {
                    if (dis < THRESHOLD) {
                        // too close to this joint

                    } else {

                        int currentPointType = this.thisPoint.getType();

                        if (mode == 0) {
                            if (currentPointType == 1) {
                            } else {
                                availableChildren
                                        .add(this.children[i]);
                            }
                        }
                    }
                    i++;
                }
            }
            int size = availableChildren.size();

            if (size == 0) {
                return originals;
            }

            ret = (SegmentPointBodyManager[]) availableChildren
                    .toArray(new SegmentPointBodyManager[size]);
        }
        return ret;
    }

    // Decodes the masked string constants.
    private static String unmask(String string) {
        char[] value = string.toCharArray();
        int i = 0;
        while (i < value.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 68;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
            i++;
        }

        return new String(value);
    }
}
