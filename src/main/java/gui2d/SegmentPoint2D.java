/*
 * Draws and edits a 2D skeleton view in which each instance wraps a core SegmentPoint, and init
 * builds a matching tree of child wrappers from the core's child points. Drawing, hit testing,
 * selection, moving, keyframing and rotation updates all walk that tree recursively from the node
 * they are called on. Data coordinates reach the screen through dataToView and come back through
 * viewToData, which scale and flip y around a fixed view origin. The shared top object supplies
 * radius, options and the updated flag, and a static synchronized set exposes the current
 * selection. move and setNearFar only mark isMoved, so updateRotation has to run afterwards to
 * push rotation changes into the core joints.
 */
package gui2d;

import core.SegmentJoint;
import core.SegmentPoint;

import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import lorvovik.OptionParameters;

import util.LorvovikPoint;
import util.Utils;

public class SegmentPoint2D {
    /**
     * Selection shared by all instances; it is a HashSet, so the index used by
     * getSelectedSegmentPoint follows the set's array order, not the order in which points were
     * added.
     */
    static Set selectedPoints =
Collections.synchronizedSet(new HashSet());
    /**
     * Divisors for onion-skin fading: with a range of 4, an offset of 4 frames gives alpha 1 - 0.9
     * = 0.1, and an offset of 1 gives 0.775.
     */
    private static int ONION_RANGE_BEFORE = 4;
    private static int ONION_RANGE_AFTER = 4;

    public static final int PICTURE_OFFSET_Y = 50;
    /**
     * Screen position, in pixels, where data coordinate (0, 0) is drawn.
     */
    private static final int OFFSET_X = 320;
    private static final int OFFSET_Y = 210;

    /**
     * Returns null rather than throwing when i is past the end of the current selection.
     */
    static synchronized SegmentPoint getSelectedSegmentPoint(int i) {
        Object[] ps = selectedPoints.toArray();
        return i < ps.length ? ((SegmentPoint2D)ps[i]).corePoint : null;
    }

    public static synchronized SegmentPoint2D[] getSelectedSegmentPoints() {
        return (SegmentPoint2D[])selectedPoints.toArray( new SegmentPoint2D[0] );
    }

    static synchronized void clearSelectedSegmentPoints() { selectedPoints.clear(); }

    private SegmentPoint corePoint;

    private SegmentPoint2D parent;
    private SegmentPoint2D[] children;
    private SegmentPointTop2D top;
    private SegmentPoint2DMode mode;
    private SegmentLine2D[] childLines = new SegmentLine2D[0];

    protected Point myPoint = new Point ();
    protected Rectangle myRect = new Rectangle ();
    protected boolean isActive = false;
    private Rectangle bodyRec = new Rectangle();

    boolean isMoved = false;

    LorvovikPoint calcKp = new LorvovikPoint( 0, 0 );

    protected static synchronized int getOnionSkinRangeBefore() { return ONION_RANGE_BEFORE; }
    protected static synchronized int getOnionSkinRangeAfter() { return ONION_RANGE_AFTER; }

    /**
     * Divides by scale, shifts to the view origin and negates y because screen y grows downward;
     * with scale 2, data (100, 40) becomes (50 + 320, -20 + 210) = (370, 190).
     */
    protected static Point2d dataToView(double scale, double x, double y) {
        return new Point2d( x / scale + OFFSET_X, - y / scale + OFFSET_Y );
    }

    /**
     * Exact inverse of dataToView: with scale 2, view (370, 190) gives ((370 - 320) * 2, -((190 -
     * 210) * 2)) = (100, 40).
     */
    protected static Point2d viewToData(double scale, double x, double y) {
        return new Point2d( (x - OFFSET_X) * scale, -((y - OFFSET_Y) * scale) );
    }

    protected SegmentPoint2D() { }

    protected SegmentPoint2D(SegmentPoint point, SegmentPoint2D parent, SegmentPointTop2D top) {
        this.init( point, parent, top );
    }

