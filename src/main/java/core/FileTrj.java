/*
 * Loads and saves a motion project as a main trajectory file plus several sibling text files per
 * group, all in the main file's directory. The main file lists an optional movie path and one
 * group name per top segment. Each group also has skeleton, IK, polygon and key files. The single
 * shared instance holds the current main file and movie path, and load and save set the main file
 * before anything calls getDirPath. Loading registers each parsed top segment through
 * SegmentPoint.addTopSegment and then fills polygon and key data into every top segment
 * SegmentPoint.getTopSegments() returns. Saving walks that same list, and a main file not
 * recognised by loadTrj goes to the older single-segment parser instead.
 */
package core;

import _generated.javacc_def.KvhReader;
import _generated.javacc_def.TrjVer1Reader;

import function.BezierCurve;
import function.BezierPoint;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import util.LorvovikPoint;

public class FileTrj {

    /**
     * Main file of the current load or save. Every sibling path is built from its parent
     * directory, so it must be non-null before getDirPath runs; load and save set it first.
     */
    File trjFile;

    /**
     * Holds an absolute path after loading, because relative entries get the main file's parent
     * prefixed; saveTrj writes only the file name when the movie sits in the main file's
     * directory.
     */
    String movieFilePath;

    private static FileTrj instance = null;

    /**
     * Created lazily on first call; synchronized so that concurrent first calls still end up
     * sharing one instance.
     */
    public static synchronized FileTrj getInstance() {
        if (instance == null) {
            instance = new FileTrj();

        }
        return instance;
    }

    /**
     * Cuts the main file's absolute path at its last separator and returns the directory with a
     * trailing separator, so callers can append a group name directly. For example "/p/q/a.trj"
     * gives "/p/q/".
     */
    String getDirPath() {
        String path = trjFile.getAbsolutePath();
        path = path.substring(0, path.lastIndexOf(File.separator));
        File dir = new File(path);
        // Tries to create the directory with a single mkdir when it is not an existing directory;
        // the returned path is the same either way.
        if (dir.isDirectory()) {
            if (dir.canRead() == false) {
                dir.mkdir();
            }

        } else {
            dir.mkdir();

        }
        path = path.concat(File.separator);
        return path;
    }

    public String getMovieFilePath() {
        return movieFilePath;
    }

    public void setMovieFilePath(String movieFilePath) {
        this.movieFilePath = movieFilePath;
    }

    /**
     * After this, getDirPath throws NullPointerException until load or save sets the main file
     * again.
     */
    public void resetAll() {
        trjFile = null;
        movieFilePath = null;
    }

