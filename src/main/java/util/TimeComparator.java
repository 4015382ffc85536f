/*
 * Orders Double values, treating any two within 0.01 of each other as equal and otherwise
 * comparing numerically. A primitive double overload applies the same rule without boxing.
 * Arguments to the Object version must be Doubles, or the cast throws ClassCastException.
 */
package util;

import java.util.Comparator;

public class TimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // When Resources.flag is set, every pair compares as 0.
        if (!Resources.flag) {
            if (Math.abs(((Double) o1).doubleValue() - ((Double) o2).doubleValue()) < 0.01D)
                return 0;
            if (((Double) o1).doubleValue() < ((Double) o2).doubleValue())
                return -1;
            if (((Double) o1).doubleValue() > ((Double) o2).doubleValue())
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return true;
    }

    public int compare(double o1, double o2) {
        if (!Resources.flag) {
            if (Math.abs(o1 - o2) < 0.01D)
                return 0;
            if (o1 < o2)
                return -1;
            if (o1 > o2)
                return 1;
        }
        return 0;
    }
}