    /**
     * Each child wrapper is built through the constructor, which calls init again, so the whole
     * subtree is created here and every node shares the same top.
     */
    protected void init(SegmentPoint point, SegmentPoint2D parent, SegmentPointTop2D top) {
        this.corePoint = point;
        if(parent != null) this.parent = parent;
        this.top = top;

        // Core points of type 1 get the dependent mode; every other type gets the normal mode,
        // which decides colors, bone shape, hit testing and keyframing.
        if(corePoint.getType() == 1) {
            mode = new SegmentPoint2DModeDepend( this );
        } else {
            mode = new SegmentPoint2DModeNormal( this );
        }

        // Orders children by the x of their relative position, so the connecting lines run between
        // neighbours in x order. Children whose relpos has length 0 are left out, and a later
        // child with the same x replaces the earlier one in the map.
        Map map = Collections.synchronizedSortedMap(new TreeMap());

        SegmentPoint[] pts = corePoint.getChildPoints();
        this.children = new SegmentPoint2D[ pts.length ];

        for ( int i = 0; i < pts.length; i++) {
            children[i] = new SegmentPoint2D( pts[i], this, this.top);
            if(pts[i].getRelpos().length() != 0) {
                map.put(new Double(pts[i].getRelpos().x), children[i]);
            }
        }

        SegmentPoint2D[] sorted = (SegmentPoint2D[])map.values().toArray(new SegmentPoint2D[0]);

        // With fewer than two ordered children there is nothing to connect, and childLines keeps
        // its empty default.
        if ( sorted.length <= 1 ) return;
        childLines = new SegmentLine2D[ sorted.length - 1 ];

        // Three ordered children a, b, c give two lines, a-b and b-c.
        for (int i = 0; i < childLines.length; i++) {
            childLines[i] = new SegmentLine2D( sorted[i], sorted[i + 1] );
        }
    }

    /**
     * Deactivates only this node (isChild false) before recursing, then drops its links, after
     * which methods that use them cannot run on this instance.
     */
    public void destruct() {
        setActive( false, false );
        for (int i = 0; i < children.length; i++) {
            children[i].destruct();
        }
        corePoint = null;
        parent = null;
        children = null;
        top = null;
    }

    protected SegmentPoint getCorePoint() {
        return corePoint;
    }

    protected SegmentPoint2D getParent() {
        return parent;
    }

    /**
     * Grows the array by one and appends the child; the child's own parent field is not changed
     * here.
     */
    protected void relateChild( SegmentPoint2D child ) {
        SegmentPoint2D[] newChildren = new SegmentPoint2D[children.length + 1];
        System.arraycopy( children, 0, newChildren, 0, children.length );
        newChildren[children.length] = child;
        children = newChildren;
    }

    /**
     * Builds an array one shorter, copying every other child in order; once the given child is
     * found, each later child shifts down one slot. The kassert checks that the child was actually
     * found.
     */
    protected void unrelateChild( SegmentPoint2D child ) {
        SegmentPoint2D[] newChildren = new SegmentPoint2D[children.length - 1];
        boolean isChildDrop = false;
        for ( int i = 0, j = 0; i < children.length; j++, i++ ) {
            if ( children[i] != child ) {
                newChildren[j] = children[i];
            } else {
                isChildDrop = true;
                if ( children.length > i + 1 ) newChildren[j] = children[++i];
            }
        }
        Utils.kassert( isChildDrop );
        children = newChildren;
    }

    public SegmentPointTop2D getTop() { return top; }

    /**
     * Matches on a name prefix; a matching node is handed to top as a whole and its children are
     * not searched further.
     */
    public synchronized void unrelateByName(String name) {

        if ( corePoint.getName().startsWith( name ) ) {
            top.putUnrelatedPoint( this );
            return;
        }
        for ( int i = 0; i < children.length; i++ ) {
            children[i].unrelateByName( name );
        }
    }

    /**
     * Rewrites the keyframe so the point keeps its screen position under the new scale: with
     * before 2 and after 4, data (100, 40) maps to view (370, 190) and back to data (200, 80).
     * Children are rescaled even when this node has no keyframe.
     */
    protected void updateScale(double frame, double before, double after) {
        LorvovikPoint kp = corePoint.get2DKeyframePoint( frame );
        Utils.kassert( kp != null );
        if ( kp != null ) {
            Point2d p1 = dataToView( before, kp.x, kp.y );
            Point2d p2 = viewToData( after, p1.x, p1.y );
            kp.x = p2.x;
            kp.y = p2.y;
            corePoint.put2DKeyframePoint( frame, kp );

            top.setIsUpdated( true );
        }

        for ( int i = 0; i < children.length; i++)
            children[i].updateScale( frame, before, after );
    }

