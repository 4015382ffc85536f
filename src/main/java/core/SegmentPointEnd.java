/*
 * Models a leaf point at the end of a joint chain, which registers itself with its parent joint on
 * construction and writes no children. Its appendKvhString emits an opening line, the name only
 * when bLastName is true, the tab-separated parent-relative position one indent deeper, and a
 * closing line at its own indent.
 */
package core;

import javax.vecmath.Vector3d;

/**
 * End point
 */
public class SegmentPointEnd extends SegmentPoint {

    // ParentJoint
    private SegmentJoint parentJoint;

    /**
     * constructor
     **/
    public SegmentPointEnd(String s, Vector3d v, SegmentJoint sj, SegmentPointTop t) {
        super(s, v, sj);
        // Stored before the next call, which reaches the parent through this field; a null parent
        // throws there.
        this.parentJoint = sj;

        // set relation with parent/top
        this.parentJoint.relateChildEnd(this);

        this.top = t;
    }

    /**
     * When SegmentJoint.a is false, type 1 is written only with bLastName true and other types
     * always; otherwise only type 0 is skipped.
     */
    protected void appendKvhString(int nIndent, StringBuffer buf, boolean bLastName) {
        // not required output
        label:
        {
            int t = this.type;
            if (!SegmentJoint.a) {
                if (t != 1) break label;
                t = bLastName ? 1 : 0;
            }
            if (t == 0) return;
        }

        // make indent string
        StringBuffer indent = new StringBuffer();
        // indent2 holds nIndent + 1 tabs, so the position line sits inside this point's block.
        StringBuffer indent2 = new StringBuffer();
        int i = 0;
        while (i < nIndent) {
            indent.append('\t');
            i++;
        }
        i = 0;
        while (i < nIndent + 1) {
            indent2.append('\t');
            i++;
        }

        buf.append(indent);
        buf.append(zkmToString(""));

        // ENDSITE名を出力
        if (bLastName) {
            buf.append(' ');
            buf.append(getName());
        }

        // ENDSITE名に付随する文字列を付加
        if ((type == 1) && bLastName) {
            buf.append(zkmToString(""));
        }

        buf.append('\n');
        buf.append(indent);
        buf.append(zkmToString(""));

        buf.append(indent2);
        buf.append(zkmToString(""));
        buf.append('\t');
        buf.append(getRelpos().x);
        buf.append('\t');
        buf.append(getRelpos().y);
        buf.append('\t');
        buf.append(getRelpos().z);
        buf.append('\n');

        buf.append(indent);
        buf.append(zkmToString(""));
    }

    /**
     * Each character is XORed with a key picked by its index modulo 5, so the keys repeat every
     * five characters.
     */
    private static String zkmToString(String val) {
        char[] cc = val.toCharArray();
        int len = cc.length, i = 0;
        boolean b = len != 1;
        while (true) {
            if (b) {
                if (i >= len) {
                    return (new String(cc));
                }
                b = false;
                continue;
            }
            char cx = cc[i];
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 109;
                    break;
            }
            cc[i] = (char) (cx ^ key);
            i++;
            b = true;
        }
    }
}
