/*
 * A Comparator that orders Float objects ascending by their float value; both branches give the
 * same order for ordinary numbers.
 */
package display;

import java.util.Comparator;

class BodyTraj$1 implements Comparator {

    BodyTraj$1(BodyTraj traj)
    {
    }

    /**
     * compare(1.5f, 2.0f) returns -1. An argument that is not a Float throws ClassCastException.
     */
    public int compare(Object obj, Object obj1)
    {
        int i = BodyTrajManipulatePanel.flag;
        float f = ((Float)obj).floatValue();
        float f1 = ((Float)obj1).floatValue();
        if(i == 0) {
            if(f < f1)
                return -1;
            if(f > f1)
                return 1;
            return 0;
        }
        return f < f1 ? -1 : f == f1 ? 0 : 1;
    }

    public boolean equals(Object obj)
    {
        return true;
    }
}
