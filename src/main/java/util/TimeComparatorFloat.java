/*
 * Compares Float values by their hundredths, truncated toward zero: 1.239 and 1.231 both become
 * 123 and compare as 0.
 */
package util;

import java.util.Comparator;

public class TimeComparatorFloat implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // When Resources.flag is set, the less-than test is skipped, so only 1 or 0 can be
        // returned.
        if (!Resources.flag)
            if ((int) (100F * ((Float) o1).floatValue()) < (int) (100F * ((Float) o2).floatValue()))
                return -1;
        if ((int) (100F * ((Float) o1).floatValue()) > (int) (100F * ((Float) o2).floatValue()))
            return 1;
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return true;
    }
}
