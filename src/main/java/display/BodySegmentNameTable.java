/*
 * Builds, once at class load, static lists of names for fourteen body segments, each name produced
 * by a private decoding helper from a string constant. data then holds the fourteen segment lists
 * in a fixed order: chest, head, right shoulder, elbow and hand, left shoulder, elbow and hand,
 * right thigh, shank and foot, then the left leg in the same order. Chest and head each get five
 * names and every other segment gets two.
 */
package display;

import java.util.Vector;

class BodySegmentNameTable {

    BodySegmentNameTable()
    {
    }

    public static String[] getFriends(String s)
    {
        throw new Error();
    }

    /**
     * A Vector of the segment Vectors. Index 0 is chest and 1 is head; 2 to 4 are right shoulder,
     * elbow and hand, 5 to 7 the left arm, 8 to 10 right thigh, shank and foot, and 11 to 13 the
     * left leg.
     */
    static Vector data;
    static Vector chest;
    static Vector head;
    static Vector rshoulder;
    static Vector relbow;
    static Vector rhand;
    static Vector lshoulder;
    static Vector lelbow;
    static Vector lhand;
    static Vector rthigh;
    static Vector rshank;
    static Vector rfoot;
    static Vector lthigh;
    static Vector lshank;
    static Vector lfoot;

    static {
        data = new Vector();
        chest = new Vector();

        head = new Vector();

        rshoulder = new Vector();

        relbow = new Vector();

        rhand = new Vector();

        lshoulder = new Vector();

        lelbow = new Vector();

        lhand = new Vector();

        rthigh = new Vector();

        rshank = new Vector();

        rfoot = new Vector();

        lthigh = new Vector();

        lshank = new Vector();

        lfoot = new Vector();

        // Names are added to the left segments before the right ones, but data lists right before
        // left. Positions in data therefore follow the data.add calls, not the order in which the
        // names are filled.
        chest.add(zkmToString(""));
        chest.add(zkmToString(""));
        chest.add(zkmToString(""));
        chest.add(zkmToString(""));
        chest.add(zkmToString(""));
        head.add(zkmToString(""));
        head.add(zkmToString(""));
        head.add(zkmToString(""));
        head.add(zkmToString(""));
        head.add(zkmToString(""));
        lshoulder.add(zkmToString(""));
        lshoulder.add(zkmToString(""));
        lelbow.add(zkmToString(""));
        lelbow.add(zkmToString(""));
        lhand.add(zkmToString(""));
        lhand.add(zkmToString(""));
        rshoulder.add(zkmToString(""));
        rshoulder.add(zkmToString(""));
        relbow.add(zkmToString(""));
        relbow.add(zkmToString(""));
        rhand.add(zkmToString(""));
        rhand.add(zkmToString(""));
        lthigh.add(zkmToString(""));
        lthigh.add(zkmToString(""));
        lshank.add(zkmToString(""));
        lshank.add(zkmToString(""));
        lfoot.add(zkmToString(""));
        lfoot.add(zkmToString(""));
        rthigh.add(zkmToString(""));
        rthigh.add(zkmToString(""));
        rshank.add(zkmToString(""));
        rshank.add(zkmToString(""));
        rfoot.add(zkmToString(""));
        rfoot.add(zkmToString(""));
        // data keeps references to the segment Vectors, so anything added to a segment list later
        // also shows through data.
        data.add(chest);
        data.add(head);
        data.add(rshoulder);
        data.add(relbow);
        data.add(rhand);
        data.add(lshoulder);
        data.add(lelbow);
        data.add(lhand);
        data.add(rthigh);
        data.add(rshank);
        data.add(rfoot);
        data.add(lthigh);
        data.add(lshank);
        data.add(lfoot);
    }

    // Decodes an encoded string constant by XOR with a repeating five-value key
    private static String zkmToString(String s)
    {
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
                        key = 10;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 22;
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
}