    /**
     * Drawing order matters: the point, then the bone to the parent, then the lines between
     * ordered children, then the subtree, so later shapes paint over earlier ones.
     */
    public void draw(Graphics g, double frame, double scale, int onionOfs) {
        drawPoint( g, frame, scale, onionOfs);
        drawLine( g, frame, scale, onionOfs);
        for(int i = 0; i < childLines.length; i++) {
            childLines[i].draw( g, frame, scale, onionOfs);
        }
        for ( int i = 0; i < children.length; i++)
            children[i].draw( g, frame, scale, onionOfs);
    }

    public static boolean flag = false;

    public void drawPoint(Graphics g, double frame, double scale,
                           int onionOfs) {
        Graphics2D g2d = (Graphics2D)g;
        Stroke orgStroke = g2d.getStroke();

        LorvovikPoint p = corePoint.get2DPoint( frame );

        Point2d vp = dataToView( scale, p.x, p.y );

        // myPoint keeps the last drawn screen position, which isBodySelected and selectCheck read
        // later, so hit tests reflect the most recent draw.
        myPoint.setLocation( vp.x, vp.y );

        int x = myPoint.x, y = myPoint.y, r = top.getRadius();

        Ellipse2D.Float ef = new Ellipse2D.Float( x - r, y - r, 2 * r, 2 * r );

        Color color, colorLine;
        if ( onionOfs == 0 ) {
            // The hit square is 4r wide, twice the drawn circle's diameter; it is only updated on
            // the current frame, so onion-skin draws do not move it.
            myRect.setBounds( x - 2 * r, y - 2 * r, 4 * r, 4 * r );  //正方形
            colorLine = mode.getPointColor( p.near );
            // The fill reuses the mode's line color at one sixth of its alpha.
            color = new Color( colorLine.getRed(), colorLine.getGreen(), colorLine.getBlue(), colorLine.getAlpha() / 6 );
        } else if ( onionOfs < 0 ) {
            // With range 4 and offset -2, alp = 1 - 0.225 * 2 = 0.55, giving a line alpha of
            // (int)(0.55 * 256) = 140 and a fill alpha of (int)(0.55 / 6 * 256) = 23.
            float alp = 1.0f - 0.9f / getOnionSkinRangeBefore() * Math.abs( onionOfs );
            color = top.getOption().getPreviousOnionColor();
            colorLine = new Color( color.getRed(), color.getGreen(), color.getBlue(), ( int )( alp * 256 ) );
            color = new Color( color.getRed(), color.getGreen(), color.getBlue(), ( int )( alp / 6 * 256 ) );
        } else {
            float alp = 1.0f - 0.9f / getOnionSkinRangeAfter() * Math.abs( onionOfs );
            color = top.getOption().getNextOnionColor();
            colorLine = new Color( color.getRed(), color.getGreen(), color.getBlue(), ( int )( alp * 256 ) );
            color = new Color( color.getRed(), color.getGreen(), color.getBlue(), ( int )( alp / 6 * 256 ) );
        }

        g2d.setColor( color );
                
        g2d.fill( ef );

        // cross style selector; only the colored cross is in use
        int crossStyle = 0;
        if(crossStyle == 0) {
            g2d.setColor( colorLine );

            g2d.drawLine(x - r, y, x + r, y);
            g2d.drawLine(x, y - r, x, y + r);

        } else {
            g2d.setColor( Color.WHITE );
            g2d.drawLine( x - r, y, x + r, y );
            g2d.drawLine( x, y - r, x, y + r );
            g2d.setColor( colorLine );

        }
        g2d.draw( ef );

        // The selection ring is drawn only for active points on the current frame, never on onion
        // skins.
        if ( !isActive || onionOfs != 0 ) return;

        ef = new Ellipse2D.Float( x - ( r + 2 ), y - ( r + 2 ), 2 * ( r + 2 ), 2 * ( r + 2 ) );
        Stroke restoreStroke = g2d.getStroke();
        g2d.setStroke(new BasicStroke(2));
        // The ring color shows the global ZFix option: green when it is on, yellow when it is off.
        if ( OptionParameters.getInstance().isZFix() ) {
            g2d.setColor( Color.GREEN );
        } else {
            g2d.setColor( Color.YELLOW );
        }
        g2d.draw( ef );
        g2d.setStroke(restoreStroke);
    }

