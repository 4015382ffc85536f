/*
 * Builds a spline from matching arrays of knots and values by padding them before passing them to
 * set_pts: the first and last values each get one extra copy, and the first and last knots three
 * extra copies. The constructor and set apply the same padding; set_cubic_pts and push_control_pts
 * build a temporary spline and copy it in through set.
 */
package display;

import util.Logger;

class cubic_spline extends Bspline {

    cubic_spline(double[] knot, double[] control_pts)
    {
	super(4);
	int length = control_pts.length + 6;
	// A length mismatch is only logged; a knot array shorter than the values then throws
	// ArrayIndexOutOfBoundsException in the knot copy below.
	if(knot.length != control_pts.length) {
	    Logger.log(new StringBuffer(zkmToString("")).append(knot.length).append(zkmToString("")).append(control_pts.length).toString());
	}
	double ss[] = new double[length];
	double pp[] = new double[length-4];
	for(int i =0; i < control_pts.length; i++)
	    pp[i+1] = control_pts[i];
	pp[0] = control_pts[0];
	pp[control_pts.length+1] = control_pts[control_pts.length-1];
	// Example: knots {0,1,2,3} and values {a,b,c,d} give ss = {0,0,0,0,1,2,3,3,3,3} and pp =
	// {a,a,b,c,d,d}.
	for (int ic = 3; ic < (length - 3); ic++) {
	    ss[ic] = knot[ic - 3];
	} 
	ss[0] = knot[0];
	ss[1] = knot[0];
	ss[2] = knot[0];
	ss[length-1] = knot[knot.length-1];
	ss[length-2] = knot[knot.length-1];
	ss[length-3] = knot[knot.length-1];
	set_pts(ss, pp);
    }
    

    /**
     * Rebuilds this spline from c's _knot and _control_pts with the constructor's padding.
     */
    void set(cubic_spline c) {
	double[] knot = c._knot;
	double[] control_pts = c._control_pts;
	int length = control_pts.length + 6;
	if(knot.length != control_pts.length) {
	    Logger.log(new StringBuffer(zkmToString("")).append(knot.length).append(zkmToString("")).append(control_pts.length).toString());
	}
	double ss[] = new double[length];
	double pp[] = new double[length-4];
	for(int i =0; i < control_pts.length; i++)
	    pp[i+1] = control_pts[i];
	pp[0] = control_pts[0];
	pp[control_pts.length+1] = control_pts[control_pts.length-1];
	for (int ic = 3; ic < (length - 3); ic++) {
	    ss[ic] = knot[ic - 3];
	} 
	ss[0] = knot[0];
	ss[1] = knot[0];
	ss[2] = knot[0];
	ss[length-1] = knot[knot.length-1];
	ss[length-2] = knot[knot.length-1];
	ss[length-3] = knot[knot.length-1];
	set_pts(ss, pp);	
    }
    
    void set_cubic_pts(double kts[], double cpts[])
    {
	set(new cubic_spline(kts, cpts));
    }

    void push_control_pts(double k, double c)
    {
	int index = -1;
	int olength = _control_pts.length;
	int nlength = _control_pts.length + 1;
	double nkts[] = new double[nlength];
	double npts[] = new double[nlength];
  	double all_kts[] = new double[nlength+6];
	for (int i = 0; i < olength; i++) {
	    // The entries at offsets i+3 and i+4 bound the interval, and a match puts the new pair at
	    // i+1; e.g. _knot[4]=1, _knot[5]=2 and k=1.5 match at i=1, giving index 2.
	    if (k >= _knot[i + 3] && k <= _knot[i + 4])
	    {
		index = i + 1;
		break;
	    }
	}
	// Values outside the knot range override the search: below the first knot inserts at the
	// front, above the last appends.
	if (k < _knot[0]) {
	    index = 0;
	} else if (k > _knot[_knot.length - 1]) {
	    index = olength;
	}
	int i;
	for (i = 0; i < index; i++) {
	    nkts[i] = _knot[i + 3];
	    npts[i] = _control_pts[i];
	}
	nkts[index] = k;
	npts[index] = c;
	for (i = index; i < olength; i++) {
	    nkts[i + 1] = _knot[i + 3];
	    npts[i + 1] = _control_pts[i];
	}
	set(new cubic_spline(nkts,npts));

    }

    // decodes a string by XOR with a repeating five-value key
    private static String zkmToString(String str) {
	char[] chars = str.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 4;
		    break;
		case 1:
		    key = 4;
		    break;
		case 2:
		    key = 53;
		    break;
		case 3:
		    key = 2;
		    break;
		default:
		    key = 27;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }

}