    public void load(File file) {
        // Stored before anything else because loadTrj and getDirPath both read trjFile.
        trjFile = new File(file.getAbsolutePath());
        String path = getDirPath();
        // loadTrj has already registered the top segments before this loop runs, so the loop
        // reaches each one to read its polygon and key files.
        boolean newFlag = loadTrj();
        if (newFlag) {
            for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
                SegmentPointTop top = SegmentPoint.getTopSegments()[i];
                loadPoly(path, top.getGroupName(), top);
                loadKey(path, top);
            }
        } else {
            // The old-format path reads its own polygon file and reads no key file.
            loadOldTrj();
        }
    }

    public void save(File file) {
        // Files are overwritten, not merged: the main file is written first, then four files for
        // each top segment in list order.
        trjFile = new File(file.getAbsolutePath());
        String path = getDirPath();
        saveTrj();
        for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
            SegmentPointTop top = SegmentPoint.getTopSegments()[i];
            saveKvh(top);
            saveIk(top);
            savePoly(path, top);
            saveKey(path, top);

        }

    }

    // ============== old format==============

    private synchronized void loadOldTrj() {
        try {

            // Parses the whole old-format file in one call, giving the reader the main file's
            // directory.
            FileInputStream in = new FileInputStream(trjFile);
            TrjVer1Reader trjParser = new TrjVer1Reader(in);
            trjParser.setCurrentDir(trjFile.getParentFile());
            SegmentPointTop top = trjParser.read();
            this.movieFilePath = trjParser.aviFileName;
            // A relative movie name gets the main file's parent prefixed, so later code can treat
            // movieFilePath as absolute.
            if (movieFilePath != null && !new File(movieFilePath).isAbsolute()) {// 相対パスのときは絶対パスに変換
                movieFilePath = trjFile.getParent() + "" + movieFilePath;
            }
            // 3D positions and rotations are computed from the 2D keyframes at every 2D keyframe
            // time, so both are ready once loading returns.
            Double[] t = top.get2DKeyframeTimes();
            for (int i = 0; i < t.length; i++) {
                top.calc3d(t[i]);
                top.calcRotation(t[i]);
            }
            // Registered before loadPoly, which fills polygon data straight into this top segment.
            SegmentPoint.addTopSegment(top);
            loadPoly(trjFile.getParent() + "", top.getGroupName(), top);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------- new format----------------

    /**
     * Load trj file.
     *
     * @return false if this is old format。
     */
    private synchronized boolean loadTrj() {
        // Set only when a line equal to the decoded header is found; lines before the header are
        // skipped.
        boolean normalFormat = false;
        try {
            File file = new File(trjFile.getAbsolutePath());

            String line;
            if (file.canRead()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringTokenizer st;
                while ((line = reader.readLine()) != null) {
                    if (line.equals(decodeText(""))) {
                        normalFormat = true;
                        break;
                    }
                }

                // No header anywhere means the file is not in this format, and load then falls
                // back to loadOldTrj.
                if (!normalFormat) {
                    return normalFormat;
                }

                while ((line = reader.readLine()) != null) {
                    // A movie line carries the path as its second whitespace token; a movie line
                    // with no second token is skipped.
                    if (line.startsWith(decodeText(""))) {
                        st = new StringTokenizer(line);
                        st.nextToken();
                        if (st.hasMoreTokens()) {
                            movieFilePath = st.nextToken();
                        } else {
                            continue;
                        }
                        file = new File(movieFilePath);
                        if (!file.isAbsolute()) {// 相対パスのときは絶対パスに変換
                            movieFilePath = trjFile.getParent() + "" + movieFilePath;
                        }
                        continue;
                    }
                    // A group line names one top segment; its skeleton file must exist beside the
                    // main file, or the exception ends the whole scan.
                    if (line.startsWith(decodeText("")) == true) {
                        st = new StringTokenizer(line);
                        st.nextToken();
                        String segmentString = st.nextToken();

                        KvhReader reader2 = new KvhReader(new FileInputStream(new File(getDirPath() + segmentString + "" + decodeText(""))));
                        SegmentPointTop top = reader2.read(segmentString);
                        // The second per-group file is optional: when it cannot be read, createIk
                        // is not called for this group.
                        File convFile = new File(getDirPath() + segmentString + ""
                                + decodeText(""));
                        if (convFile.canRead()) {
                            FileInputStream fin = new FileInputStream(convFile);
                            // Reads the file into a byte array sized to its length and hands the
                            // text, decoded with the platform charset, to createIk.
                            byte[] b = new byte[(int) convFile.length()];
                            fin.read(b, 0, (int) convFile.length());
                            top.createIk(new StringBuffer(new String(b)));
                        }
                        // Registration follows the order of group lines, which saveTrj writes in
                        // getTopSegments order.
                        SegmentPoint.addTopSegment(top);
                    }

                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // The exception is printed and the method still reports the new format, so load goes
            // on to read per-group files for whatever segments were registered.
            e.printStackTrace();
        }
        normalFormat = true;
        return normalFormat;
    }

    // ----------------------------------

    protected void saveTrj() {
        try {
            File file = new File(trjFile.getAbsolutePath());
            // Rewrites the main file as the decoded header, two blank lines, an optional movie
            // line, then one line per top segment.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(decodeText(""));
            pw.println("");
            pw.println("");
            // A null or empty movie path writes no movie line at all.
            if (movieFilePath == null || movieFilePath.equals("")) {
                //none
            } else {
                File moFile = new File(movieFilePath);
                // A movie in the same directory as the main file is written by name only, and
                // loadTrj turns it back into an absolute path; otherwise the stored path is
                // written as it is.
                if (!moFile.getParent().equals(file.getParent())) {// 絶対パスで保存
                    pw.println("" + decodeText("") + movieFilePath);
                } else {// 相対パス
                    pw.println("" + decodeText("") + moFile.getName());
                }

            }
            for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
                SegmentPointTop top = SegmentPoint.getTopSegments()[i];

                pw.println("" + decodeText("") + top.getGroupName());
            }
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void importModel(File file) throws FileNotFoundException {
        String path = file.getAbsolutePath();
        path = path.substring(0, path.lastIndexOf(""));

    }

    protected void saveKvh(SegmentPointTop top) {
        try {
            // The skeleton text from getStringKvh is followed by three decoded trailer strings,
            // and an existing file is overwritten.
            File file = new File(getDirPath() + top.getGroupName() + "" + decodeText(""));
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.print(top.getStringKvh());
            pw.print(decodeText(""));
            pw.print(decodeText(""));
            pw.print(decodeText(""));
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveIk(SegmentPointTop top) {
        try {
            File file = new File(getDirPath() + top.getGroupName() + "" + decodeText(""));
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            // The IK contents are written verbatim; loadTrj reads this file back whole and passes
            // it to createIk.
            writer.print(top.getFileContentsIK());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadKey(String path, SegmentPointTop top) {
        // The key file holds two blocks, each opened and closed by a marker line. The first holds
        // scales, fixed points and 2D keyframes; the second holds Bezier control points for the
        // translation and rotation curves.
        File file1 = new File(path + top.getGroupName() + "" + decodeText(""));
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file1));

            boolean preFlag = false;
            boolean lineSetFlag = false;
            // Existing keyframes are cleared first, so the file replaces rather than merges with
            // what the segment held.
            top.clearKeyframes();
            while ((line = reader.readLine()) != null) {
                if (line.equals(decodeText(""))) {
                    preFlag = true;
                    // Inside the first block, a line with too few tokens throws
                    // NoSuchElementException before anything is stored and is skipped, while a bad
                    // number or an unknown segment aborts the rest of the file.
                    while (preFlag) {
                        try {
                            line = reader.readLine();
                            if (line.equals(decodeText(""))) {
                                preFlag = false;
                                // On the closing marker, 3D positions and rotations are recomputed
                                // at every 2D keyframe time just read.
                                Double[] t = top.get2DKeyframeTimes();
                                for (int i = 0; i < t.length; i++) {
                                    top.calc3d(t[i]);
                                    top.calcRotation(t[i]);
                                }
                                break;
                            }
                            if (line.startsWith(decodeText(""))) {
                                StringTokenizer st = new StringTokenizer(line);
                                st.nextToken();
                                // A scale line reads the keyframe time as its second token and the
                                // scale as its third.
                                Double keyNum = new Double(st.nextToken());
                                Double scale = new Double(st.nextToken());
                                top.scales.put(keyNum, scale);
                                continue;
                            } else if (line.startsWith(decodeText(""))) {
                                //Keyframe固定点の読み込み

                                StringTokenizer st = new StringTokenizer(line);
                                st.nextToken();
                                Double keyNum = new Double(st.nextToken());
                                String name = st.nextToken();

                                // A fixed-point line maps a keyframe time to the segment found by
                                // the name in its third token.
                                top.putFixedPoint(keyNum, top.findSegmentPoint(name));
                                continue;
                            }

                            // Any other line is a 2D keyframe "name time x y near". For example
                            // "arm 4.0 0.5 0.2 true" stores point (0.5, 0.2, near=true) at time
                            // 4.0 on segment arm.
                            StringTokenizer st = new StringTokenizer(line);
                            String segmentName = st.nextToken();
                            SegmentPoint segPoint = top.findSegmentPoint(segmentName);
                            if (segPoint != null) {

                                Double keyNum = new Double(st.nextToken());
                                Double x = new Double(st.nextToken());
                                Double y = new Double(st.nextToken());
                                Boolean near = new Boolean(st.nextToken());

                                LorvovikPoint lorvovikPoint = new LorvovikPoint(x.doubleValue(), y.doubleValue(), near.booleanValue());
                                segPoint.put2DKeyframePoint(keyNum, lorvovikPoint);
                            } else {
                                // The exception is caught at the end of the method and printed, so
                                // no lines after the unknown name are read.
                                throw new Exception(decodeText("") + segmentName + decodeText(""));
                            }
                        } catch (NoSuchElementException nsee) {
                            if (line == null) {
                                throw new Exception(decodeText(""));
                            }
                        }
                    }

                }
                // After the first block, line holds its closing marker, so the second block is
                // only entered on a later iteration that reads its opener.
                if (line.equals(decodeText(""))) {

                    lineSetFlag = true;
                    // The 3D curve keys are cleared before any control points are added.
                    top.clear3dKeys();
                    BezierCurve bcurve = null;
                    // Each curve touched in this block is kept once, so loadCurve runs once per
                    // curve, after all its points are in.
                    ArrayList<BezierCurve> ikKeyframeunits = new ArrayList<BezierCurve>();
                    while (lineSetFlag) {
                        try {

                            // A null line at end of file raises NullPointerException here, which
                            // the outer catch prints, ending the load.
                            if ((line = reader.readLine()).equals(decodeText(""))) {
                                lineSetFlag = false;
                                for (int i = 0; i < ikKeyframeunits.size(); i++) {
                                    ikKeyframeunits.get(i).loadCurve();
                                }
                                break;
                            }
                            StringTokenizer st = new StringTokenizer(line);
                            String segmentName = st.nextToken();
                            SegmentJoint segPoint = top.findSegmentJoint(segmentName);
                            if (segPoint != null) {

                                String kind = st.nextToken();
                                // Switching the delimiter to newline returns the rest of the line,
                                // leading space included. For "seg k 1 2 3", val is " 1 2 3".
                                String val = st.nextToken("\n");
                                // Translation kinds are honoured only on the top segment, while
                                // rotation kinds apply to any joint. When no kind matches, bcurve
                                // keeps the curve chosen by an earlier line.
                                if (segPoint == top) {
                                    if (kind.equals(decodeText(""))) {
                                        bcurve = top.getTransX();
                                    }
                                    if (kind.equals(decodeText(""))) {
                                        bcurve = top.getTransY();
                                    }
                                    if (kind.equals(decodeText(""))) {
                                        bcurve = top.getTransZ();
                                    }
                                }
                                if (kind.equals(decodeText(""))) {
                                    bcurve = segPoint.getRotX();
                                }
                                if (kind.equals(decodeText(""))) {
                                    bcurve = segPoint.getRotY();
                                }
                                if (kind.equals(decodeText(""))) {
                                    bcurve = segPoint.getRotZ();
                                }

                                // A value with the tangent prefix sets weightedTangent by its
                                // ending; a prefixed value matching neither ending is ignored.
                                if (val.startsWith(decodeText(""))) {
                                    if (val.endsWith(decodeText(""))) {
                                        bcurve.weightedTangent = false;
                                        continue;
                                    } else if (val.endsWith(decodeText(""))) {
                                        bcurve.weightedTangent = true;
                                        continue;
                                    }

                                } else {
                                    BezierPoint cp = new BezierPoint(val);
                                    if (bcurve != null) {
                                        // Points read from file are marked as not new before they
                                        // are added to the chosen curve.
                                        cp.ctrlptNew = false;
                                        bcurve.addPoint(cp);
                                        if (!ikKeyframeunits.contains(bcurve)) {
                                            ikKeyframeunits.add(bcurve);
                                        }
                                    } else {
                                        // A control point arriving before any curve has been
                                        // selected aborts the load of this file.
                                        throw new Exception(
                                                decodeText("") + segmentName
                                                + " " + kind);
                                    }
                                }

                            } else {
                                throw new Exception(decodeText("") + segmentName + decodeText(""));
                            }
                        } catch (NoSuchElementException nsee) {
                            if (line == null) {
                                throw new Exception(decodeText(""));
                            }
                        }
                    }

                }
            }
            reader.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveKey(String path, SegmentPointTop top) {
        // Writes the same layout that loadKey reads, overwriting any existing file.
        File file = new File(path + top.getGroupName() + "" + decodeText(""));
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            //SCALES
            pw.println(decodeText(""));

            // Scales and fixed points come out in each map's iteration order, one line per entry.
            Set<Double> set = top.scales.keySet();
            for (Iterator<Double> iterator = set.iterator(); iterator.hasNext();) {
                Double key = iterator.next();
                Double scale = top.scales.get(key);
                pw.println(decodeText("") + key + " " + scale);
            }
            //FIXED

            set = top.fixedPoints.keySet();
            for (Iterator<Double> iterator = set.iterator(); iterator.hasNext();) {
                Double num = iterator.next();
                SegmentPoint point = top.fixedPoints.get(num);
                String name = point.getName();
                pw.println(decodeText("") + num + " " + name);

            }

            Vector<SegmentPoint> segPointsVector = top.getAllSegmentPoints();
            // Every segment point, the top segment included, writes its 2D keyframes in index
            // order.
            for (int o = 0; o < segPointsVector.size(); o++) {
                SegmentPoint segPoint = segPointsVector.elementAt(o);
                String segPointName = segPoint.getName();

                double key = 0;
                int i = 0;
                while (true) {
                    // A negative time marks the end of the list, so the loop also stops at any
                    // keyframe stored at a negative time.
                    if ((key = segPoint.get2DKeyframeTimeByIndex(i)) < 0) {
                        break;
                    }
                    LorvovikPoint p = segPoint.get2DKeyframePoint(key);
                    pw.println("" + segPointName + " " + key + " " + p.x
                            + " " + p.y + " " + p.near);
                    i++;
                }
            }

            // Closes the first block and opens the curve block.
            pw.println(decodeText(""));
            pw.println(decodeText(""));
            SegmentJoint joint = null;
            for (int s = 0; s < segPointsVector.size(); s++) {
                SegmentPoint segP = segPointsVector.elementAt(s);
                String segName = segP.getName();
                BezierPoint[] bps;
                // The top segment writes its three translation curves, each as one tangent-mode
                // line followed by one line per control point, and loadKey parses those points
                // with BezierPoint(String).
                if (segP == top) {
                    bps = top.getTransX().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + top.getTransX().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }
                    bps = top.getTransY().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + top.getTransY().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }
                    bps = top.getTransZ().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + top.getTransZ().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }
                }
                // Any joint, including the top segment when it is one, then writes its three
                // rotation curves in the same form.
                if (segP instanceof SegmentJoint) {
                    joint = (SegmentJoint) segP;

                    bps = joint.getRotX().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + joint.getRotX().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }
                    bps = joint.getRotY().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + joint.getRotY().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }
                    bps = joint.getRotZ().getCtrlPoints();
                    pw.println("" + segName + decodeText("") + joint.getRotZ().weightedTangent);
                    for (int i = 0; i < bps.length; i++) {
                        pw.println("" + segName + decodeText("") + bps[i]);
                    }

                }

            }

            // The closing marker lets loadKey's curve loop stop and call loadCurve.
            pw.println(decodeText(""));
            pw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------
    /**
     * ポリゴンデータ
     *
     * @param path0
     * @param groupName
     * @param top
     */
    public void loadPoly(String path0, String groupName, SegmentPointTop top) {
        // Reads the group's polygon file; any exception prints the last line read and the file
        // path, and the rest of the file is abandoned.
        File file1 = new File(path0 + groupName + "" + decodeText(""));
        String line = null;
        try {
            FileReader reader = new FileReader(file1);
            BufferedReader breader = new BufferedReader(reader);

            // When the first token of the first line is the decoded header, the second token names
            // the polygon set, replacing the current one.
            line = breader.readLine();
            StringTokenizer st = new StringTokenizer(line, " ");
            String firstToken = st.nextToken();
            String polyFileS = decodeText("");
            if (firstToken.equals(polyFileS)) {
                String tmstring = st.nextToken();
                top.removePoly();
                top.setPolySet(tmstring);
            }
            // Each later non-blank line is "segment name x y z flag scale-refs r g b", and lines
            // naming no joint are skipped.
            while ((line = breader.readLine()) != null) {
                if (line.equals("")) {
                    continue;
                }

                st = new StringTokenizer(line);
                String segmentName = st.nextToken();
                SegmentJoint pPoint = top.findSegmentJoint(segmentName);
                if (pPoint != null) {
                    pPoint.removePoly();
                    String name = st.nextToken();
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    // This only advances past the flag token; its value is not used.
                    Boolean.getBoolean(st.nextToken());
                    Vector<String> pScale = new Vector<String>();
                    boolean droop = false;
                    // Collects scale tokens until one holds the closing marker. Each token is cut
                    // at that marker, stripped of decoded characters, split, trimmed, and empty
                    // pieces are dropped.
                    while (true) {
                        String scale = st.nextToken();
                        String sss = scale;
                        if (scale.indexOf("") != -1) {
                            droop = true;
                            sss = scale.substring(0, scale.indexOf(""));
                        }
                        sss = sss.replaceAll(decodeText(""), "");

                        String[] array = sss.split("");
                        for (int i = 0; i < array.length; i++) {
                            String s = array[i].trim();
                            if (s.length() == 0) {
                                continue;
                            }
                            pScale.add(s);
                        }
                        if (droop) {
                            break;
                        }
                    }
                    // The joint's reference list is replaced entirely, not appended to.
                    pPoint.polyScaleRef.clear();
                    pPoint.polyScaleRef.addAll(pScale);
                    int r = Integer.parseInt(st.nextToken());
                    int g = Integer.parseInt(st.nextToken());
                    // new Color throws IllegalArgumentException for values outside 0–255, which
                    // ends the read of this file.
                    int b = Integer.parseInt(st.nextToken());

                    pPoint.polyName = name;

                    Vector3d scale3d = new Vector3d(x, y, z);
                    // The x, y and z read earlier become the joint's 3D scale.
                    pPoint.initScale(scale3d);
                    pPoint.polyColor = new Color(r, g, b);// ある場合は上書き

                }
            }

        } catch (Exception e) {
            System.err.println(decodeText("") + line + decodeText("")
                    + file1.getAbsolutePath() + "");
            e.printStackTrace();
        }
    }

    protected void savePoly(String path0, SegmentPointTop top) {

        // Writes the polygon set header, then one line per joint in the same token order loadPoly
        // reads.
        File file1 = new File(path0 + top.getGroupName() + "" + decodeText(""));
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file1)));
            pw.println(decodeText("") + top.getPolySet());

            Vector<SegmentPoint> segPointsVector = top.getAllSegmentPoints();

            for (int o = 0; o < segPointsVector.size(); o++) {
                SegmentPoint segPoint = segPointsVector.elementAt(o);
                if (segPoint instanceof SegmentJoint) {

                    SegmentJoint joint = (SegmentJoint) segPoint;
                    Tuple3d tt = joint.scale3d;
                    Color c = joint.polyColor;
                    if (c == null) {
                        // A joint without a colour is written as blue, 0 0 255, and loadPoly then
                        // sets that colour on reload.
                        c = Color.BLUE;
                    }

                    pw.print("" + segPoint.getName() + " " + joint.polyName + " " + tt.x + " " + tt.y + " " + tt.z + " ");
                    pw.print(decodeText(""));
                    // References are joined with a separator between them but none after the last
                    // one.
                    for (int i = 0; i < joint.polyScaleRef.size(); i++) {
                        pw.print(joint.polyScaleRef.get(i));
                        if (i != joint.polyScaleRef.size() - 1) {
                            pw.print("");
                        }
                    }
                    pw.println(decodeText("") + c.getRed() + " " + c.getGreen() + " " + c.getBlue());

                }
            }
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===============Utility functions======
    private static String decodeText(String s) {

        // Each character is XORed exactly once with a value picked by its index modulo 5: four
        // explicit cases, with the default used when the remainder is 4. Applying it twice
        // therefore returns the input.
        char[] charA = s.toCharArray();
        int len = charA.length;
        // The flag alternates between an end check and one transform step. An empty input returns
        // empty, and a one-character input skips the first check, transforms index 0, then
        // returns.
        boolean b = len != 1;
        for (int i = 0;;) {
            if (b) {
                if (i >= len) {
                    return new String(charA);
                }
                b = false;
                continue;
            }
            char c = '|';
            switch (i % 5) {
                case 0:
                    c = 39;
                    break;
                case 1:
                    c = 'N';
                    break;
                case 2:
                    c = 23;
                    break;
                case 3:
                    c = 3;
                    break;

            }
            charA[i] = (char) (charA[i] ^ c);
            i++;
            if (len != 0) {
                b = true;
            }
        }

    }

}
