/*
 * Keeps a body pose as a table from part name to 3D position, along with a time and a scale, and
 * writes it to or reads it from a text file. save writes the time, the scale, one tab-separated
 * line per entry and then a closing string, and it snaps tiny components to zero on the way. load
 * reads the same layout back through a StreamTokenizer. calc3DPosFromMotion clears the same table
 * and has a Body refill it from a BVHMotion. The getters hand out the live tables. The save and
 * print loops read BodyTrajManipulatePanel.flag and stop early when it is nonzero.
 */
package display;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Vector3d;

import util.Logger;

public class Body3D {

    /**
     * Time of this pose. It starts at 0.0 and is the first value save writes and load reads.
     */
    double _time;
    /**
     * Scale value, 0.5 by default. It is saved and reloaded with the pose, but it is not applied
     * to any position in this class.
     */
    double _scale;
    Vector3d _delta;
    /**
     * Maps part name (String) to a Vector3d position. save, load and print walk it, and
     * calc3DPosFromMotion clears and refills it.
     */
    public Hashtable _table;
    Hashtable _jointAngleTable;
    public Hashtable _angleViolationTable;

    /**
     * Both constructors set the same defaults: time 0.0, scale 0.5 and three empty tables.
     */
    public Body3D(Body a_body) {
        _time = 0.0;
        _scale = 0.5;
        _delta = new Vector3d();
        _table = new Hashtable();
        _jointAngleTable = new Hashtable();
        _angleViolationTable = new Hashtable();
    }

    public Body3D() {
        _time = 0.0;
        _scale = 0.5;
        _delta = new Vector3d();
        _table = new Hashtable();
        _jointAngleTable = new Hashtable();
        _angleViolationTable = new Hashtable();
    }

    /**
     * Any I/O failure is logged and swallowed, so the caller gets no sign that the file was not
     * written.
     */
    void save(String s) {
        try {
            FileWriter filewriter = new FileWriter(s);
            save(filewriter);
            filewriter.close();
        } catch(Exception exception) {
            Logger.log(zkmToString("") + exception);
        }
    }

    /**
     * One token is read here before delegating, so load(StreamTokenizer) expects its caller to
     * have already consumed the first token of the stream.
     */
    void load(String s) {
        try {
            FileReader filereader = new FileReader(s);
            StreamTokenizer streamtokenizer = new StreamTokenizer(filereader);
            streamtokenizer.nextToken();
            load(streamtokenizer);
            filereader.close();
        } catch(Exception exception) {
            Logger.log(zkmToString("") + exception);
        }
    }

    void save(FileWriter filewriter) {
        // The flag is read once. When it is nonzero, the method returns at the first entry, after
        // only the time and scale lines have been written.
        int i = BodyTrajManipulatePanel.flag;
        try {
            // Hashtable key order is unspecified, so the order of entry lines can change between
            // saves. load does not depend on that order.
            Enumeration enumeration = _table.keys();

            filewriter.write(zkmToString("") + _time + "\n");
            filewriter.write(zkmToString("") + _scale + "\n");
            while(enumeration.hasMoreElements()) {
                String s = (String)enumeration.nextElement();
                Vector3d vector3d = (Vector3d)_table.get(s);
                if(i != 0)
                    return;
                int j;
                // Any component whose magnitude is strictly below 0.001 becomes 0.0, while exactly
                // 0.001 and above are kept. The vector is the one held in the table, so the
                // in-memory pose changes too. Example: (0.0004, -0.5, 0.001) is stored and written
                // as (0.0, -0.5, 0.001).
                if(i == 0) {
                    if(Math.abs(vector3d.x) < 0.001)
                        j = -1;
                    else
                        if(Math.abs(vector3d.x) == 0.001)
                            j = 0;
                        else
                            j = 1;
                    if(i == 0) {
                        if(j < 0)
                            vector3d.x = 0.0D;
                        if(Math.abs(vector3d.y) < 0.001)
                            j = -1;
                        else
                            if(Math.abs(vector3d.y) == 0.001)
                                j = 0;
                            else
                                j = 1;
                    }
                    if(i == 0) {
                        if(j < 0)
                            vector3d.y = 0.0D;
                        if(i == 0) {
                            if(Math.abs(vector3d.z) < 0.001)
                                j = -1;
                            else
                                if(Math.abs(vector3d.z) == 0.001)
                                    j = 0;
                                else
                                    j = 1;
                        }
                        if(j < 0)
                            vector3d.z = 0.0D;
                    }
                }
                // Writes name, x, y and z separated by tabs, which a tokenizer splits back into
                // four tokens.
                filewriter.write(s + "\t" + vector3d.x + "\t" + vector3d.y + "\t" + vector3d.z + "\n");
                if(i != 0)
                    break;
            }
            // load stops reading when it meets a word token equal to this same decoded string.
            filewriter.write(zkmToString(""));
        } catch(Exception exception) {
            Logger.log(zkmToString("") + exception);
            Logger.log(zkmToString(""));
        }
    }

