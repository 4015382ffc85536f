/*
 * Holds one keyframe's 2D body: named part positions, a 2D-to-3D scale, a time and an optional fit
 * part name. A new instance is filled from the body's default 2D pose when that body has a root.
 * save writes one text record and load reads it back from a StreamTokenizer. The header token must
 * already be consumed before load is called.
 */
package display;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

import util.LorvovikPoint;

/**
 * 1つのキーフレームの2Dの体: 体節ごとの2D座標（LorvovikPoint）、2D→3Dの縮尺、
 * 時刻、位置合わせの基準にする体節名。
 * プロジェクトファイルには1レコードとして
 * "Body2D 時刻 縮尺 基準体節名(無ければ -)" に続く "体節名 x y near(1/0)" の行と "End" で書く。
 */
public class Body2D {

    public double _time = 0.0;
    public double _scale = 0.5;
    /** 位置合わせの基準にする体節名。null なら根から */
    public String _root_fit = null;
    /** 奥行き（calc3d の基準点の z） */
    public double _depth = 0.0;

    /** 体節名 → 2D座標 */
    public Hashtable body2DPartPositions = new Hashtable();
    /** body2DPartPositions と同じ表 */
    public Hashtable _table = body2DPartPositions;

    private final Body body;

    public Body2D(Body body) {
        this.body = body;
        // A null body, as getClone passes, leaves the table empty.
        if (body != null && body._root != null) {
            body.calcDefaultBody2D(this);
        }
    }

    public String getRootFit() {
        return _root_fit;
    }

    public void setRootFit(String rootFit) {
        _root_fit = rootFit;
    }

    public double getScale() {
        return _scale;
    }

    public void setScale(double scale) {
        _scale = scale;
    }

    public double getTime() {
        return _time;
    }

    public void setTime(double time) {
        _time = time;
    }

    public Hashtable getBody2DPartPositions() {
        return body2DPartPositions;
    }

    public void setBody2DPartPositions(Hashtable parts) {
        body2DPartPositions = parts;
        _table = parts;
    }

    /** 座標ごと複製する */
    public Body2D getClone() {
        // Each point is copied into a new LorvovikPoint, so editing the clone leaves this object's
        // points unchanged.
        Body2D c = new Body2D(null);
        c._time = _time;
        c._scale = _scale;
        c._root_fit = _root_fit;
        c._depth = _depth;
        Enumeration keys = body2DPartPositions.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            c.body2DPartPositions.put(key, new LorvovikPoint((LorvovikPoint) body2DPartPositions.get(key)));
        }
        return c;
    }

    void save(FileWriter fw) throws IOException {
        // Hashtable enumeration order is unspecified, so part lines can come out in any order;
        // load does not rely on it. _depth is not written.
        fw.write("Body2D " + plain(_time) + " " + plain(_scale) + " " + (_root_fit == null ? "-" : _root_fit) + "\n");
        Enumeration keys = body2DPartPositions.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            LorvovikPoint p = (LorvovikPoint) body2DPartPositions.get(name);
            fw.write(name + " " + plain(p.x) + " " + plain(p.y) + " " + (p.near ? 1 : 0) + "\n");
        }
        fw.write("End\n");
    }

    /** 指数表記を使わない10進表記にする（StreamTokenizer が指数を読めないため） */
    private static String plain(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        }
        // For example, 1.0E7 is written as 10000000, which the tokenizer's number parsing can
        // read.
        return BigDecimal.valueOf(d).toPlainString();
    }

    /** 先頭の "Body2D" は読まれた状態で呼ばれる */
    void load(StreamTokenizer st) throws IOException {
        // Lets part names contain underscores, so they are read as one word token.
        st.wordChars('_', '_');
        st.nextToken();
        _time = st.nval;
        st.nextToken();
        _scale = st.nval;
        st.nextToken();
        // "-" stands for no fit part.
        _root_fit = "-".equals(st.sval) ? null : st.sval;
        body2DPartPositions.clear();
        // Reading stops at "End" or at the first token that is not a word, such as the end of the
        // stream.
        while (st.nextToken() == StreamTokenizer.TT_WORD && !st.sval.equals("End")) {
            String name = st.sval;
            st.nextToken();
            double x = st.nval;
            st.nextToken();
            double y = st.nval;
            st.nextToken();
            // Any nonzero number in the flag field means near.
            body2DPartPositions.put(name, new LorvovikPoint(x, y, st.nval != 0));
        }
    }
}
