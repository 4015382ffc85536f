/*
 * Evaluates a one-dimensional B-spline from a knot array and control values. q gives the curve
 * value at a parameter, u its first derivative and a its second, each as a sum of control values
 * weighted by N, dN or ddN. The order _k is the knot count minus the control count, set by the
 * array constructor or set_pts. The int constructor sets only _k, so set_pts must run before any
 * evaluation. The print_xgraph methods sample an interval and print two tab-separated columns to
 * standard output.
 */
package display;

import util.Logger;

class Bspline {

    /**
     * With a zero flag, only a positive order is stored and the method returns before the last
     * log. Otherwise _k stays 0 and messages are logged.
     */
    Bspline(int i){
    	int flag = BodyTrajManipulatePanel.flag;
        if(flag != 0);
        else if(i > 0) {
            _k = i;
            return;
        }
        else
            Logger.log(zkmToString(""));
        Logger.log(zkmToString(""));
    }

    /**
     * Both arrays are copied element by element, so later changes to d or d1 do not reach the
     * spline; set_pts does not copy.
     */
    Bspline(double d[], double d1[]) {
        int i = 0;
        int k = BodyTrajManipulatePanel.flag;

        _control_pts = new double[d1.length];
        _knot = new double[d.length];
        if(k == 0) {
            int j = d1.length;
            if(k == 0) {
                while(i < j)  {
                    _control_pts[i] = d1[i];
                    i++;
                    if(k != 0)
                        break;
                }
                for(i = 0; (i < _knot.length) &&  (k != 0 || k == 0); i++)
                    _knot[i] = d[i];

                // Example: 7 knots and 4 control values give order 3.
                _k = _knot.length - _control_pts.length;
            }
        }
        if(k == 0) {
            // An order below 1 or above the control count is only logged. Construction still
            // completes with that order.
            if(_k < 1)
            {
                Logger.log(zkmToString(""));
                Logger.log(zkmToString(""));
            }
            if(_k > _control_pts.length)
            {
                Logger.log(zkmToString(""));
            }
        }
    }

    /**
     * Because order-1 pieces cover half-open spans [knot i, knot i+1), every basis value is 0 at
     * exactly the last knot, so q returns 0 there.
     */
    double q(double d){
        double d1 = 0.0D;
        int i = BodyTrajManipulatePanel.flag;
        int j = 0;
        do
        {
            if(j >= _control_pts.length)
                break;
            d1 += N(j, _k, d) * _control_pts[j];
            j++;
        } while(i == 0);
        return d1;
    }

    /**
     * First derivative of the curve at d: control values weighted by dN of order _k.
     */
    double u(double d)
    {
        double d1 = 0.0D;
        int i = BodyTrajManipulatePanel.flag;
        int j = 0;
        do
        {
            if(j >= _control_pts.length)
                break;
            d1 += dN(j, _k, d) * _control_pts[j];
            j++;
        } while(i == 0);
        return d1;
    }

    /**
     * Second derivative of the curve at d: control values weighted by ddN of order _k.
     */
    double a(double d)
    {
        double d1 = 0.0D;
        int i = BodyTrajManipulatePanel.flag;
        int j = 0;
        do
        {
            if(j >= _control_pts.length)
                break;
            d1 += ddN(j, _k, d) * _control_pts[j];
            j++;
        } while(i == 0);
        return d1;
    }

    void print_xgraph(double d, double d1){
    	int i = BodyTrajManipulatePanel.flag;
        // k runs from 0 to 99, giving 100 samples that stop one step short of d1. The first column
        // is the offset from d and the second is q at d plus that offset. Example: d=0 and d1=2
        // print offsets 0, 0.02, ... 1.98.
        int j = 100;
        double d2 = d1 - d;
        int k = 0;
        do
        {
            if(k >= j)
                break;
            System.out.println(((double)k * d2) / 100D + "\t" + q(d + ((double)k * d2) / 100D));
            k++;
        } while(i == 0);
    }

    void print_xgraph_vel(double d, double d1)
    {
        int i = BodyTrajManipulatePanel.flag;
        // k runs from 0 to 100 inclusive, giving 101 lines. u is evaluated at k*(d1-d)/100, the
        // same value printed in the first column.
        int j = 100;
        double d2 = d1 - d;
        int k = 0;
        do
        {
            if(k > j)
                break;
            System.out.println(((double)k * d2) / 100D + "\t" + u(((double)k * d2) / 100D));
            k++;
        } while(i == 0);
    }