    /**
     * trailSpan is compared with currFrame as an end frame. Only active points draw a trail, but
     * the recursion reaches every descendant either way.
     */
    public void drawTrail(Graphics g, double currFrame, double trailSpan, double scale) {
        if ( isActive && (( trailSpan ) > ( currFrame )) ) {
            double step = 0.05;
            Point2d vp = null, vp2;
            GeneralPath gp = new GeneralPath();
            LorvovikPoint p;
            double in;
            // Samples at currFrame + count * 0.05 up to but not including trailSpan; from frame 10
            // to 11 this gives 20 samples, 10.00 through 10.95. Multiplying count avoids
            // accumulating rounding error.
            for ( int count = 0; ( in = currFrame + count * step ) < trailSpan; count++ ) {
                if ( count == 0 ) {
                    p = corePoint.get2DInterpolatedPoint( ( currFrame ) );
                    vp = dataToView( scale, p.x, p.y );
                    gp.moveTo( ( float )vp.x, ( float )vp.y );
                } else {
                    p = corePoint.get2DInterpolatedPoint( in );
                    vp2 = dataToView( scale, p.x, p.y );
                    gp.lineTo( ( float )vp2.x, ( float )vp2.y );
                }
            }
            Graphics2D g2d = ( Graphics2D )g;
            Stroke orgStroke = g2d.getStroke();
            orgStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(2));
            g2d.setColor( new Color( 1, 1, 1, 0.5f ) );
            g2d.draw( gp );
        }
        for ( int i = 0; i < children.length; i++)
            children[i].drawTrail( g, currFrame, trailSpan, scale );
    }

    /**
     * Draws the bone from the parent's position to this point for the given frame; root nodes have
     * no bone.
     */
    void drawLine(Graphics g, double frame, double scale, int onionOfs) {
        if (this.parent == null) return;

        Graphics2D g2d = (Graphics2D)g;
        Stroke orgStroke;
        orgStroke = g2d.getStroke();
        Color orgColor = g2d.getColor();
        Point2d parentV, currentV;
        double len, dx, dy, angle;

        LorvovikPoint p = parent.getCorePoint().get2DPoint( frame );

        parentV = dataToView( scale, p.x, p.y );

        p = corePoint.get2DPoint( frame );


        currentV = dataToView( scale, p.x, p.y );

        // 長さと角度
        dx = currentV.x - parentV.x;
        dy = currentV.y - parentV.y;
        // Angle and length are measured in view space, so with y pointing down a parent at (100,
        // 100) and a child at (130, 140) give len 50 and angle atan2(40, 30), about 0.927 rad,
        // clockwise on screen.
        angle = Math.atan2( dy, dx );
        len = Math.sqrt( dx * dx + dy * dy );

        // スタイル
        g2d.setStroke( new BasicStroke( top.getOption().getLineWidth() ) );

        Color c, cl;
        // When p.over is set the bone takes the scale-violation color instead of the normal line
        // color.
        if ( p.over ) {
            cl = top.getOption().getScaleViolationLineColor();
        } else {
            cl = top.getOption().getLineColor();
        }
        // The fill is the outline color at alpha 64 on the current frame; on onion frames both
        // fill and outline use the same faded onion color.
        c = new Color( cl.getRed(), cl.getGreen(), cl.getBlue(), 64 );
        if ( onionOfs < 0 ) {
            float alp = 1.0f - 0.9f / getOnionSkinRangeBefore() * Math.abs( onionOfs );
            cl = top.getOption().getPreviousOnionColor();
            c = new Color( cl.getRed(), cl.getGreen(), cl.getBlue(), ( int )( alp * 256 ) );
            cl = c;
        } if ( onionOfs > 0 ) {
            float alp = 1.0f - 0.9f / getOnionSkinRangeAfter() * Math.abs( onionOfs );
            cl = top.getOption().getNextOnionColor();
            c = new Color( cl.getRed(), cl.getGreen(), cl.getBlue(), ( int )( alp * 256 ) );
            cl = c;
        }

        g2d.setColor( c );

        int rw;
        if ( onionOfs == 0 ) {
            rw = top.getOption().getPointRadius();
        } else {
            rw = top.getOption().getPointRadius();
        }
        
        // ボーン作成
        Shape s = mode.getLineShape( rw, top.getOption().getLineWidth(), len );

        // 回転・並行移動
        AffineTransform rotate = new AffineTransform();
        // The mode builds the bone along the positive x axis from the origin; rotating first and
        // translating second puts its start on the parent's view position.
        AffineTransform translate = new AffineTransform();
        rotate.rotate( angle );
        translate.translate( parentV.x, parentV.y );
        Shape trans = translate.createTransformedShape( rotate.createTransformedShape( s ) );

        // 下地を作成
        g2d.fill( trans );

        // ふち線を書く
        g2d.setColor( cl );
        // The outline is always a thin 0.5 stroke, whatever the configured line width; stroke and
        // color are restored afterwards.
        g2d.setStroke( new BasicStroke( 0.5f ) );
        g2d.draw( trans );

        g2d.setStroke(orgStroke);
        g2d.setColor(orgColor);
    }

    /**
     * Writes the near or far flag into a keyframe at this frame and sets isMoved, so the next
     * updateRotation recomputes the joint rotations.
     */
    protected void setNearFar(double frame, boolean val) {
        LorvovikPoint p = corePoint.get2DPoint( frame );
        if ( val == LorvovikPoint.NEAR ) {
            p.near = LorvovikPoint.NEAR;
        } else {
            p.near = LorvovikPoint.FAR;
        }
        isMoved = true;
        corePoint.put2DKeyframePoint(frame, p);
    }

    protected boolean isNear(double frame) {
        LorvovikPoint p = corePoint.get2DPoint( frame );
        return p.near == LorvovikPoint.NEAR;
    }

    /**
     * top's core holds a single fixed point per frame, so passing false clears that frame even if
     * another point was the fixed one.
     */
    protected void setFixed(double frame, boolean flag) {
        if (flag) {
            top.getCoreTop().putFixedPoint(frame, this.corePoint);
        } else {
            top.getCoreTop().putFixedPoint(frame, null);
        }
    }

    /**
     * Compares by identity with this node's core point.
     */
    protected boolean isFixed(double frame) {
        if (top.getCoreTop().getFixedPoint(frame) == corePoint)
            return true;
        else
            return false;
    }

    /**
     * Only joints are added: their X, Y and Z rotation curves, in red, green and blue, go to both
     * the function-curve and the dope-sheet singletons, which are then shown.
     */
    protected void addToAnimEditor() {
        SegmentPoint p = corePoint;
        if ( p instanceof SegmentJoint ) {
            SegmentJoint j = (SegmentJoint)p;
            FunctionCurveFrame fe = FunctionCurveFrame.getInstance();
            fe.addCurve( j, j.getName(), xorString(""), j.getRotX(), Color.red );
            fe.addCurve( j, j.getName(), xorString(""), j.getRotY(), Color.green );
            fe.addCurve( j, j.getName(), xorString(""), j.getRotZ(), Color.blue );
            fe.setVisible( true );
            DopeSheetFrame ds = DopeSheetFrame.getInstance();
            ds.addCurve( j, j.getName(), xorString(""), j.getRotX(), Color.red );
            ds.addCurve( j, j.getName(), xorString(""), j.getRotY(), Color.green );
            ds.addCurve( j, j.getName(), xorString(""), j.getRotZ(), Color.blue );
            ds.setVisible( true );
        }
    }

    /**
     * The mode handles the state change; with isChild true the same value is applied to the whole
     * subtree.
     */
    public void setActive(boolean val, boolean isChild) {
        mode.setActive(val);

        if(!isChild) return;

        for(int i = 0; i < children.length; i++) {
            children[i].setActive(val, isChild);
        }

        return;
    }

    /**
     * Depth-first search with the parent tested before its children and earlier children before
     * later ones; the first hit wins.
     */
    protected SegmentPoint2D getNewSelected(Point pos) {
        if(mode.isSelected( pos )) {
            return this;
        }

        for (int i = 0; i < children.length; i++) {
            SegmentPoint2D p = children[i].getNewSelected( pos );
            if (p != null)
                return p;
        }

        return null;
    }

    protected void changeSelected() {
        setActive(!isActive, false);
    }

    protected boolean isBodySelected(Point pos) {
        if(parent != null) {
            // The box spans from 5 px before the smaller coordinate to exactly the larger one: for
            // points (100, 100) and (130, 140) it is x 95 to 130, y 95 to 140.
            bodyRec.setBounds(Math.min(myPoint.x, parent.myPoint.x) - 5,
                              Math.min(myPoint.y, parent.myPoint.y) - 5,
                              Math.abs(parent.myPoint.x - myPoint.x) + 5,
                              Math.abs(parent.myPoint.y - myPoint.y) + 5);
            if(bodyRec.contains(pos))
                return true;
        }

        // Any descendant bone under the cursor also counts as a hit.
        for(int i = 0; i < children.length; i++) {
            if(children[i].isBodySelected(pos))
                return true;
        }

        return false;
    }

    /**
     * Every node in the subtree is set active exactly when its last drawn position lies inside
     * rect, so points outside are deselected.
     */
    protected void selectCheck(Rectangle rect) {
        setActive(rect.contains(myPoint), false);

        for(int i = 0; i < children.length; i++) {
            children[i].selectCheck(rect);
        }
    }

    protected void setIsMoved() {
        this.isMoved = true;
    }

    /**
     * Moves this point by mv in data units, rejecting moves that would stretch the segment beyond
     * its length; with isChild true the same offset is applied to the whole subtree.
     */
    protected void move(double swf, Point2d mv, boolean isChild) {

        // calcKp is a scratch point so the candidate position can be checked before p is changed.
        LorvovikPoint p = corePoint.get2DPoint(swf);
        calcKp.set( p );
        calcKp.x += mv.x;
        // mv.y is subtracted, matching the y flip used by viewToData.
        calcKp.y -= mv.y;

        if(corePoint.getParent() != null) {
            LorvovikPoint pp = corePoint.getParent().get2DPoint(swf);
            double len = corePoint.getLength();
            double dx = pp.x - calcKp.x;
            double dy = pp.y - calcKp.y;
            // Rejects the move when the new distance to the parent exceeds the segment length:
            // with len 10, an offset of (6, 8) gives 100 and is allowed, while 121 returns without
            // writing anything or moving children.
            if ( 0 > ( len * len ) - ( dx * dx + dy * dy  )) return;
        } 

        p.set( calcKp );

        corePoint.put2DKeyframePoint(swf, p);
        top.setIsUpdated( true );

        isMoved = true;

        if(!isChild) return;

        for(int i = 0; i < children.length; i++)
            children[i].move(swf, mv, isChild);

        return;
    }

    /**
     * Clears each isMoved flag it finds and recomputes rotations only for those nodes, while still
     * walking the whole tree.
     */
    public void updateRotation(double swf ) {
        if(isMoved) {
            isMoved = false;
            corePoint.updateRelatedJointsRotation(swf);
        }

        for(int i = 0; i < children.length; i++) {
            children[i].updateRotation(swf);
        }

        return;
    }

    protected void putKeyframe(double swf, boolean isChild) {
        mode.putKeyframe(swf);

        if(!isChild) return;

        for(int i = 0; i < children.length; i++)
            children[i].putKeyframe(swf, isChild);

        return;
    }

    /**
     * Keys the map by wrapper, storing a new LorvovikPoint built from the point at swf; with
     * isChild true the whole subtree is collected.
     */
    protected void getKeyframe(double swf, Map result, boolean isChild) {
        result.put(this, new LorvovikPoint(corePoint.get2DPoint(swf)));

        if(!isChild) return;

        for(int i = 0; i < children.length; i++)
            children[i].getKeyframe(swf, result, isChild);

        return;
    }

    /**
     * XORs each character with one of five key characters chosen by index modulo 5, so running the
     * result through it again gives back the input.
     */
    private static String xorString (String s) {
        char[] c = s.toCharArray();
        int key = 0, len = c.length;
        for ( int i = 0; i < len; i++ ) {
            c[i] =
( char )( c[i] ^
( ( ( key = i % 5 ) == 0 ) ? 'H' :
( ( key = i % 5 ) == 1 ) ? 'F' :
( ( key = i % 5 ) == 2 ) ? 'J' :
( ( key = i % 5 ) == 3 ) ? '6' : 'v' ) );
        }
        return new String( c );
    }

}
