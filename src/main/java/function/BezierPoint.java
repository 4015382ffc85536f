/*
 * Holds one curve control point: its position (knot, value), two tangent-handle offsets, tangent
 * and weight flags, and a segment style (SPLINE, LINEAR or FLAT). A point is built from
 * coordinates, copied from another point, or parsed from a whitespace-separated line. It also
 * keeps the CubicSplineCurve and BezierCurve references set on it.
 */
package function;

import java.io.Serializable;
import java.util.StringTokenizer;

public class BezierPoint implements Cloneable, Serializable {
    public double knot = 0.0;
    public double value = 0.0;
    public int linear = SPLINE;
    public double ctrl1xoff = 0.0,ctrl1yoff = 0.0,ctrl2xoff=0.0,ctrl2yoff=0.0;
    public boolean breakTangent = false;
    public boolean ctrlptNew = true;
    public boolean lockWeight = true;
    public double weight = 1;
    private CubicSplineCurve curve;
    private BezierCurve bcurve;

    public static final int SPLINE = 0,LINEAR = 1,FLAT = 2;



    public BezierPoint(double pos,double val) {
        knot = pos;
        value = val;
    }
    /**
     * Copies only position and segment style; handle offsets, flags and weight keep their
     * defaults, and both curve references stay null.
     */
    public BezierPoint(BezierPoint b) {
        knot = b.knot;
        value = b.value;
        linear = b.linear;


    }
    /**
     * The first token is compared with decoded constants to pick a format: one reads knot and
     * value only, another reads knot, value and the four handle offsets, and any other first token
     * leaves every field at its default. Numbers pass through Float.parseFloat, so 0.1 is stored
     * as 0.10000000149011612.
     */
    public BezierPoint(String line){
        StringTokenizer st = new StringTokenizer(line);
        String first = st.nextToken();
        if(first.equals(decodeString(""))){
            knot = Float.parseFloat(st.nextToken());
            value = Float.parseFloat(st.nextToken());
            return;
        }
        if(first.equals(decodeString(""))){
            knot = Float.parseFloat(st.nextToken());
            value = Float.parseFloat(st.nextToken());
            ctrl1xoff = Float.parseFloat(st.nextToken());
            ctrl1yoff = Float.parseFloat(st.nextToken());
            ctrl2xoff = Float.parseFloat(st.nextToken());
            ctrl2yoff = Float.parseFloat(st.nextToken());

        }
        else return;
        // A token matching either decoded constant is read as breakTangent, followed by lockWeight
        // and weight; otherwise that token is skipped and the next one is parsed as the segment
        // style.
        String tok = st.nextToken();
        if(tok.equals(decodeString(""))||tok.equals(decodeString(""))) {
            breakTangent = Boolean.valueOf(tok);
            lockWeight = Boolean.valueOf(st.nextToken());
            weight = Float.parseFloat(st.nextToken());
        } else {
            linear = Integer.parseInt(st.nextToken());
        }

    }

    /**
     * Fields are separated by single spaces; linear is not written.
     */
    public String toString(){
        String s="";
        s = knot+" "+value+" "+ctrl1xoff+" "+ctrl1yoff+" "+ctrl2xoff+" "+ctrl2yoff+" "+breakTangent+" "+lockWeight+" "+weight;
        return new String(s);
    }

    /**
     * Euclidean distance in the (knot, value) plane, e.g. (0,0) to (3,4) gives 5.
     */
    public double distance(BezierPoint n){
        double x,y;
        x=n.knot-knot;
        y=n.value-value;
        return Math.sqrt(x*x+y*y);
    }

    public void setCurve(CubicSplineCurve curve) {
        this.curve = curve;
    }

    public CubicSplineCurve getCurve(){
        return curve;
    }

    public void setBCurve(BezierCurve v) {
        bcurve = v;
    }

    public BezierCurve getBCurve() {
        return bcurve;
    }

    // Decodes an obfuscated string constant
    private static String decodeString (String src) {
        char ch[]  = src.toCharArray();
        int len = ch.length;
        for(int i = 0 ; i < len ; i++) {
            switch(i%5){
                case 0:
                    ch[i] ^= 0x1E;
                    break;
                case 1:
                    ch[i] ^= 0x66;
                    break;
                case 2:
                    ch[i] ^= 0x57;
                    break;
                case 3:
                    ch[i] ^= 0x14;
                    break;
                default:
                    ch[i] ^= 0x49;
                    break;
            }
        }
        return new String(ch);
    }

}