    void print_xgraph_accl(double d, double d1)
    {
        int i = BodyTrajManipulatePanel.flag;
        // Samples the same way as print_xgraph_vel: 101 lines, with a evaluated at the printed
        // offset.
        int j = 100;
        double d2 = d1 - d;
        int k = 0;
        do
        {
            if(k > j)
                break;
            System.out.println(((double)k * d2) / 100D + "\t" + a(((double)k * d2) / 100D));
            k++;
        } while(i == 0);
    }

    // B-spline basis function of order j for knot index i (Cox-de Boor recursion)
    double N(int i, int j, double d){
        // A zero-width knot span would divide by zero, so that term is taken as 0. Reading _knot[i
        // + j] requires i + j below the knot count. Example: knots {0,1,2}, N(0,2,0.5) = 0.5*1/1 +
        // 1.5*0/1 = 0.5.
        if(j == 1)
            if(d >= _knot[i] && d < _knot[i + 1])
                return 1.0D;
            else
                return 0.0D;
        double d1;
        if(_knot[i + j - 1] == _knot[i])
            d1 = 0.0D;
        else
            d1 = ((d - _knot[i]) * N(i, j - 1, d)) / (_knot[i + j - 1] - _knot[i]);
        if(_knot[i + j] != _knot[i + 1])
            d1 += ((_knot[i + j] - d) * N(i + 1, j - 1, d)) / (_knot[i + j] - _knot[i + 1]);
        return d1;
    }

    double dN(int i, int j, double d)
    {
        // Order-1 pieces are constant, so their derivative is 0. The rest is the product rule on
        // N's recursion: (d - knot) times N gives N + (d - knot)·dN, and (knot - d) times N gives
        // -N + (knot - d)·dN. Zero-width spans are skipped as in N.
        if(j == 1)
            return 0.0D;
        double d1;
        if(_knot[i + j - 1] == _knot[i])
            d1 = 0.0D;
        else
            d1 = (((d - _knot[i]) * dN(i, j - 1, d) + N(i, j - 1, d)) / (_knot[i + j - 1] - _knot[i]));
        if(_knot[i + j] != _knot[i + 1])
            d1 += (((_knot[i + j] - d) * dN(i + 1, j - 1, d) - N(i + 1, j - 1, d)) / (_knot[i + j] - _knot[i + 1]));
        return d1;
    }

    double ddN(int i, int j, double d)
    {
        double d1 = 0.0D;
        // Applying the product rule a second time gives 2·dN plus (d - knot)·ddN on the left term,
        // with the signs reversed on the right.
        if(j == 1)
            return 0.0D;
        if(_knot[i + j - 1] == _knot[i])
            d1 = 0.0D;
        else
            d1 = (((d - _knot[i]) * ddN(i, j - 1, d) + 2D * dN(i, j - 1, d)) / (_knot[i + j - 1] - _knot[i]));
        if(_knot[i + j] != _knot[i + 1])
            d1 += (((_knot[i + j] - d) * ddN(i + 1, j - 1, d) - 2D * dN(i + 1, j - 1, d)) / (_knot[i + j] - _knot[i + 1]));
        return d1;
    }

    void set_pts(double ad[], double ad1[])
    {
        // Keeps the caller's arrays without copying, so later edits to them change the curve. The
        // order is recomputed from the two lengths.
        _control_pts = ad1;
        _knot = ad;
        _k = _knot.length - _control_pts.length;
    }

    double t_0()
    {
        // The first and last knots bound the parameter range. t0 and tf return the same values as
        // t_0 and t_f.
        return _knot[0];
    }

    double t_f()
    {
        return _knot[_knot.length - 1];
    }

    double t0()
    {
        return _knot[0];
    }

    double tf()
    {
        return _knot[_knot.length - 1];
    }

    int nb_control_pts()
    {
        return _control_pts.length;
    }

    // Decodes an encoded string constant by XOR with a repeating five-value key
    private static String zkmToString(String s)
    {
        // Uses the same stepping loop as Body3D, with this class's own key values.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 95;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

    /**
     * q, u and a index knots up to control count - 1 + _k, so the knot array must have exactly
     * control count + _k entries. set_pts and the array constructor ensure this by computing _k
     * from the two lengths.
     */
    protected int _k;
    protected double _knot[];
    protected double _control_pts[];
}