    void load(StreamTokenizer streamtokenizer) {
        try {
            // Character 44 (comma) is treated as whitespace, so comma-separated values split into
            // tokens like tab-separated ones.
            streamtokenizer.whitespaceChars(44, 44);
            double d = 0.0D;
            double d1 = 0.0D;
            int j = 0;
            // The token after the one the caller read becomes the time. One more token is passed
            // over before the scale is taken.
            streamtokenizer.nextToken();
            _time = streamtokenizer.nval;
            streamtokenizer.nextToken();
            streamtokenizer.nextToken();
            _scale = streamtokenizer.nval;
            String s = null;
            // Entries are read as groups of four tokens: name, x, y, z
            while(streamtokenizer.nextToken() != -1) {
                String s1 = streamtokenizer.sval;
                // sval is null for number tokens, hence the null check. A word matching the
                // closing string returns at once and leaves the rest of the stream unread.
                if(s1 != null && s1.equals(zkmToString("")))
                    return;
                // j counts every token after the scale. The name slot must hold a word token: a
                // number there leaves sval null, and String.valueOf turns that into the key
                // "null".
                int k = j % 4;
                if(k == 0)
                    s = new String(String.valueOf(streamtokenizer.sval));
                else if(k == 1)
                    d = streamtokenizer.nval;
                else if(k == 2)
                    d1 = streamtokenizer.nval;
                else if(k == 3) {
                    double d3 = streamtokenizer.nval;
                    Vector3d vector3d = new Vector3d(d, d1, d3);
                    // The vector is stored only on the z token, so an incomplete trailing group
                    // adds nothing. A repeated name replaces the earlier vector.
                    _table.put(s, vector3d);
                }
                j++;
            }
        }
        catch(Exception exception) {
            // Entries read before a failure stay in the table. Nothing is rethrown.
            Logger.log(zkmToString("") + exception);
            exception.printStackTrace();
        }
    }

    public void setTime(double d) {
        _time = d;
    }

    public double getTime() {
        return _time;
    }

    public void setScale(double d) {
        _scale = d;
    }

    public double getScale() {
        return _scale;
    }

    /**
     * Logs the time and then each entry in save's line format. With a nonzero flag, only the first
     * entry is logged.
     */
    public void print() {
        Enumeration enumeration = _table.keys();

        Logger.log(zkmToString("") + _time + "\n");
        while(enumeration.hasMoreElements()) {
            String s = (String)enumeration.nextElement();
            Vector3d vector3d = (Vector3d)_table.get(s);

            Logger.log(s + "\t" + vector3d.x + "\t" + vector3d.y + "\t" + vector3d.z + "\n");
            if(BodyTrajManipulatePanel.flag != 0)
                break;
        }
    }

    /**
     * Returns the live table, so changes a caller makes show up in later saves and are wiped by
     * calc3DPosFromMotion.
     */
    public Hashtable getBody3DPartPositions() {
        return _table;
    }

    public Hashtable getJointAngle() {
        return _jointAngleTable;
    }

    public void calc3DPosFromMotion(double d, Body body, BVHMotion bvhmotion) {
        // Clearing first means the table afterwards holds only what body.calc3DPos adds for time
        // d.
        _table.clear();
        body.calc3DPos(d, bvhmotion, _table);
    }

    public Hashtable getAngleViolation() {
        return _angleViolationTable;
    }

    // Decodes an encoded string constant by XOR with a repeating five-value key
    private static String zkmToString(String s) {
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
                        key = 7;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 44;
                        break;
                    default:
                        key = 41;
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
