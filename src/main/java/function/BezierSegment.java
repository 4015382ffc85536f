/*
 * Evaluates one cubic Bezier segment as y at a given x. The constructor turns four control points
 * into power-basis polynomials x(t) and y(t) and finds where x'(t) is zero. getInterpolatedValue
 * uses those turning points to pick a range of t, runs a secant search there for the t whose x(t)
 * matches, and then evaluates y(t). Searches stop once x(t) is within error (0.05) of the target.
 */
package function;

public class BezierSegment {
    BezierPoint[] ctrlPoints;
    double length;
    int linear;
    double[] coeffy;
    double[] coeffx;
    double quadA,quadB,det;
    private int rootnum;
    private double turn1,turn2;
    double error;

    public BezierSegment() {
        ctrlPoints = new BezierPoint[4];
        coeffy = new double[4];
        coeffx = new double[4];
        quadA=0;
        quadB=0;
        det=0;
        rootnum=0;
        turn1=0;
        turn2=0;
        error=0.05;
    }

    public BezierSegment(BezierPoint p0,BezierPoint p1,BezierPoint p2,BezierPoint p3) {
        ctrlPoints = new BezierPoint[4];
        coeffy = new double[4];
        coeffx = new double[4];
        quadA=0;
        quadB=0;
        det=0;
        rootnum=0;
        turn1=0;
        turn2=0;
        error=0.05;
        ctrlPoints[0]=p0;
        ctrlPoints[1]=p1;
        ctrlPoints[2]=p2;
        ctrlPoints[3]=p3;

        // Coefficients run from the highest power down: y(t)=c0·t³+c1·t²+c2·t+c3. Example: values
        // 0,1,2,3 give c2=3, c1=0, c0=0, so y=3t.
        coeffy[3]=p0.value;
        coeffy[2]=3*(p1.value-p0.value);
        coeffy[1]=3*(p2.value-p1.value)-coeffy[2];
        coeffy[0]=p3.value-p0.value-coeffy[2]-coeffy[1];


        coeffx[3]=p0.knot;
        coeffx[2]=3*(p1.knot-p0.knot);
        coeffx[1]=3*(p2.knot-p1.knot)-coeffx[2];
        coeffx[0]=p3.knot-p0.knot-coeffx[2]-coeffx[1];
        // x'(t)=quadA·t²+quadB·t+coeffx[2], and det is its discriminant. rootnum 1 searches all of
        // [0,1]; 2 means a double turning point inside [0,1]; 3 means two turning points with
        // turn1 inside [0,1]. When quadA is 0 these divisions give infinities or NaN without an
        // exception, and calct then ignores rootnum.
        quadA=3*coeffx[0];
        quadB=2*coeffx[1];
        det = quadB*quadB-4*quadA*coeffx[2];
        if(det<0.0) {
            rootnum=1;
            return;
        } else if(det==0.0) {
            turn1=-quadB/(2*quadA);
            if((turn1>1)||(turn1<0))
            {
                rootnum=1;
                return;
            }
            rootnum=2;
            return;
        }
        turn1=(-quadB-Math.sqrt(det))/(2*quadA);
        turn2=(-quadB+Math.sqrt(det))/(2*quadA);
        if((turn1>1)||(turn1<0))
        {
            rootnum=1;
            return;
        } else {
            rootnum=3;
            return;
        }




    }

    public double getInterpolatedValue(double x){
        double t=0,tval;
        // Exact end knots skip the search. Other results are clamped to [0,1], because a secant
        // step can land outside that range.
        if(x==ctrlPoints[0].knot) t=0;
        else if(x==ctrlPoints[3].knot) t=1;
        else t = calct(x);
        if(t>1.0f) t=1;
        if(t<0.0f) t=0;
        if(linear==BezierPoint.LINEAR)
            tval = ctrlPoints[0].value+((ctrlPoints[3].value-ctrlPoints[0].value)*t);
        else tval = coeffy[0]*Math.pow(t,3)+coeffy[1]*Math.pow(t,2)+coeffy[2]*t+coeffy[3];
        return tval;
    }

    private double getx(double t) {
        return coeffx[0]*Math.pow(t,3)+coeffx[1]*Math.pow(t,2)+coeffx[2]*t+coeffx[3];
    }

    /**
     * Finds t with x(t) near tx. For rootnum 2 or 3, it accepts turn1 if x(turn1) is within error
     * of tx. Otherwise it searches only the side of turn1 where tx lies; for rootnum 3, the upper
     * side is [turn2,1].
     */
    private double calct(double tx) {
        double x;
        if(quadA!=0) {//x'(t) is quadratic; its roots are the turning points
            if(linear==BezierPoint.LINEAR) {
                    return (tx-ctrlPoints[0].knot)/(ctrlPoints[3].knot-ctrlPoints[0].knot);
            }
            if(rootnum==1) {
                return linearInterpolate(0,1,tx,5);
            } else if (rootnum==2) {
                x=getx(turn1);
                if((x>(tx-error))&&(x<(tx+error))) return turn1;
                else if(tx>x) return linearInterpolate(turn1,1,tx,10);
                return linearInterpolate(0,turn1,tx,10);
            } else if(rootnum==3) {
                x=getx(turn1);
                if((x>(tx-error))&&(x<(tx+error))) return turn1;
                else if(tx<x) return linearInterpolate(0,turn1,tx,10);
                return linearInterpolate(turn2,1,tx,10);
            }
            return 0;
        }
        // t is tx's fraction of the way between the end knots, e.g. knots 2 and 6 with tx 3 give
        // 0.25.
        return (tx-ctrlPoints[0].knot)/(ctrlPoints[3].knot-ctrlPoints[0].knot);
    }

    /**
     * Solves the line through (a,x(a)) and (b,x(b)) for val, e.g. x(0)=0, x(1)=10 and val 5 give
     * 0.5. If x there misses val by more than error, an estimate below val replaces a, otherwise
     * it replaces b, and the search recurses. When nsteps reaches 0, the last estimate is
     * returned.
     */
    private double linearInterpolate(double a,double b,double val,int nsteps) {
        double y1,y2,fin,eval;
        y1=getx(a);
        y2=getx(b);
        fin = (y2-y1)/(b-a);
        fin = y1-fin*a;
        fin = (val-fin)/((y2-y1)/(b-a));
        eval = getx(fin);
        if(nsteps<=0) return fin;
        if ((eval>=(val-error))&&(eval<=(val+error))) { return fin; }
        else if (eval<val) return linearInterpolate(fin,b,val,nsteps-1);
        return linearInterpolate(a,fin,val,nsteps-1);
    }


}
