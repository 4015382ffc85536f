/*
 * Builds and drives a Java 3D scene graph for an articulated body, and estimates per-segment
 * weights from motion data. loadPolygonData reads a text file that binds segments to OBJ meshes,
 * scales, offset flags, joint lists and colours. createSceneGraph then walks the segment tree and
 * gives each segment a translation group with a rotation group under it, a mesh/box switch, joint
 * markers and a shared pool of stick ribbons. The set3D, setAlpha and setAlphaVel methods write
 * poses into those groups, while get3D and updatePosTable read world positions back out. The
 * numeric half samples Euler angles from the motion interpolators, builds finite-difference
 * Jacobians of leaf positions and runs an iterative search for mass-matrix diagonals. The tables
 * filled during the scene build key the later pose and matrix calls, so the graph has to be built
 * before them.
 */
package display;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleFanArray;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.Environment;

import org.apache.log4j.Category;

import util.Pair;

/**
 * 多角形ボディクラス．
 */
public class PolygonBody{
    private Group rootGroup;
    public void setRootGroup(Group i) { rootGroup=i; }
    
    /**
     * One Switch per loaded mesh: child 0 is the mesh and child 1 its translucent bounding box.
     * createSceneGraphRecursive appends to it.
     */
    private Vector boxSelecter = new Vector();
    /**
     * Sets every registered switch in one pass. createSceneGraph calls this with false, so a
     * freshly built graph starts in mesh view.
     */
    public void setBoxMode(boolean onoff){
	if(onoff) for(Iterator p = boxSelecter.iterator(); p.hasNext();)
		  ((Switch)p.next()).setWhichChild(1);//ボックス表示
	else for(Iterator p = boxSelecter.iterator(); p.hasNext();)
		 ((Switch)p.next()).setWhichChild(0);//ポリゴン表示
    }


/**
 * The branch returned here is replaced on every scene build, so callers must fetch it again after
 * a rebuild.
 */
public BranchGroup getBgDrawPoint(){return bg_drawPoint;}
    /**
     * Maps segment and end-site names to the TransformGroup that carries their marker.
     * setPointColor relies on child 0 of each group being the marker Shape3D.
     */
    private Hashtable points = new Hashtable();
    public Hashtable getPoints(){return points;}

    /**
     * Both branches are recreated by createSceneGraph and get detach and child read/write/extend
     * rights so the frame can swap or edit them while live.
     */
    BranchGroup bg_drawPoint;
    BranchGroup bg_drawLine;
    public static Category log = Category.getInstance(PolygonBody.class.getName());

    /**
     * Both switches are null until the first createSceneGraph, so setPointState and setLineState
     * must not be called before a scene has been built.
     */
    private Switch drawJointSwitch = null; //点表示
    private Switch drawLineSwitch = null;//直線表示
    public void setPointState(boolean onoff){
	if(onoff) drawJointSwitch.setWhichChild(Switch.CHILD_ALL);//show
	else      drawJointSwitch.setWhichChild(Switch.CHILD_NONE);//hide
    }

    public void setLineState(boolean onoff){
	if(onoff) drawLineSwitch.setWhichChild(Switch.CHILD_ALL);//show
	else      drawLineSwitch.setWhichChild(Switch.CHILD_NONE);//hide
    }


    /**
     * Maps segment names and end-site names to their translation groups. loadMassMatrix, set3D,
     * set3Dscale and updatePosTable look groups up here by name.
     */
    private Hashtable name2transGroup = new Hashtable();

     /**
      * Keyed by the BodySegment object rather than its name and cleared at the start of each
      * build. The mass-matrix, setAlpha and global-transform code use it.
      */
     private Hashtable _transGroupTable = new Hashtable();

    /**
     * Maps segment name to the Scene loaded from that segment's OBJ file. Only segments whose file
     * existed and loaded get an entry.
     */
    private Hashtable _polygonTable = new Hashtable();
    /**
     * Maps segment name to a Boolean saying whether the mesh vertices are shifted back by the
     * segment's own offset during the build.
     */
    private Hashtable _offsetTable = new Hashtable();
    private Hashtable _massMatrixTable = new Hashtable();
    /**
     * Maps segment name to the mesh file name exactly as it was written in the polygon file, so
     * savePolygonData can write it back.
     */
    public Hashtable objfileTable = new Hashtable();
    /**
     * Scratch table that get3D refills with world transforms keyed by segment name.
     */
    private Hashtable _trans3dtable = new Hashtable();
    /**
     * Maps segment name to the Vector3d scale read from the polygon file. It is applied to the
     * mesh group during the build and again by set3Dscale.
     */
    public  Hashtable _scaleTable = new Hashtable();
    /**
     * Maps each leaf segment name to a path running from the topmost ancestor down to that leaf's
     * rotation group.
     */
    public  Hashtable _ikPathTable = new Hashtable();
    /**
     * Maps each segment name to the chain of translation groups from the root down to that
     * segment. Rotation groups are not included in the chain.
     */
    public  Hashtable _pathTable  = new Hashtable();
    /**
     * These three tables are replaced as whole Hashtables under the wrapper's lock, so readers see
     * either the old table or the new one.
     */
    private HashtableWrapper _polyJointTable = new HashtableWrapper();
    private HashtableWrapper _polyColorTable = new HashtableWrapper();
    private HashtableWrapper _groupSegmentTable = new HashtableWrapper();

    private Body _body;
    private BVHMotion _motion = null;
    public void setBVHMotion(BVHMotion m) { _motion = m; }
    /**
     * When on, get3D subtracts _droot from every position it returns. Turning it off also resets
     * _droot to zero.
     */
    private boolean _2d_transfer = false;
    public boolean is2DTransferOn(){ return _2d_transfer; }
    public void _2DTransferOn(Vector3d v){
	_2d_transfer = true;
	_droot.set(v);
    }
    public void _2DTransferOff(){
	_2d_transfer = false;
	_droot.set(0., 0., 0.);
    }
    private Vector3d _droot = new Vector3d();

    public Body getBody() { return _body; }

    /**
     * ポリゴンセット名．
     */
    public  String polygonSet = ""; 

     /**
      * Parses the polygon file. An optional header line names polygonSet, the prefix used to build
      * mesh paths. Each record line then holds a segment name, a mesh file name, three scale
      * numbers and an offset word, followed by joint-name words and up to three colour numbers.
      */
     private void loadPolygonData(String _polygonFile){
	// Locks the joint wrapper, then the colour wrapper. Their get and set methods lock the same
	// objects, so readers wait until both new tables are installed.
	synchronized(_polyJointTable){
	synchronized(_polyColorTable){

	boolean _polyFileOpenFlag = false;

	// Results go into these fresh local tables first and are swapped in at the end, so a
	// half-parsed file is never visible through the wrappers.
	Hashtable polyJointTable
	    = new Hashtable();
	Hashtable polyColorTable =
	    new Hashtable();

	try{
	    File _polygonTextFile = new File(_polygonFile);
	    FileReader _polygonTextFileReader = null;

	    if(_polygonTextFile.exists()){
		_polygonTextFileReader = new FileReader(_polygonTextFile);
	    }
	

	    // A missing file leaves the reader null, so this constructor throws. The outer catch logs
	    // it before the mesh tables are cleared, so the previous meshes stay and the wrappers
	    // receive empty tables.
	    BufferedReader br = new BufferedReader(_polygonTextFileReader);
	    StreamTokenizer st = new StreamTokenizer(br);

	    // Commas become separators, so a colour written as 255,128,0 splits into three number
	    // tokens.
	    st.whitespaceChars(',', ',');
	    // Parentheses become word characters, so they stay inside names instead of forming tokens
	    // of their own.
	    st.wordChars('(', ')');
	    
	    String segname;
	    String polyname;

	    // Unlike the wrapper tables, these four are cleared in place, so they are empty while the
	    // file is being read.
	    _polygonTable.clear();
	    objfileTable.clear();
	    _scaleTable.clear();
	    _offsetTable.clear();
	    Scene scene = null;
	    Vector tmp = null;
	    Vector3d scale = null;
	    double x_scale = 1.;
	    double y_scale = 1.;
	    double z_scale = 1.;
	    boolean _line_set = true;
	    int rgb[];
	    int index = 0;
	    double _creaseAngle = 60.0;
	    int _flags = 0;

	    // Loader flags are built as bit masks and passed to ObjectFile together with the crease
	    // angle in radians.
	    if (_line_set) _flags = _flags | 0x80;
	    _flags = _flags | 0x200;

	    // A 60 degree crease angle gives 60·π/180 ≈ 1.047 radians.
	    double _angle = (_creaseAngle * Math.PI) / 180.0;
	    ObjectFile f = new ObjectFile(_flags, (float)_angle);
	    
	    boolean stickFlag;
	    // Line ends become TT_EOL tokens, which is how each record's free-length tail of joint
	    // names and colours is bounded.
	    st.eolIsSignificant(true);
	    st.nextToken();

	    // If the first token matches a fixed header keyword, the next token becomes polygonSet and
	    // the rest of that line is skipped. Otherwise the token is pushed back and polygonSet
	    // takes a fixed default.
	    if (st.sval.equals(zkmToString(""))){
		st.nextToken();
		polygonSet = new String(st.sval);
		while (st.nextToken() != StreamTokenizer.TT_EOL){;}
	    }else{
		st.pushBack();
		polygonSet = zkmToString("");
	    }

	    // Each pass consumes one record up to and including its TT_EOL.
	    while (st.nextToken() != StreamTokenizer.TT_EOF){ // まだ解析すべきトークンが存在する
		stickFlag = false;
		
		segname = new String(String.valueOf(st.sval)); // any char
		st.nextToken();
		polyname = new String(String.valueOf(st.sval)); // file name
		
		try{
		    // The mesh path is a plain concatenation with polyname, so no separator is inserted
		    // between polygonSet and the file name.
		    String filePath = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR+polygonSet;

		    boolean _isFile  = (new File(filePath + polyname)).exists();
		    
		    // Only files that exist are loaded. A load failure is swallowed, and stickFlag stays
		    // false so that line's joints and colour are dropped, although its scale and offset
		    // are still stored.
		    if (_isFile) {
			scene = f.load(filePath + polyname);
			_polygonTable.put(segname, scene); // ↑で読み込んだファイルをHashTableに追加
			objfileTable.put(segname, polyname);

			stickFlag = true;
		    }
		}catch(Exception exp){
		}
		st.nextToken();
		// Scales are read as number tokens; for example "1 1.2 1" gives Vector3d(1, 1.2, 1).
		x_scale = st.nval;
		st.nextToken();
		y_scale = st.nval;
		st.nextToken();
		z_scale = st.nval;
		scale = new Vector3d(x_scale, y_scale, z_scale);
		
		_scaleTable.put(segname, scale); // Add scaleTable
		 
		st.nextToken();
		// new Boolean(String) is true only for "true" in any letter case; any other word, or a
		// null sval, gives false.
		_offsetTable.put(segname, new Boolean(st.sval)); // Add offset
		
		tmp = new Vector(0);
		rgb = new int[3];
		index = 0;
		// Words in the tail become joint names in order and numbers fill rgb in order. A fourth
		// number overflows rgb, and the outer catch then ends the whole parse.
		while (st.nextToken() != StreamTokenizer.TT_EOL) {
		    // The last line may lack a newline. Pushing back EOF lets the outer loop see it and
		    // stop.
		    if (st.ttype == StreamTokenizer.TT_EOF){ // 最終行に改行がない
			st.pushBack();
			break;
		    }
		    if (st.ttype == StreamTokenizer.TT_WORD){ // Word
			tmp.addElement(new String(st.sval)); // Add attribute to vector
			// Set only when some line carries at least one joint-name word. If no line does, the
			// defaults below replace the parsed joints and colours even when meshes were loaded.
			_polyFileOpenFlag = true;
		    }if (st.ttype == StreamTokenizer.TT_NUMBER) { // Number
			// The cast truncates, so 127.9 becomes 127. Missing numbers leave 0 in their slots,
			// and Color rejects values outside 0..255 by throwing into the outer catch.
			rgb[index] = (int) st.nval;
			index++;
		    }
		}	
		// Joints and colour are kept only for records whose mesh loaded, which is why
		// savePolygonData can pair each joint entry with a mesh file name.
		if(stickFlag){
		    polyJointTable.put(segname, tmp);
		    polyColorTable.put
			(segname,
			 new Color(rgb[0], rgb[1], rgb[2]));
		}    
	    }
	    /* デフォルト値をセットする */
	    if(!_polyFileOpenFlag){
		polyJointTable = defaultPolyJointTable();
		polyColorTable = defaultPolyColorTable();
	    }
	    // Reached only when parsing succeeded. After an exception the reader is not closed here.
	    _polygonTextFileReader.close();
	}catch(Exception exp){
	    // Any parse error is logged, and the local tables, complete or not, are still installed
	    // below.
	    log.error(zkmToString(""),exp);
	}
	// HashtableWrapper.set clears the previous table before swapping, so code still holding the
	// old reference sees it emptied.
	_polyJointTable.set(polyJointTable);
	_polyColorTable.set(polyColorTable);
	}
	}
	// end of loadPolygonData
    }



    /**
     * Only loads the polygon data. The scene graph is built later through updatePolygonBody or
     * updateSceneGraph, which both need frame3D to be set first.
     */
    public PolygonBody(Body t, String polygonFileName){
	_body = t;
	loadPolygonData(polygonFileName);
    }

    
    /**
     * Reloads the file and rebuilds the graph. The body reference is replaced first because the
     * build walks _body's segment tree.
     */
    public void updatePolygonBody(Body t, String polygonFileName){

	_body = t;
	loadPolygonData(polygonFileName);
	updateSceneGraph(_body);

    }

    /**
     * The new switches start with their default child selection, so the current toolbar toggle
     * states are reapplied right after the graph is handed to the frame.
     */
    private void updateSceneGraph(Body body){
        frame3D.updateBranchGroup(createSceneGraph(body));
	setLineState(frame3D._tbStick.isSelected());
	setPointState(frame3D._tbPoint.isSelected());
    }

    public void updateSceneGraph(){
        frame3D.updateBranchGroup(createSceneGraph(_body));
	setLineState(frame3D._tbStick.isSelected());
	setPointState(frame3D._tbPoint.isSelected());
    }

    /**
     * Depth-first walk. Each child receives its own copy of the path, so siblings never share
     * entries. For root→spine→head, head's path is [root, spine, head] translation groups.
     */
    private void createPathRecursive(BodySegment s, Vector tmpPath){
	tmpPath.add(_transGroupTable.get(s));
	TransformGroup tarray[] = new TransformGroup[tmpPath.size()];
	tmpPath.toArray(tarray);
	SceneGraphPath path = new SceneGraphPath();
	path.setNodes(tarray);
	_pathTable.put(s.name(), path);
	for(int i = 0; i<s.numofChildren(); i++){
	    Vector tPath = new Vector(tmpPath);
	    createPathRecursive(s.child(i), tPath);
	}
    }

    /**
     * Create scene graph for this body
     */
    BranchGroup createSceneGraph(Body t){
	// Order matters here. The switches and tables are reset before the recursion because it fills
	// them. The line pool is sized after the recursion from the stick count. The path tables are
	// built last, once every group has its parent.
	BranchGroup polygon=new BranchGroup();
	OrderedGroup allGroup = new OrderedGroup();

	Vector3d accumRelPos = new Vector3d();
	Vector name = new Vector();
	Vector tGroupV = new Vector();

	if(bg_drawPoint!=null){
	}
	/* 初期化 */
	drawJointSwitch = new Switch();
	// New switches on every build mean the references held by setPointState and setLineState
	// switch to the new graph.
	drawLineSwitch = new Switch();

	// Emptied so that index i in setLineCoordinates refers only to this build's line groups.
	lineVec.clear();
	
	Hashtable groupSegment = new Hashtable();

	// Cleared because the recursion repopulates them with new group objects. name2transGroup is
	// only overwritten by name.
	_transGroupTable.clear();
	_ikPathTable.clear();
	_pathTable.clear();

	// Fresh branches per build, since the old ones may still be attached to the previous graph.
	bg_drawPoint = new BranchGroup();
	bg_drawLine = new BranchGroup();
	bg_drawPoint.setCapability(bg_drawPoint.ALLOW_DETACH);
	bg_drawPoint.setCapability(bg_drawPoint.ALLOW_CHILDREN_EXTEND);
	bg_drawPoint.setCapability(bg_drawPoint.ALLOW_CHILDREN_WRITE);
	bg_drawPoint.setCapability(bg_drawPoint.ALLOW_CHILDREN_READ);

	bg_drawLine.setCapability(bg_drawLine.ALLOW_DETACH);
	bg_drawLine.setCapability(bg_drawLine.ALLOW_CHILDREN_EXTEND);
	bg_drawLine.setCapability(bg_drawLine.ALLOW_CHILDREN_WRITE);
	bg_drawLine.setCapability(bg_drawLine.ALLOW_CHILDREN_READ);

	// The recursion returns the root translation group and, along the way, fills the group tables,
	// the marker switch, points, boxSelecter, the leaf lists and groupSegment.
	polygon.addChild(
			 createSceneGraphRecursive
			 (t._root, accumRelPos, name, tGroupV, groupSegment));

	// add switches for point and lines
	drawJointSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	// Write rights let setPointState and setLineState flip the switches after the graph is live.
	drawJointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	drawJointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	bg_drawPoint.addChild(drawJointSwitch);
	
	drawLineSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	drawLineSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	drawLineSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	// a line for each stick of updateStickRecursive: each child, and each end site of a leaf
	int sticks = 0;
	// One stick per child, plus one per end site on leaves, matching the pairs
	// updateStickRecursive emits. A segment with 2 children adds 2, and a leaf with 1 end site
	// adds 1.
	for(Enumeration e = t._segmentTable.elements(); e.hasMoreElements();){
	    BodySegment bs = (BodySegment)e.nextElement();
	    sticks += bs._children.isEmpty() ? bs._endsitev.size() : bs._children.size();
	}
	// The pool only grows. If 25 sticks are needed once, later builds still create 25 groups even
	// for a body with 10 sticks.
	MAX_VERTEX_COUNT = Math.max(MAX_VERTEX_COUNT, sticks);
	// Must run after MAX_VERTEX_COUNT is final and after drawLineSwitch exists, since it adds one
	// group per slot to that switch.
	lineTrans();
	bg_drawLine.addChild(drawLineSwitch);

	// OrderedGroup draws children in insertion order, so the sticks are drawn before the joint
	// points.
	allGroup.addChild(bg_drawLine);
	allGroup.addChild(bg_drawPoint);

	// Every mesh switch, including those created in this build, is set to show the polygon child.
	setBoxMode(false);

	// Publishes the rotation-group → segment map built during the recursion in one swap.
	_groupSegmentTable.set(groupSegment);

	// The recursion fills _pathTable with per-segment chains of translation groups.
	Vector tmpPath = new Vector();
	createPathRecursive(t._root, tmpPath);

	// tGroupV and name were appended in the same depth-first order, so index k pairs a leaf's
	// rotation group with its name. getPath climbs to polygon, which has no parent yet, so each
	// path runs from polygon down to the leaf's rotation group.
	for(int k=0; k<tGroupV.size(); k++){
	    Vector tPath = new Vector();
	    tPath.add(tGroupV.get(k));
	    getPath(tPath);
	    Node narray[] = new Node[tPath.size()];
	    tPath.toArray(narray);
	    SceneGraphPath path = new SceneGraphPath();
	    path.setNodes(narray);
	    _ikPathTable.put(name.get(k), path);
	}

	// The build produces new group objects, so any previously loaded mass matrix is discarded and
	// replaced by an identity over the new groups.
	setUnitMassMatrix(); /* 質量行列をセットする */

	polygon.addChild(allGroup);

	return polygon;
    }

    /**
     * Pool of TransformGroups created by lineTrans, one unit ribbon each; index order matches the
     * order of pairs in setLineCoordinates.
     */
    Vector lineVec = new Vector();
    /**
     * Positions one pooled ribbon per pair so that it runs from the pair's first point to its
     * second. The pairs must not outnumber lineVec, or get(cid) throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setLineCoordinates(Vector pVector, int simplified_flag){
	// Also counts the pairs consumed, so the reset loop below starts at the first unused group.
	int cid = 0;//index of TransformGroup to set Pair
	for(Iterator p = pVector.iterator(); p.hasNext();){
	    Pair point_pair = (Pair)p.next();
	    Point3d _pos1 = new Point3d((Point3d)point_pair.get1st());
	    Point3d _pos2 = new Point3d((Point3d)point_pair.get2nd());
	    double sDistance = _pos1.distance(_pos2); //距離
	    // Rotating +X by angle about X×(p1−p2) lines it up with p1−p2. The extra π about the same
	    // perpendicular axis reverses that direction, so the ribbon points from p1 toward p2.
	    Vector3d _unitX = new Vector3d(1., 0., 0.);
	    Vector3d _myX   = new Vector3d();
	    // Example: p1=(0,0,0), p2=(0,1,0) gives p1−p2=(0,−1,0), angle π/2 and axis (0,0,−1).
	    // Rotating by 3π/2 about −Z sends +X to (0,1,0), so the ribbon reaches p2.
	    _myX.sub(_pos1, _pos2);
	    double angle = _unitX.angle(_myX); //_unitX to _myX
	    Vector3d axis = new Vector3d();
	    axis.cross(_unitX, _myX);//外積
	    axis.normalize();
	    // Rotation is set from an AxisAngle4d, so the axis must be a unit vector, which the
	    // normalize above provides.
	    AxisAngle4d a4d = new AxisAngle4d(axis,Math.PI+angle);
	    Transform3D _rotT = new Transform3D();
	    Transform3D _transT = new Transform3D();
	    Transform3D _scaleT = new Transform3D();
	    _rotT.setRotation(a4d);
	    // Translation puts the ribbon's local x=0 end at p1.
	    _transT.setTranslation(new Vector3d(_pos1));
	    //Scale変数も考慮した行列を立てる
	    Vector3d vScale = new Vector3d();
	    // A new Transform3D is the identity, so vScale starts as (1,1,1). It becomes (distance, 1
	    // or 6, 1), stretching the unit-length ribbon to the stick length.
	    _scaleT.getScale(vScale);
	    vScale.x *= sDistance;
	    // With flag 0 the ribbon is six times taller: 0.0025 × 6 = 0.015 instead of 0.0025.
	    if(simplified_flag == 0) 
		vScale.y *= 6.0;
	    _scaleT.setScale(vScale);
	    // The result is T·R·S: each vertex is scaled first, then rotated, then moved to p1.
	    _transT.mul(_rotT);
	    _transT.mul(_scaleT);

	    // The group needs transform write rights, which lineTrans grants, because this runs on a
	    // live graph.
	    TransformGroup tg = (TransformGroup)lineVec.get(cid);
	    tg.setTransform(_transT);
	    cid++;
	}
	// Leftover groups are set to the identity, which puts their unit ribbon at the local origin
	// along +X.
	for(int i = cid; i < MAX_VERTEX_COUNT; i++){
	    if(i < lineVec.size()){
		TransformGroup tg=(TransformGroup)lineVec.get(i);
		tg.setTransform(new Transform3D());
	    }
	}
    }

    /**
     * Creates MAX_VERTEX_COUNT groups, each with its own shape, so every stick can be transformed
     * independently. Transform write rights are needed for updates after the graph goes live.
     */
    private void lineTrans(){
	for(int i = 0; i < MAX_VERTEX_COUNT; i++){
	    Shape3D l = makeLineArray();
	    TransformGroup tg = new TransformGroup();
	    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	    tg.addChild(l);
	    lineVec.add(tg);
	    drawLineSwitch.addChild(tg);
	}
    }
    /**
     *      line width
     */
    float LINE_WIDTH  =  10.f;
    /**
     * Lower bound on the ribbon pool. createSceneGraph raises it to the stick count and never
     * lowers it.
     */
    int MAX_VERTEX_COUNT = 20;
    Color3f LINE_COLOR=new Color3f(0f, 1f, 1f);
    /**
     * Overwritten by each makeLineArray call, so it holds only the geometry of the last ribbon
     * made.
     */
    private GeometryArray lines;

    
    /**
     * The quad spans x from 0 to 1 and y from −h/2 to h/2 at z = −d. ROTATE_ABOUT_AXIS around +X
     * keeps the flat ribbon facing the viewer as it turns about its own length.
     */
    private Shape3D makeLineArray(){ 
	//Shapeに搭載
	// 幅1の長さのオリエンテッドシェイプを返す
	Point3d coords[] = new Point3d[4];
	// 線の高さ,深さ
	double h=0.0025, d=0.01;
	// Four vertices with QuadArray form a single quad.
	lines = new QuadArray(coords.length, GeometryArray.COORDINATES);
			      
	// Unit length along x is what lets setLineCoordinates set the length by scaling x with the
	// distance.
	coords[0] = new Point3d(0.0, -h/2, -d);
	coords[1] = new Point3d(1.0, -h/2, -d);
	coords[2] = new Point3d(1.0,  h/2, -d);
	coords[3] = new Point3d(0.0,  h/2, -d);

	lines.setCoordinates( 0, coords );

	lines.setCapability(lines.ALLOW_COORDINATE_WRITE);
	lines.setCapability(lines.ALLOW_COORDINATE_READ);
	lines.setCapability(20);
	lines.setCapability(18);

	//カラーの設定
	ColoringAttributes color = new ColoringAttributes(new Color3f(0f, 1f, 1f), Environment.SHADING_MODE);

	LineAttributes lineAttr = new LineAttributes();
	lineAttr.setLineWidth(LINE_WIDTH);
	lineAttr.setLinePattern(3);
	lineAttr.setLineAntialiasingEnable(true);
	
	//色のセット
	Appearance look = new Appearance();
	look.setColoringAttributes(color);
	look.setLineAttributes(lineAttr);

	//Shape3Dを返す
	OrientedShape3D ls = new OrientedShape3D();
	ls.setGeometry(lines);
	ls.setAppearance(look);
	// The billboard axis must stay the ribbon's length axis, or the x-scaling and the facing would
	// no longer agree.
	ls.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_AXIS);
	ls.setAlignmentAxis( 1.0f, 0.f, 0.f );
	return ls;
    }
    
    /**
     * Eight vertices on a circle of radius 0.0035, 45° apart, form a fan from vertex 0 that fills
     * an octagon. ROTATE_ABOUT_POINT at the origin keeps it facing the viewer.
     */
    private Shape3D makeUnitPoint(){
    	double radius = 0.0035;
	Point3d coords[] = new Point3d[8];
	
	// i·π/4 for i = 0..7 covers 0° to 315°. The fan closes through its last triangle, so no ninth
	// vertex is needed.
	for (int i=0; i<8; i++){
	    coords[i] = new Point3d(radius * Math.cos(i*Math.PI/4), radius * Math.sin(i*Math.PI/4), -0.001);
	}

	int[] stripCounts = new int[1];
	stripCounts[0] = coords.length;

	// A single strip count of 8 makes the whole array one fan.
	TriangleFanArray tfa = new TriangleFanArray(coords.length,
						    GeometryArray.COORDINATES,
						    stripCounts);
	tfa.setCapability(18);
	OrientedShape3D obj = new OrientedShape3D();
	obj.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
	obj.setRotationPoint(0.0f, 0.0f, 0.0f);

	ColoringAttributes ca = new ColoringAttributes(new Color3f(1f, 0f, 0f), Environment.SHADING_MODE);

	// Colour write rights let setPointColor recolour the marker after it is live.
	ca.setCapability(ca.ALLOW_COLOR_WRITE);

	Appearance app = new Appearance();
	app.setColoringAttributes(ca);
	app.setCapability(8);
	obj.setGeometry(tfa);
	obj.setAppearance(app);
	obj.setCapability(14);
	return obj;
    }


    /**
     * The cylinder is built along Y, spanning −0.5 to 0.5. rotX(π/2) lays it along Z, and the
     * translation (0, 0.15, 0.5) moves it to span z = 0..1 at height 0.15.
     */
    private TransformGroup makeGaze(){
	//red gaze line for an end-effector
	Cylinder gaze = new Cylinder(0.01f, 1.f);
	ColoringAttributes color = new ColoringAttributes(new Color3f(1f, 0f, 0f), ColoringAttributes.SHADE_GOURAUD);
	color.setCapability(color.ALLOW_COLOR_WRITE);
	Appearance app = new Appearance();
	app.setColoringAttributes(color);
	gaze.setAppearance(app);
	
	TransformGroup ntg = new TransformGroup();

	// rotX resets the matrix, so the translation has to be set after it rather than before.
	Transform3D rt = new Transform3D();
	rt.rotX(Math.PI/2.0);
	Vector3f tran = new Vector3f(0.f,0.15f,0.5f);
	rt.setTranslation(tran);
	ntg.setTransform(rt);
	ntg.addChild(gaze);

	return ntg;
    }

    /**
     * Maps names to world positions of translation-group origins. updatePosTable swaps in a new
     * table and empties the old one.
     */
    public Hashtable posTable = new Hashtable();

    /**
     * World position = localToVworld · own translation. localToVworld leaves out the group's own
     * transform, so it is added explicitly. Example: a parent at world (0,1,0) with no rotation
     * and a local translation (0.2,0,0) gives (0.2,1,0).
     */
    public void updatePosTable(){
	Enumeration name = name2transGroup.keys();
	Enumeration group = name2transGroup.elements();
	Transform3D localT = new Transform3D();
	Transform3D vworldT = new Transform3D();
	Hashtable newPosTable = new Hashtable();
	Hashtable posTable2 = new Hashtable();
	// Pairs keys() with elements() from the same table, which is not modified during the loop, so
	// both walk the entries in matching order.
	while(group.hasMoreElements()){
	    Point3d point = new Point3d(0., 0., 0.);
	    TransformGroup tg1 = (TransformGroup)group.nextElement();
	    String name1 = (String)name.nextElement();
	    // getLocalToVworld is only available on live nodes, so groups not attached to a live scene
	    // are skipped.
	    if ( tg1.isLive() ) {
		tg1.getLocalToVworld(vworldT);
	    }
	    else continue;
	    // Only the translation part of the local transform is used. Rotation and scale of the
	    // group itself do not move its origin.
	    tg1.getTransform(localT);
	    Vector3d d1 = new Vector3d();
	    localT.get(d1);
	    point.add(d1);
	    // Point3d.transform applies the full matrix, including translation.
	    vworldT.transform(point);

	    newPosTable.put(name1, new Vector3d(point));
	    posTable2.put(name1, point);
	}
	// A new table is swapped in, then the old one is emptied. Anyone holding the previous
	// reference sees it cleared.
	Hashtable oldPosTable = posTable;
	posTable = newPosTable;
	oldPosTable.clear();
    }

    /**
     * Emits one pair per stick, depth first: for each child (segment, child), then the child's
     * subtree. Segments without children instead emit (segment, end site) for each end site. Pairs
     * whose endpoints are missing from posTable are skipped.
     */
    void updateStickRecursive(BodySegment s, Hashtable posTable, Vector posTableV){
	Point3d _pos = (Point3d)posTable.get(s._name);
	Point3d p2 = null;
	int i;
	int size = s._children.size();	  
	// The order of emitted pairs sets which pooled ribbon each stick gets in setLineCoordinates.
	for(i = 0; i < size; i++){
	     BodySegment ts = (BodySegment)(s._children.elementAt(i));
	    p2 = (Point3d)posTable.get(ts.name());
	    if(_pos != null && p2 != null){

		// For the segment with a fixed root name, the stick start is taken from a second fixed key
		// when present, otherwise from the segment's own position.
		if(s._name.equals(zkmToString(""))){ // ROOTSEGMENT
		    Point3d _root = (Point3d)posTable.get(zkmToString(""));
		    if(_root != null) _pos = _root;
		}

		// Copies are stored so that later changes to posTable's points do not move recorded
		// sticks.
		posTableV.add(new Pair(new Point3d(_pos), new Point3d(p2)));
	    }
	    updateStickRecursive(ts, posTable, posTableV);
	}
	// End sites are only drawn for leaves, which matches the stick count used to size the ribbon
	// pool.
	size = s._children.size();
	if(size != 0) return;
	size = s._endsitev.size();	 
	for(i = 0; i < size; i++){
	    p2 = (Point3d)posTable.get(s.endsite_name(i));
	    if(_pos != null && p2 != null) posTableV.add(new Pair(new Point3d(_pos), new Point3d(p2)));
	}
    }

    /**
     * Layout is BranchGroup → TransformGroup → Switch with four children: all three rings, then
     * the x, y and z handle boxes. Which of them show is chosen by the switch's child mask.
     */
    private BranchGroup make3DirCir(){
	BranchGroup rt = new BranchGroup();
	rt.setCapability(rt.ALLOW_CHILDREN_READ);
	// CHILD_MASK mode selects children through a BitSet, so several children, for example rings
	// plus one box, can show together.
	Switch drawSwitch = new Switch(Switch.CHILD_MASK);
	TransformGroup tg2_11 = new TransformGroup();
	tg2_11.setCapability(tg2_11.ALLOW_CHILDREN_READ);
	tg2_11.setCapability(tg2_11.ALLOW_TRANSFORM_READ);
	tg2_11.setCapability(tg2_11.ALLOW_TRANSFORM_WRITE);
	BranchGroup AllcircleBG = new BranchGroup();
	BranchGroup xCircleBox = new BranchGroup();
	BranchGroup yCircleBox = new BranchGroup();
	BranchGroup zCircleBox = new BranchGroup();

	AllcircleBG.addChild(makeRotationCircle('x', 1.0));
	AllcircleBG.addChild(makeRotationCircle('y', 1.0));
	AllcircleBG.addChild(makeRotationCircle('z', 1.0));

	xCircleBox.addChild(makeRotationCircleBox('x', 1.0));
	yCircleBox.addChild(makeRotationCircleBox('y', 1.0));
	zCircleBox.addChild(makeRotationCircleBox('z', 1.0));

	drawSwitch.setCapability(drawSwitch.ALLOW_CHILDREN_READ);
	drawSwitch.setCapability(drawSwitch.ALLOW_SWITCH_WRITE);
	// Child index order 0..3 is what any mask set on this switch refers to.
	drawSwitch.addChild(AllcircleBG);
	drawSwitch.addChild(xCircleBox);
	drawSwitch.addChild(yCircleBox);
	drawSwitch.addChild(zCircleBox);

	tg2_11.addChild(drawSwitch);
	rt.addChild(tg2_11);

	// The user data tag lets code walking the graph recognise this helper subtree.
	rt.setUserData(zkmToString(""));
	return rt;
    }

    /**
     * Builds a closed ring of 33 points spaced π/16 apart. Point 32 lands on point 0 because
     * 32·π/16 = 2π. 'x' gives a red ring in the YZ plane, 'y' a green one in XZ and 'z' a blue one
     * in XY.
     */
    private BranchGroup makeRotationCircle(char aCharXYZ, double _r){ 
	Point3d coords[] = new Point3d[33];
	BranchGroup rt = new BranchGroup();
	ColoringAttributes color;
	    
	switch(aCharXYZ){
	case 'x':
	    // At i = 0 the x ring starts at (0, r, 0), which is where makeRotationCircleBox places the
	    // x handle.
	    for (int i = 0; i<=32; i++)
		coords[i] = new Point3d( 0.0, (_r) * Math.cos(i*Math.PI/16), _r * Math.sin(i*Math.PI/16)); 
	    color = new ColoringAttributes(new Color3f(1f, 0f, 0f), Environment.SHADING_MODE);
	    break;
	case 'y':
	    for (int i = 0; i<=32; i++)
		coords[i] = new Point3d( _r * Math.sin(i*Math.PI/16), 0.0, (_r) * Math.cos(i*Math.PI/16) ); 
		color             = new ColoringAttributes(new Color3f(0f, 1f, 0f), Environment.SHADING_MODE);
		break;
	    case 'z':
	    for (int i = 0; i<=32; i++)
		coords[i] = new Point3d( (_r) * Math.cos(i*Math.PI/16), _r * Math.sin(i*Math.PI/16), 0.0); 
		color             = new ColoringAttributes(new Color3f(0f, 0f, 1f), Environment.SHADING_MODE);
		break;
	    default:
		color             = new ColoringAttributes(new Color3f(0f, 0f, 1f), Environment.SHADING_MODE);
	}

	int[] tmp = new int[1];
	tmp[0] = coords.length;
	LineStripArray line = new LineStripArray(coords.length, LineStripArray.COORDINATES, tmp);
	line.setCoordinates( 0, coords );
	line.setCapability(18);

	Shape3D l = new Shape3D();

	color.setCapability(color.ALLOW_COLOR_WRITE);

	Appearance look = new Appearance();

	look.setColoringAttributes(color);
	look.setCapability(8);

	l.setGeometry(line);
	l.setAppearance(look);
	l.setCapability(14);

	rt.addChild(l);
	return rt;
    }


    /**
     * A cube of half-size r/12 (for r = 1, edges of 1/6) sits at the starting point of the
     * matching ring: x at (0,r,0), y at (0,0,r), z at (r,0,0).
     */
    private BranchGroup makeRotationCircleBox(char aCharXYZ, double _r){ 
	BranchGroup rt = new BranchGroup();
	Transform3D tmpT = new Transform3D();
	TransformGroup myTG = new TransformGroup();

	Appearance app = new Appearance();
	Box b;
	ColoringAttributes ca;

	switch(aCharXYZ){
	    case 'x':
		// The appearance passed to Box here is replaced by look further down.
		b = new Box((float)_r/12, (float)_r/12, (float)_r/12, app);
		ca = new ColoringAttributes(new Color3f(1f, 0f, 0f), Environment.SHADING_MODE);
		tmpT.setTranslation(new Vector3d(0.0, _r, 0.0));
		break;
	    case 'y':
		b = new Box((float)_r/12, (float)_r/12, (float)_r/12, app);
		ca = new ColoringAttributes(new Color3f(0f, 1f, 0f), Environment.SHADING_MODE);
		tmpT.setTranslation(new Vector3d(0.0, 0.0, _r));
		break;
	    case 'z':
		b = new Box((float)_r/12, (float)_r/12, (float)_r/12, app);
		ca = new ColoringAttributes(new Color3f(0f, 0f, 1f), Environment.SHADING_MODE);
		tmpT.setTranslation(new Vector3d(_r, 0.0, 0.0));
		break;
	    default:
		b = new Box((float)_r/12, (float)_r/12, (float)_r/12, app);
		ca = new ColoringAttributes(new Color3f(0f, 0f, 1f), Environment.SHADING_MODE);		
	}

	myTG.setTransform(tmpT);
	myTG.addChild(b);

	Appearance look = new Appearance();

	look.setColoringAttributes(ca);
	look.setCapability(8);

	b.setAppearance(look);
	b.setCapability(18);

	rt.addChild(myTG);
	return rt;
    }

    /**
     * Builds the six faces as 24 vertices, four per quad: lower x, lower y, lower z, then upper x,
     * upper y, upper z. They are drawn grey and 60% transparent.
     */
    private void makeBoundingBoxShape(Bounds _b, Shape3D _obj){ 
	BoundingBox b = new BoundingBox(_b);
	Point3d p1 = new Point3d();
	Point3d p2 = new Point3d();
	b.getUpper(p1);
	b.getLower(p2);
	// Each group of four lists one face's corners in order around the face, as a QuadArray
	// requires.
	Point3d coords[] = new Point3d[24];
	double upperx = p1.x;
	double uppery = p1.y;
	double upperz = p1.z;
	double lowerx = p2.x;
	double lowery = p2.y;
	double lowerz = p2.z;
	coords[0] = new Point3d(lowerx, lowery, lowerz);
	coords[1] = new Point3d(lowerx, lowery, upperz);
	coords[2] = new Point3d(lowerx, uppery, upperz);
	coords[3] = new Point3d(lowerx, uppery, lowerz);
	coords[4] = new Point3d(lowerx, lowery, lowerz);
	coords[5] = new Point3d(upperx, lowery, lowerz);
	coords[6] = new Point3d(upperx, lowery, upperz);
	coords[7] = new Point3d(lowerx, lowery, upperz);
	coords[8] = new Point3d(lowerx, lowery, lowerz);
	coords[9] = new Point3d(lowerx, uppery, lowerz);
	coords[10] = new Point3d(upperx, uppery, lowerz);
	coords[11] = new Point3d(upperx, lowery, lowerz);
	coords[12] = new Point3d(upperx, uppery, upperz);
	coords[13] = new Point3d(upperx, lowery, upperz);
	coords[14] = new Point3d(upperx, lowery, lowerz);
	coords[15] = new Point3d(upperx, uppery, lowerz);
	coords[16] = new Point3d(upperx, uppery, upperz);
	coords[17] = new Point3d(upperx, uppery, lowerz);
	coords[18] = new Point3d(lowerx, uppery, lowerz);
	coords[19] = new Point3d(lowerx, uppery, upperz);
	coords[20] = new Point3d(upperx, uppery, upperz);
	coords[21] = new Point3d(lowerx, uppery, upperz);
	coords[22] = new Point3d(lowerx, lowery, upperz);
	coords[23] = new Point3d(upperx, lowery, upperz);
	QuadArray bb = new QuadArray(coords.length, GeometryArray.COORDINATES);
	bb.setCoordinates(0, coords);
	bb.setCapability(18);
	
	// NICEST blending with 0.6 transparency leaves the mesh-sized box see-through when selected in
	// box mode.
	TransparencyAttributes trans = new TransparencyAttributes(TransparencyAttributes.NICEST, 0.6f);
	ColoringAttributes ca = new ColoringAttributes(new Color3f(0.8f, 0.8f, 0.8f), Environment.SHADING_MODE);
	ca.setCapability(ca.ALLOW_COLOR_WRITE);

	Appearance app = new Appearance();
	app.setTransparencyAttributes(trans);
	app.setColoringAttributes(ca);

	_obj.setGeometry(bb);
	_obj.setAppearance(app);
    }

    /**
     * Builds one segment's subtree and returns its translation group. The structure is translation
     * group → rotation group → [gizmo, scaled mesh group, end-site groups, children's translation
     * groups]. Joint markers go into drawJointSwitch rather than under this tree.
     */
    private TransformGroup createSceneGraphRecursive
	(BodySegment s, Vector3d parentRelPos, Vector nameVector, Vector tGroupV, Hashtable groupSegment){

	// accumRelPos holds only this segment's scaled offset. Its negation becomes the vertex shift
	// applied when the offset flag is set.
	Vector3d accumRelPos = new Vector3d();
	Vector3d relPos3D = new Vector3d();
	    
	s.getRelPos(relPos3D);

	// Body offsets are in units 100 times larger than the scene's; for example 20 becomes 0.2.
	// get3D multiplies by 100 to convert back.
	relPos3D.scale(0.01);
	    
	accumRelPos.add(relPos3D);
	    
	Transform3D translation = new Transform3D();

	Transform3D groupTransform = new Transform3D();

	translation.setTranslation(relPos3D);
	 
	// The translation group's only child is the rotation group, added last. set3D and set3Dscale
	// reach it via getChild(0).
	final TransformGroup transTransformGroup = new TransformGroup(translation);

	transTransformGroup.setCapability(transTransformGroup.ALLOW_TRANSFORM_READ);
	transTransformGroup.setCapability(transTransformGroup.ALLOW_TRANSFORM_WRITE);
	transTransformGroup.setCapability(transTransformGroup.ALLOW_CHILDREN_READ);
	transTransformGroup.setCapability(transTransformGroup.ALLOW_CHILDREN_EXTEND);
	transTransformGroup.setCapability(transTransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
	transTransformGroup.setCapability(transTransformGroup.ENABLE_PICK_REPORTING);

	transTransformGroup.setUserData(new String(zkmToString("")));

	    
	// Starts as the identity. Pose code later writes rotations here, and the children hang below
	// it so they inherit the rotation.
	final TransformGroup rotTransformGroup = new TransformGroup();

	// Both tables receive the same group object, which lets loadMassMatrix (by name) and
	// setUnitMassMatrix (by segment) build compatible keys.
	name2transGroup.put(s.name(), transTransformGroup);
	_transGroupTable.put(s, transTransformGroup);

	// Keyed by the rotation group, so a picked or selected rotation group can be mapped back to
	// its segment.
	groupSegment.put(rotTransformGroup, s);
	    
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_TRANSFORM_READ);
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_TRANSFORM_WRITE);
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_CHILDREN_EXTEND);
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_CHILDREN_READ);
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
	rotTransformGroup.setCapability(rotTransformGroup.ALLOW_CHILDREN_WRITE);
	rotTransformGroup.setCapability(rotTransformGroup.ENABLE_PICK_REPORTING);
	    
	rotTransformGroup.setTransform(groupTransform);

	rotTransformGroup.setUserData(new String(zkmToString("")));
            
	// The gizmo is the first child of the rotation group; set3Dscale skips it because it is a
	// BranchGroup, not a TransformGroup.
	rotTransformGroup.addChild(make3DirCir());
	 
	Scene tmpScene = null;
	    
	try
	    {
		// Segments without a loaded mesh skip the mesh, box and gaze and only get a joint marker
		// below.
		tmpScene = (Scene) _polygonTable.get(s.name());
		if(tmpScene!=null){
		    tmpScene.getSceneGroup();
		    // Only the first named object the scene yields is used. cloneNode(true) copies it so
		    // the cached Scene stays unchanged when vertices are shifted.
		    Shape3D _bufH = (Shape3D)((Shape3D)tmpScene.getNamedObjects().elements().nextElement()).cloneNode(true);
		    Bounds _b = _bufH.getBounds();
		    // Bounding Box
		    Shape3D boundingShape = new Shape3D();
		    makeBoundingBoxShape(_b, boundingShape);

		    String myName = s.name();

		    // Every segment except one with a fixed name gets a joint marker, with or without a
		    // mesh.
		    if(!myName.equals(zkmToString(""))){
			Shape3D shape = makeUnitPoint();
			TransformGroup tmpPointTG = new TransformGroup();	    
			tmpPointTG.addChild(shape);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_TRANSFORM_WRITE);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_CHILDREN_READ);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_LOCAL_TO_VWORLD_READ);
			drawJointSwitch.addChild(tmpPointTG);
			points.put(myName, tmpPointTG);
		    }
			
		    // The file's scale goes on p_tg, which set3Dscale later finds among the rotation
		    // group's TransformGroup children and rescales.
		    Transform3D po_Transform = new Transform3D();
		    po_Transform.setScale((Vector3d)_scaleTable.get(s.name()));
		    Vector3d tmpVec = new Vector3d();
		    // Example: a scaled offset of (0,0.2,0) gives a shift of (0,−0.2,0), moving the mesh
		    // origin back onto the joint.
		    tmpVec.set(accumRelPos);
		    tmpVec.scale(-1);

		    final TransformGroup p_tg =
			new TransformGroup(po_Transform);

		    p_tg.setUserData(new String(zkmToString("")));
		    p_tg.setCapability(p_tg.ALLOW_TRANSFORM_READ);
		    p_tg.setCapability(p_tg.ALLOW_TRANSFORM_WRITE);
		    p_tg.setCapability(p_tg.ALLOW_CHILDREN_READ);

		    _bufH.setCapability(15);
		    _bufH.setCapability(12);
		    _bufH.setCapability(Shape3D.ENABLE_PICK_REPORTING);
		    _bufH.setCapability(13);
		    _bufH.setCapability(3);
		    _bufH.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);

		    PickTool.setCapabilities(_bufH, PickTool.INTERSECT_FULL);

		  // Create Colors
		    Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		    Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		    // Falls back to a fixed purple (0.6,0.4,0.7) when the colour table has no entry for
		    // this segment.
		    Color c = (Color)_polyColorTable.get().get(s.name());
		    Color3f diff;
		    if(c == null){
			diff = new Color3f(0.6f, 0.4f, 0.7f);
		    }else{
			diff = new Color3f(c);
		    }
		    // The same colour is used as ambient and diffuse, with black emission and white
		    // highlights at shininess 100.
		    Material m = new Material(diff, black, diff, white, 100.0f);
		    // Create Appearence
		    Appearance app = new Appearance();
		    m.setLightingEnable(true);
		    app.setMaterial(m);
		    app.setColoringAttributes(new ColoringAttributes(diff, Environment.SHADING_MODE));


		    _bufH.setAppearance(app);

		    // apply offset
		    SceneGraphObject o = _bufH.getGeometry();
		    GeometryArray ga = (GeometryArray)o;
		    
		    // The entry always exists here, because the offset is stored on the same record line
		    // whose mesh produced this Scene.
		    if(((Boolean)_offsetTable.get(s.name())).booleanValue()){
			int count = ga.getVertexCount();
			Point3d p = new Point3d();
			for(int i = 0; i<count; i++){
			    ga.getCoordinate(i, p);
			    p.add(tmpVec);
			    ga.setCoordinate(i, p);
			}
		    }

		    o.setCapability(18);
		    ga.setCapability(7);
		    ga.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			
		    // The mesh group hangs under the rotation group, so the mesh turns with the joint.
		    rotTransformGroup.addChild(p_tg);

		    boundingShape.setCapability(15);
		    boundingShape.setCapability(12);
		    boundingShape.setCapability(Shape3D.ENABLE_PICK_REPORTING);
		    boundingShape.setCapability(13);
		    boundingShape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
		    boundingShape.setCapability(3);

		    PickTool.setCapabilities(boundingShape, PickTool.INTERSECT_FULL);
		    
		    // Child 0 is the mesh and child 1 the box, the indices setBoxMode switches between.
		    Switch bbk = new Switch();
		    bbk.addChild(_bufH);
		    bbk.addChild(boundingShape);
		    boxSelecter.add(bbk);

		    bbk.setCapability(bbk.ALLOW_SWITCH_WRITE);
		    bbk.setCapability(bbk.ALLOW_CHILDREN_READ);

		    p_tg.addChild(bbk);

		    // Only the segment with a fixed name gets the gaze cylinder, attached inside its
		    // scaled mesh group.
		    if(myName.equals(zkmToString(""))){
			p_tg.addChild(makeGaze());
		    }
		}else{
		    String myName2 = s.name();
		    if(!myName2.equals(zkmToString(""))){
			Shape3D shape = makeUnitPoint();
			TransformGroup tmpPointTG = new TransformGroup();	    
			tmpPointTG.addChild(shape);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_TRANSFORM_WRITE);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_CHILDREN_READ);
			tmpPointTG.setCapability(tmpPointTG.ALLOW_LOCAL_TO_VWORLD_READ);
			drawJointSwitch.addChild(tmpPointTG);
			points.put(myName2, tmpPointTG);
		    }
		}
	    }
	catch(ParsingErrorException ex)
	    {
		log.error(zkmToString(""),ex);
	    }
	catch(IncorrectFormatException ex)
	    {
		log.error(zkmToString(""),ex);
	    }
	    
	// Leaves are recorded in depth-first order. createSceneGraph pairs tGroupV[k] with
	// nameVector[k] to build _ikPathTable.
	if(s.numofChildren() == 0){
	    tGroupV.add(rotTransformGroup);
	    nameVector.add(s.name());

	    Iterator e = s._endsitev.iterator();
	    int size = 0;
	    while(e.hasNext()){
		// Copied so that scaling does not change the Vector3d stored in the segment's end-site
		// list.
		Vector3d endPntTrs = new Vector3d((Vector3d)e.next());
		String endsiteName = s.endsite_name(size);
		// Same 1/100 unit scaling as segment offsets, for example 8 becomes 0.08.
		endPntTrs.scale(0.01);
		TransformGroup tg = new TransformGroup();	    
		Transform3D eTransform3D = new Transform3D();
		eTransform3D.setTranslation(endPntTrs);
		tg.setTransform(eTransform3D);

		tg.setCapability(tg.ALLOW_TRANSFORM_READ);
		tg.setCapability(tg.ALLOW_TRANSFORM_WRITE);
		tg.setCapability(tg.ALLOW_LOCAL_TO_VWORLD_READ);
	
		tg.setUserData(new String(zkmToString("")));
		    
		rotTransformGroup.addChild(tg);

		// End sites get named groups like segments do, so updatePosTable reports their world
		// positions too.
		name2transGroup.put(endsiteName, tg);

		Shape3D shape = makeUnitPoint();
		TransformGroup tmpPointTG = new TransformGroup();
		tmpPointTG.addChild(shape);
		tmpPointTG.setCapability(tmpPointTG.ALLOW_TRANSFORM_WRITE);
		tmpPointTG.setCapability(tmpPointTG.ALLOW_CHILDREN_READ);
		tmpPointTG.setCapability(tmpPointTG.ALLOW_LOCAL_TO_VWORLD_READ);
		drawJointSwitch.addChild(tmpPointTG);
		points.put(endsiteName, tmpPointTG);

		size++;
	    }
	}
	    
	// Each child's translation group hangs under this rotation group, so rotating a segment
	// carries its whole subtree.
	for(int i=0;i<s.numofChildren();i++)
	    {
		BodySegment childSegment = s.child(i);
		    
		Vector3d tmpVec3d = new Vector3d(accumRelPos);
		    
		rotTransformGroup.addChild(createSceneGraphRecursive(childSegment, tmpVec3d, nameVector, tGroupV, groupSegment));
	    }
	// Added last, which makes the rotation group the single child of the translation group.
	transTransformGroup.addChild(rotTransformGroup);
	    
	return transTransformGroup;
    }

    /**
     * Color3f(Color) divides each 0..255 component by 255, so (255,128,0) becomes about (1, 0.502,
     * 0).
     */
    public void setPointColor(String seg, Color color){
	setPointColor(seg, new Color3f(color));
    }

    /**
     * A name with no marker in points throws NullPointerException, and the marker's colouring
     * attributes must allow colour writes, which makeUnitPoint grants.
     */
    public void setPointColor(String seg, Color3f color){
	((Shape3D)((TransformGroup)points.get(seg)).getChild(0)).getAppearance().getColoringAttributes().setColor(new Color3f(color));
    }


    /**
     * Hashtable.clone is shallow, so the returned table shares its Vector3d values with
     * _scaleTable.
     */
    public Hashtable getScaleTable(){
	return (Hashtable) _scaleTable.clone();
    }

    /**
     * Prepends the parent of the current first node and recurses until a node has no parent. For a
     * leaf rotation group under root this yields [polygon, rootTrans, rootRot, …, leafRot].
     */
    private void getPath(Vector tPath){
	Node g;
	if((Group)tPath.get(0) == null) return;
	else{
	    Object parent = ((Group)tPath.get(0)).getParent();
	    if(parent == null) return;
	    else g =((Group) tPath.get(0)).getParent();
	}

	// Inserting at index 0 keeps the path ordered from top to bottom.
	tPath.add(0, g);
	getPath(tPath);
    }

    
    // END SceneGraph

    /* 質量行列関連 */
    Hashtable getMassMatrixTable(){
	// Nested layout: row translation group → (column translation group → Double).
	return _massMatrixTable;
    }

    /**
     * Reads whitespace-separated triples "nameA nameB value"; for example "A B 0.5" sets entry
     * [group of A][group of B] = 0.5. Entries not listed are left absent, not set to zero.
     */
    void loadMassMatrix(String filename){
	try{
	    if(_massMatrixTable == null){
		_massMatrixTable = new Hashtable();
	    }else{
		_massMatrixTable.clear();
	    }
	    FileReader massFile = new FileReader(filename);
	    BufferedReader br = new BufferedReader(massFile);
	    StreamTokenizer st = new StreamTokenizer(br);
	    int count = 0;
	    String str1 = null;
	    String str2 = null;
	    double v = 0;
	    BodySegment bs = null;
	    BodySegment bs2 = null;
	    TransformGroup t1 = null;
	    TransformGroup t2 = null;
	    Hashtable tmpTable;

	    // Tokens are assigned by position modulo 3, so a single missing token shifts every later
	    // triple.
	    while((st.nextToken()) != StreamTokenizer.TT_EOF){
		if(count%3 == 0) str1 = new String(String.valueOf(st.sval));
		else if(count%3 == 1) str2 = new String(String.valueOf(st.sval));
		else if(count%3 == 2){
		    v = st.nval;

		    // Names are resolved to segments and then to their translation groups, the same
		    // objects setUnitMassMatrix uses as keys.
		    bs  = (BodySegment)_body._segmentTable.get(str1);
		    bs2 = (BodySegment)_body._segmentTable.get(str2);

		    if(bs == null) throw new Exception(zkmToString("") + str1);
		    if(bs2 == null) throw new Exception(zkmToString("") + str2);

		    t1  = (TransformGroup)name2transGroup.get(bs.name());
		    t2  = (TransformGroup)name2transGroup.get(bs2.name()); 

		    if(t1 == null) throw new Exception(zkmToString("") + t1);
		    if(t2 == null) throw new Exception(zkmToString("") + t2);

		    // Rows are created on demand when their first entry is read.
		    tmpTable = (Hashtable)_massMatrixTable.get(t1);

		    if(tmpTable == null){
			tmpTable = new Hashtable();
			_massMatrixTable.put(t1, tmpTable);
		    }
		    tmpTable.put(t2, new Double(v));
		}
		count++;
	    }
	}
	catch(Exception e){
	    e.printStackTrace();
	    // Any failure, including an unknown name, leaves the table null. setUnitMassMatrix
	    // recreates it on the next scene build.
	    _massMatrixTable = null;
	}

    }

    /**
     * Resets to the identity over all segments: for n segments each of n rows holds n entries, 1.0
     * where row and column are the same segment and 0.0 otherwise.
     */
    void setUnitMassMatrix(){
	// Separate copies give the row and column loops independent enumerations.
	Hashtable   groups1 = new Hashtable(_transGroupTable);
	Hashtable   groups2 = new Hashtable(_transGroupTable);
	final Enumeration rows  = groups1.keys();
	// すべての対角成分に 1.0 他は 0.0

	if(_massMatrixTable == null) _massMatrixTable = new Hashtable();
	_massMatrixTable.clear();

	while(rows.hasMoreElements()){
	    BodySegment b1 = (BodySegment) (rows.nextElement());
	    TransformGroup row  = null;
	    Enumeration cols = groups2.keys();
	    Hashtable   tmpTable2 = new Hashtable();
	    while(cols.hasMoreElements()){
		BodySegment b2 = (BodySegment) (cols.nextElement());
		TransformGroup col  = (TransformGroup)_transGroupTable.get(b2);
		if(b1 == b2) tmpTable2.put(col, new Double(1.0));
		else         tmpTable2.put(col, new Double(0.0));
	    } // 1列分終了
	    row = (TransformGroup)_transGroupTable.get(b1);
	    _massMatrixTable.put(row, tmpTable2); // ここで1行分
	}
    }


    /**
     * Writes one "nameA nameB value" line per entry, the format loadMassMatrix reads. Segment
     * names are recovered by scanning all segments for a matching group.
     */
    void saveMassMatrix(String filename){
	// 1 row each
	try{
	    FileWriter massFile = new FileWriter(filename);

	    final Enumeration rows = _massMatrixTable.keys();
	    while(rows.hasMoreElements()){
		TransformGroup row = (TransformGroup)rows.nextElement();
		Hashtable tmpTable = (Hashtable)_massMatrixTable.get(row);

		if(tmpTable == null) throw new Exception(zkmToString("")); // 1行分取得

		Enumeration cols = tmpTable.keys();

		BodySegment b1 = null;
		BodySegment b2 = null;
		// A linear scan per row and per entry makes saving grow with the cube of the segment
		// count.
		for(int i = 0; i < _body.numofBodySegment(); i++)
		    if((TransformGroup)_transGroupTable.get(_body.segment(i)) == row){
			b1 = _body.segment(i); break;
		    }

		// rowは同じtgを参照しているはず．

		while(cols.hasMoreElements()){
		    TransformGroup col = (TransformGroup)cols.nextElement();
		    tmpTable = (Hashtable)_massMatrixTable.get(row);
		    Double value = (Double)tmpTable.get(col);

		    if(tmpTable == null) throw new Exception(zkmToString("")); // 1列分取得

		    if(value == null) throw new Exception(zkmToString("")); // 値の取得

		    // ここでbs1, bs2を取得し，値を得ます
		    for(int i = 0; i <  _body.numofBodySegment(); i++)
			if((TransformGroup)_transGroupTable.get(_body.segment(i)) == col){
			    b2 = _body.segment(i); break;
			}

		    // Row order follows Hashtable enumeration and is not sorted.
		    massFile.write(b1.name()+" "+b2.name()+" "+value+"\n"); // ファイルにセーブ
		}
	    }
	    massFile.close();
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

    /**
     * Writes the Jacobian at time t, then the vector from calcLeafSegmentVel, then the Euler-angle
     * velocities, with text separators between the sections.
     */
    void savePostureData(double t, String filename){
	double[] v_leaf = new double[_body.dof()];
	double[] v_seg  = new double[_body.dof()];
	GMatrix j = calcJacobian(t);
	calcLeafSegmentVel(t, v_seg);
	calcEulerVel(t, v_leaf);

	try{
	    FileWriter f = new FileWriter(filename);
	    PrintfFormat format = new PrintfFormat(zkmToString(""));
	    f.write(zkmToString(""));
 	    // Row entries except the last go through the shared number format. The last entry of each
 	    // row is written with plain string conversion.
 	    for(int i = 0; i < j.getNumRow(); i++){
		f.write("");
		for(int k = 0; k < j.getNumCol()-1; k++){
		    double element = j.getElement(i,k);
		    f.write(format.sprintf(element)+zkmToString(""));
		}
		double e = j.getElement(i, j.getNumCol()-1);
 		// Values below 1e-10 in magnitude are written as 0.0, so rounding noise does not show up
 		// as tiny exponents.
 		if(java.lang.Math.abs(e) < 1.0e-10) e = 0.0;
		f.write(e+" ");
		if(i == j.getNumRow()-1) f.write("");
		else                     f.write(zkmToString(""));
		f.write("");
	    }
	    f.write(zkmToString(""));
 	    f.write(zkmToString(""));
	    for(int i = 0; i < v_seg.length - 1; i++){
		f.write(format.sprintf(v_seg[i])+"");
	    }
	    f.write(format.sprintf(v_seg[v_seg.length-1]));
	    f.write(zkmToString(""));
	    f.write(zkmToString(""));
	    for(int i = 0; i < v_leaf.length - 1; i++){
		double e = v_leaf[i];
		// Euler velocities below 1e-5 in magnitude are written as 0.0.
		if(java.lang.Math.abs(e) < 1.0e-05) e = 0.0;
		f.write(e+"");
	    }
	    double e = v_leaf[v_leaf.length-1];
	    f.write(format.sprintf(e)+" ");
	    f.write(zkmToString(""));

	    f.write(zkmToString(""));
	    f.write(zkmToString(""));

	    f.write(zkmToString(""));
	    f.write(zkmToString(""));
	    f.write(zkmToString(""));
	    f.close();
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

    /**
     * Searches for weights u with g(u) ≈ 0, that is, weights under which the weighted least-norm
     * solution of J·θ̇ = leaf velocity reproduces the sampled Euler velocities. Each outer step
     * computes a Newton direction, then a growing step along it. The search repeats until |g| <
     * 0.05, and the result is written to the diagonal.
     */
    void calcMassMatrix(double t){

	GMatrix j = calcJacobian(t);
	// Holds three components per leaf, matching the row count of the Jacobian.
	GVector p_ = new GVector(_body.numofLeafSegment()*3); // e_
	GVector eu = new GVector(_body.dof());
	double[] ePrime = new double[_body.numofLeafSegment()*3];
	double[] euPrime= new double[_body.dof()];

	calcLeafSegmentVel(t, ePrime);
	calcEulerVel(t, euPrime);
	p_.set(ePrime);
	eu.set(euPrime);

	GVector v_leaf = new GVector(_body.dof());
	int tg_counter = 0;

	// for leaves
	for(tg_counter = 0; tg_counter < _body.numofBodySegment(); tg_counter++){
	    BodySegment bs = _body.segment(tg_counter);
	    TransformGroup tg = (TransformGroup)_transGroupTable.get(bs);
	    Hashtable tmpTable2 = (Hashtable)_massMatrixTable.get(tg);
	    double diag = ((Double)tmpTable2.get(tg)).doubleValue();

	    // Starts every weight at 1: entries 3i+3..3i+5 for each segment, plus entries 0..2
	    // alongside the first segment.
	    double value = 1;
	    v_leaf.setElement(3*tg_counter+0+3, value);
	    v_leaf.setElement(3*tg_counter+1+3, value);
	    v_leaf.setElement(3*tg_counter+2+3, value);

	    if(tg_counter == 0){
		v_leaf.setElement(0, value);
		v_leaf.setElement(1, value);
		v_leaf.setElement(2, value);
	    }
	}
	//END for leaves
	int ROW   = _body.dof();
	// X receives ∂g/∂u from dgdw and is then inverted, so −X·g is the Newton direction.
	int COL   = _body.dof();
	GMatrix X = new GMatrix(ROW, COL);
	GVector tmpV = new GVector(_body.dof()); // G(X)
	GVector dX   = new GVector(_body.dof()); // dX
	double epsilon = 1.0e-7;

	int itr = 0;
	// Each outer pass recomputes the derivative at the current weights.
	do{
	    dgdw(ROW, j, eu, p_, v_leaf, X);
	    
	    X.invert();
	    
	    g(ROW, j, eu, p_, v_leaf, tmpV);
	    // The direction is normalised and scaled to length 1e-7, so the step length is governed
	    // only by the growth rule below.
	    dX.mul(X, tmpV);
	    dX.scale(-1);
	    dX.normalize();
	    dX.scale(epsilon);

	    double w = 1.0;

	    GVector vPrev = new GVector(v_leaf);
	    GVector vBest = new GVector(v_leaf);

	    // Each trial point is vPrev + dX, measured from the start of this pass rather than added
	    // up from earlier trials.
	    itr = 0;
	    // The trial step keeps growing while it is at most 16 long.
	    while(!(dX.norm() > 16.0)){
		double prev = tmpV.norm();
		v_leaf.set(vPrev);
		v_leaf.add(dX);
		g(ROW, j, eu, p_, v_leaf, tmpV);
		double curr = tmpV.norm();
		if(curr > prev){
		    if(itr == 0){
			itr--; w /= 2.0;
		    }else{
			// The first rise in |g| after at least one improvement restores the best point and
			// ends the search.
			v_leaf.set(vBest);
			break;
		    }
		}else{
		    // After each improvement the step is multiplied by 2^(itr+1): 2, then 4, then 8, so
		    // its length runs 2e-7, 8e-7, 6.4e-6 and so on.
		    w =  java.lang.Math.pow(2.0, itr+1);
		    dX.scale(w);
		    vBest.set(v_leaf);
		}
		itr++;
	    }
	}while(!(tmpV.norm() < 0.05));
	// MASS MATRIX update
	double totalmass = 0.0;
	// Segment i's diagonal becomes weight 3i+3. For the first segment it is then overwritten by
	// weight 0.
	for(tg_counter = 0; tg_counter < _body.numofBodySegment(); tg_counter++){
	    BodySegment bs = _body.segment(tg_counter);
	    TransformGroup tg = (TransformGroup)_transGroupTable.get(bs);
	    Hashtable tmpTable2 = (Hashtable)_massMatrixTable.get(tg);
	    tmpTable2.put(tg, new Double(v_leaf.getElement(tg_counter*3+3)));
	    if(tg_counter == 0) tmpTable2.put(tg, new Double(v_leaf.getElement(0)));
	}
    }

    /**
     * For each leaf, builds a transform that turns the direction of leafS's velocity v_J onto that
     * leaf's velocity v_i and scales it by |v_i|/|v_J|. Example: v_J=(1,0,0) and v_i=(0,2,0) give
     * a π/2 rotation about +Z with scale 2.
     */
    void calcLeafTransform(double timeS, BodySegment leafS, Hashtable leafT){
	Vector3d target    = new Vector3d();
	Vector3d[] leafPos = new Vector3d[_body._leafSegment.length];

	calcSegmentVel(timeS, leafS, target);
	calcLeafSegmentVel(timeS, leafPos);

	for(int i = 0; i < _body._leafSegment.length; i++){
	    Vector3d prevTarget = new Vector3d(target); // v_J
	    // When |v_J| is below 1e-5 the ratio would blow up, so the scale stays 1.
	    double   scale  = 1.0;

	    if(target.length() < 1.0e-5) scale = 1.0;
	    else                         scale = leafPos[i].length()/prevTarget.length();
	    leafPos[i].normalize();
	    prevTarget.normalize();		// v_i, v_J

	    // The cross product gives the turning axis and acos of the dot product of the two unit
	    // vectors gives the angle.
	    Vector3d   rotV = new Vector3d();     	//回転軸
	    rotV.cross(prevTarget, leafPos[i]);		// vector product

	    double     rotA = Math.acos(prevTarget.dot(leafPos[i])); // rotation angle

	    AxisAngle4d a4d = new AxisAngle4d(rotV, rotA);

	    Transform3D nT = new Transform3D();
	    Matrix3d m = new Matrix3d();

	    m.set(a4d);

	    // Sets rotation and uniform scale with zero translation.
	    nT.set(m, new Vector3d(), scale);

	    leafT.put(_body._leafSegment[i].name(), nT);
	}
    }

    /**
     * Same construction as the other overload, but also records each leaf's raw velocity in
     * posTable2 under the leaf name. The velocity is taken before normalisation, so its length is
     * preserved.
     */
    void calcLeafTransform
	(double timeS, BodySegment leafS, Hashtable leafT, Hashtable posTable2,
	 Hashtable inputPosValues, Hashtable vValues){
	/**
	 * leafTにleafSに対してのLeafSegmentのTransformが入る．
	 * 
	 */	
	Vector3d target    = new Vector3d();
	Vector3d input = new Vector3d();  // v_input
	Vector3d[] leafPos = new Vector3d[_body._leafSegment.length];

	Vector3d[] vValuesVector = new Vector3d[_body._leafSegment.length];

	calcSegmentVel(timeS, leafS, target);

	for(int i = 0; i < _body._leafSegment.length; i++){
	    leafPos[i] = new Vector3d();
	    vValuesVector[i] = new Vector3d();
	}

	calcLeafSegmentVel((float)timeS, leafPos);

	for(int i = 0; i < _body._leafSegment.length; i++){
	    Vector3d prevTarget = new Vector3d(target); // v_J
	    Vector3d prevInput  = new Vector3d(input);
	    double   scale  = 1.0;

	    if(target.length() < 1.0e-5) scale = 1.0;
	    else                         scale = leafPos[i].length()/prevTarget.length();

	    // Copied before normalize, which would otherwise overwrite the magnitude.
	    vValuesVector[i].set(leafPos[i]);		// v_j@leafsegmentsのフレーム

	    leafPos[i].normalize();
	    prevTarget.normalize();		// v_i, v_J

	    Vector3d   rotV = new Vector3d();     	//回転軸
	    rotV.cross(prevTarget, leafPos[i]);		// vector product

	    double     rotA = Math.acos(prevTarget.dot(leafPos[i])); // rotation angle

	    AxisAngle4d a4d = new AxisAngle4d(rotV, rotA);

	    Transform3D nT = new Transform3D();
	    Matrix3d m = new Matrix3d();

	    m.set(a4d);

	    nT.set(m, new Vector3d(), scale);

	    leafT.put(_body._leafSegment[i].name(), nT);
	    // The stored vector is the copy, so later normalisation of leafPos does not change it.
	    posTable2.put(_body._leafSegment[i].name(), vValuesVector[i]);
	}
    }

    /**
     * Gives every leaf an identity transform, leaving the time and the chosen segment unused.
     */
    void zeroLeafTransform(double timeS, BodySegment leafS, Hashtable leafT){

	for(int i = 0; i < _body._leafSegment.length; i++){
	    Vector3d nullVec = new Vector3d();

	    Transform3D nT = new Transform3D();

	    nT.setIdentity();
	    leafT.put(_body._leafSegment[i].name(), nT);
	}
    }

    /**
     * Identity transforms, plus a zero vector in posTable2 for every leaf name.
     */
    void zeroLeafTransform
	(double timeS, BodySegment leafS, Hashtable leafT, Hashtable posTable2,
	 Hashtable inputPosValues, Hashtable vValues){


	for(int i = 0; i < _body._leafSegment.length; i++){
	    Vector3d nullVec = new Vector3d();

	    Transform3D nT = new Transform3D();
	    nT.setIdentity();
	    leafT.put(_body._leafSegment[i].name(), nT);
	    posTable2.put(_body._leafSegment[i].name(), nullVec);
	}

    }

    /**
     * Central differences with δ = 1e-3: column ii = (g(u+δe_ii) − g(u−δe_ii))/(2δ). For a
     * component u² at u = 2, (2.001² − 1.999²)/0.002 = 4.
     */
    private void dgdw(int size, GMatrix jacobian, GVector eu, GVector e_, GVector uv, GMatrix result){
	// dG/dufを構成
	double delta = 1.0e-3;
	GVector f1  = new GVector(size);
	GVector f2  = new GVector(size);
	for(int ii = 0; ii < size; ii++){
	    GVector Up = new GVector(uv);
	    GVector Um = new GVector(uv);
	    // Separate copies keep uv itself unchanged between columns.
	    Up.setElement(ii, Up.getElement(ii)+delta);
	    Um.setElement(ii, Um.getElement(ii)-delta);
	    g(size, jacobian, eu, e_, Up, f1);
	    g(size, jacobian, eu, e_, Um, f2);
	    f1.sub(f2);
	    // Scaling by 1/(2δ) = 500 finishes the difference quotient.
	    f1.scale(1.0/(2*delta));
	    for(int jj = 0; jj < size; jj++){
		result.setElement(jj, ii, f1.getElement(jj));
	    } // ii番目のcolumn vectorに格納
	}
    }

    void pmd(GMatrix target){
    }

    /**
     * Computes U⁻¹·Jᵀ·(J·U⁻¹·Jᵀ)⁻¹·e − eu with U = diag(u). This is the minimum-norm solution of
     * J·x = e weighted by U, minus the Euler velocities. Example in 1×1: J=2, u=4, e=6 gives
     * 0.25·2·1·6 = 3, and 3·2 = 6 satisfies J·x = e.
     */
    private  void g(int fsize, GMatrix jacobian, GVector eu, GVector e_, GVector u, GVector result){
	// Gを構成
	GMatrix y  = new GMatrix(fsize, fsize); // U
	GMatrix w  = new GMatrix(e_.getSize(), e_.getSize());
	GMatrix jacobianProduct = new GMatrix(e_.getSize(), fsize); // JU'
	for(int i = 0; i < fsize; i++){
	    // Only the diagonal is set; a zero weight makes U singular for the invert below.
	    y.setElement(i, i, u.getElement(i));
	}
	// Inverting a diagonal matrix yields 1/u_i on the diagonal.
	y.invert();
	jacobianProduct.mul(jacobian, y);

	// w = (J·U⁻¹)·Jᵀ, square in the leaf-coordinate dimension, then inverted.
	w.mulTransposeRight(jacobianProduct, jacobian);
	w.invert();
	GMatrix mW = new GMatrix(fsize, e_.getSize());
	// U⁻¹ is diagonal and so symmetric, which lets U⁻¹·Jᵀ stand in for (J·U⁻¹)ᵀ.
	mW.mulTransposeRight(y, jacobian);

	GMatrix mResult = new GMatrix(fsize, e_.getSize());
	mResult.mul(mW, w);

	// The Jacobian rows must match e_'s size and its columns fsize, or the products do not line
	// up.
	result.mul(mResult, e_);
	result.sub(eu);
    }

    /**
     * Jacobian of every leaf point with respect to all Euler-array entries, sampled at time t.
     */
    GMatrix calcJacobian(double time){
	double eulerAngles[] = new double[_body.dof()];
	calcEulerAngles(time, eulerAngles);

	return calcJacobian(eulerAngles, _body._leafSegment, _body._leafSegmentVec);
    }


    /**
     * The vector's size sets how many entries are copied back.
     */
    void calcLeafSegmentVel(double t, GVector leafSegmentVel){
	double[] tmpLeafVel = new double[leafSegmentVel.getSize()];
	calcLeafSegmentVel(t, tmpLeafVel);
	leafSegmentVel.set(tmpLeafVel);
    }

    /**
     * Leaf velocity by the chain rule: J(θ(t))·θ̇(t), with θ̇ from calcEulerVel's difference
     * quotient. The target array needs at least three entries per leaf.
     */
    void calcLeafSegmentVel(double t, double[] leafSegmentVel){
	double[] eulerAngles = new double[_body.dof()];	//euler angle
	double[] eulerAngleVelocities = new double[_body.dof()];
	calcEulerAngles(t, eulerAngles);

	calcEulerVel(t, eulerAngleVelocities);

	GVector tmpEulerVel        = new GVector(eulerAngles);

	GVector tmpEulerVelVector = new GVector(eulerAngleVelocities); 
                                 
	//ヤコビ行列
	GMatrix tmpJ = calcJacobian(eulerAngles, _body._leafSegment, _body._leafSegmentVec);

	GVector tmp = new GVector(tmpJ.getNumRow());
	// The product has three rows per leaf, in the same leaf order as _body._leafSegment.
	tmp.mul(tmpJ, tmpEulerVelVector);

	for(int i = 0; i < tmp.getSize(); i++) leafSegmentVel[i] = tmp.getElement(i);
    }


    /**
     * Splits the flat result so that leaf l gets entries 3l, 3l+1, 3l+2. Each slot receives a new
     * Vector3d.
     */
    void calcLeafSegmentVel(double t, Vector3d[] leafSegmentVel){
	double[] tmpLeafVel = new double[3*_body._leafSegment.length];
	calcLeafSegmentVel(t, tmpLeafVel);

	for(int l = 0; l < _body._leafSegment.length; l++){
	    leafSegmentVel[l] = new Vector3d();
	    leafSegmentVel[l].x = tmpLeafVel[l*3+0];
	    leafSegmentVel[l].y = tmpLeafVel[l*3+1];
	    leafSegmentVel[l].z = tmpLeafVel[l*3+2];
	}
    }

    /**
     * Velocity of one segment's local origin: a one-segment Jacobian built at the point (0,0,0),
     * multiplied by the Euler velocities. Only the first three rows exist.
     */
    void calcSegmentVel(double t, BodySegment leaf, Vector3d velocity){
	double[] eulerAngles = new double[_body.dof()];    
	double[] eulerAngleVelocities = new double[_body.dof()];
	calcEulerAngles(t, eulerAngles);
	calcEulerVel(t, eulerAngleVelocities);

	GVector tmpEulerVelVector = new GVector(eulerAngleVelocities); 
		
	BodySegment[] bsTmp        = new BodySegment[1];
	bsTmp[0]                   = leaf;
	Point3d[] leafSegmentP = new Point3d[1];
	leafSegmentP[0]        = new Point3d(0.0, 0.0, 0.0);

	Hashtable transformTable = new Hashtable();
	calcGlobalTransformRecursive(_body._root, eulerAngles, transformTable);

	//ヤコビアン
	GMatrix J  = calcJacobian(eulerAngles, bsTmp, leafSegmentP);

	// The result is expressed in the same world frame as the transforms from
	// calcGlobalTransformRecursive.
	GVector tmp = new GVector(J.getNumRow());
	tmp.mul(J, tmpEulerVelVector);

	velocity.x = tmp.getElement(0);
	velocity.y = tmp.getElement(1);
	velocity.z = tmp.getElement(2);
    }

    /**
     * For each interpolated segment, evaluates the base and the delta interpolator at timeS and
     * writes the product T_base·T_delta into the segment's translation group. Does nothing when no
     * motion is set.
     */
    void setAlpha(double timeS){
	if(_motion == null) return;

	Enumeration nameVector = _motion._interpolators.keys();

	Quat4f quat = new Quat4f();
	Vector3f pos = new Vector3f();
	Point3f scale = new Point3f();
	Quat4f quatD = new Quat4f();
	Vector3f posD = new Vector3f();
	Point3f scaleD = new Point3f();

	while(nameVector.hasMoreElements()){
	    String segName = (String)nameVector.nextElement();
	    RotPosScaleLorvovikSplinePathInterpolator rpspi = (RotPosScaleLorvovikSplinePathInterpolator)(_motion._interpolators.get(segName));
	    RotPosScaleLorvovikSplinePathInterpolator rpspiD = (RotPosScaleLorvovikSplinePathInterpolator)(_motion._dInterpolators.get(segName));

	    // Both interpolators are evaluated with the body's limit flag, so joint limits apply to
	    // the base and to the delta.
	    rpspi.calcValue((float)timeS, quat, pos, scale, _body.hasLimit);
	    rpspiD.calcValue((float)timeS, quatD, posD, scaleD, _body.hasLimit);

	    BodySegment s = (BodySegment) _body._segmentTable.get(segName);

	    TransformGroup tg = (TransformGroup)_transGroupTable.get(s);
			
	    Transform3D tt = new Transform3D();
	    Transform3D tTmp1 = new Transform3D();
	    // setRotation leaves the translation alone, so both components survive the two calls.
	    tt.setTranslation(pos);
	    tt.setRotation(quat);

	    tTmp1.setTranslation(posD);
	    tTmp1.setRotation(quatD);

	    // Post-multiplying applies the delta in the base transform's local frame.
	    tt.mul(tTmp1);

	    tg.setTransform(tt);
	}
    }

    /**
     * Scales must be applied before the joint values, because set3Dscale resets each translation
     * group's offset and set3D then overwrites the root translation.
     */
    public void set3D(Body3D p3){
	Hashtable points = p3.getJointAngle();
	set3Dscale();
	set3D((float)p3._time, points);
	//2D recovery by points from Body3d
	frame3D.update2DPoints();
    }

    /**
     * For each scaled segment: the file scale goes onto the TransformGroup children of its
     * rotation group, except those tagged Kinematics.sRot or Kinematics.sTrans. The segment's
     * translation is then reset to its relative offset ×0.01, for example (0,15,0) becomes
     * (0,0.15,0).
     */
    void set3Dscale(){
	Enumeration nameVector = _scaleTable.keys();
	BodySegment s;
	Vector3d relPos = new Vector3d();
	Transform3D at3d = new Transform3D();

	while(nameVector.hasMoreElements()){	    
	    String segName = (String)nameVector.nextElement();
	    s = (BodySegment) _body._segmentTable.get(segName);
	    if(s == null) continue;
	    Vector3d scale = (Vector3d)_scaleTable.get(segName);
	    s.getRelPos(relPos);
	    TransformGroup tg;
	    tg = (TransformGroup)name2transGroup.get(s.name());
	    // scale input
	    if(tg != null){
		// getChild(0) is the rotation group because it is the translation group's only child.
		if(tg.numChildren() > 0){
		    TransformGroup child1 = (TransformGroup)tg.getChild(0);
		    if(child1 != null){
			if(child1.numChildren() > 0){
			    TransformGroup child2;
			    for(int i = 0; i<child1.numChildren(); i++){ 
				Node cc1 = child1.getChild(i);
				if(cc1 instanceof TransformGroup){
				    child2 = ((TransformGroup)child1.getChild(i));
				    Object u = child2.getUserData();
				    // The gizmo is a BranchGroup and is skipped by the instanceof test. Tagged
				    // groups are skipped by their user data.
				    if(Kinematics.sRot.equals(u) || Kinematics.sTrans.equals(u)) continue;
				    child2.getTransform(at3d);
				    at3d.setScale(scale);
				    child2.setTransform(at3d);
				} 
			    }
			}
		    }
		}
		// Scaled here because the translation write below happens only for segments whose group
		// was found.
		relPos.scale(0.01);	
	    }else continue;
	    if(segName.equals(zkmToString(""))){
		continue;
	    }
	    // The segment with a fixed name is skipped, so its translation group keeps whatever
	    // translation was last set.
	    tg.getTransform(at3d);
	    at3d.setTranslation(relPos);
	    tg.setTransform(at3d);
	}
    }


    /**
     * Applies a table of joint values: a value whose class name matches one fixed name is taken as
     * a Quat4d rotation, and one matching another fixed name as a Vector3d translation. The canvas
     * time is updated first.
     */
    void set3D(float time, Hashtable points){
	Enumeration nameVector = points.keys();

	// Sets the canvas's _alpha directly from the time argument.
	frame3D._canvas._alpha = time;

	while(nameVector.hasMoreElements()){	    
	    String segName = (String)nameVector.nextElement();
	    BodySegment s = (BodySegment) _body._segmentTable.get(segName);
	    boolean isTrans;
	    if(s != null){
		// The class is compared by its fully qualified name, so subclasses of the expected type do
		// not match.
		boolean isRot = points.get(segName).getClass().getName().equals(zkmToString(""));
		if(isRot){
		    TransformGroup tg = (TransformGroup)name2transGroup.get(segName);
		    if(tg == null) continue;
		    if(tg.numChildren() == 0) continue;
		    // Rotations go into the rotation group under the segment's translation group, leaving
		    // the translation untouched.
		    tg = (TransformGroup)tg.getChild(0);
			    
		    if(tg == null) continue;
		    Quat4d q;

		    q = (Quat4d)points.get(segName);
		    
		    Transform3D at3d = new Transform3D();
		    tg.getTransform(at3d);
		    at3d.setRotation(q);
		    tg.setTransform(at3d);	    
		    continue;
		}
		// Names that are not body segments are still checked for a translation value.
		isTrans = points.get(segName).getClass().getName().equals(zkmToString(""));
	    }else{
		isTrans = points.get(segName).getClass().getName().equals(zkmToString(""));
	    }

	    if(!isTrans) continue; 
	    
	    TransformGroup tg = null;
	    Vector3d p       ;

	    // Translations are applied to the group registered under a fixed root name, keeping its
	    // rotation and scale.
	    if(segName.equals(zkmToString(""))){
		tg = (TransformGroup)name2transGroup.get(zkmToString(""));
		if(tg == null) continue;
		p = (Vector3d)points.get(segName);
	    }else{
		p = (Vector3d)points.get(segName);
	    }

	    Transform3D at3d = new Transform3D();
	    tg.getTransform(at3d);
	    at3d.setTranslation(p);
	    tg.setTransform(at3d);
	    
	}
    }

    /**********************************************姿勢アニメーション***********************************************/
    void setAlphaVel(double timeS, double time_delta){

	// Advances the current pose one step instead of sampling it. It reads each translation group's
	// rotation and translation, applies the interpolator's first difference over time_delta and a
	// damped second-difference correction, then writes the result back.
	if(_motion == null) return;
	Enumeration nameVector = _motion._interpolators.keys();

	Quat4f quat  = new Quat4f();
	Vector3f pos = new Vector3f();
	Point3f scale = new Point3f();
    
	Quat4f quatD = new Quat4f();
	Vector3f posD = new Vector3f();
	Point3f scaleD = new Point3f();
    
	Quat4f quatDD = new Quat4f();
	Vector3f posDD = new Vector3f();
	Point3f scaleDD = new Point3f();

	while(nameVector.hasMoreElements()){
	    String segName = (String)nameVector.nextElement();
	    RotPosScaleLorvovikSplinePathInterpolator rpspi = (RotPosScaleLorvovikSplinePathInterpolator)(_motion._interpolators.get(segName));

	    // Works on the translation groups, the same ones setAlpha writes.
	    TransformGroup tg = (TransformGroup)_transGroupTable.get(_body._segmentTable.get(segName));

	    Transform3D tt = new Transform3D();
	    tg.getTransform(tt);

	    // Transform3D.get(Quat4f) extracts the rotation and get(Vector3f) the translation, which
	    // are the starting point for this step.
	    tt.get(quat);
	    tt.get(pos); 

	    // The first call fills the step over time_delta; the second fills a correction from the
	    // current pose.
	    rpspi.calcDIFF((float)timeS, (float)time_delta, quatD, posD, scaleD, _body.hasLimit);
	    rpspi.calcDIFF((float)timeS, quat, pos, scale, quatDD, posDD, scaleDD, _body.hasLimit);
	    // Slerp from the identity at 0.1 keeps a tenth of the correction; for example a 20° turn
	    // becomes 2°.
	    quatDD.interpolate(new Quat4f(0f, 0f, 0f, 1f), quatDD, 0.1f);

	    // The quaternions are renormalised after each product so rounding does not build up over
	    // many steps.
	    quatD.mul(quatDD);
	    quatD.normalize();

	    quat.mul(quatD);
	    quat.normalize();

	    // Position advances by the plain difference without damping.
	    pos.add(posD);
	
	    tt.setRotation(quat);
	    tt.setTranslation(pos);
	    tg.setTransform(tt);
	}
    }

    /**
     * Fills transformTable with world transforms from the interpolators at time t.
     */
    private void calcGlobalTransform(double t, Hashtable transformTable){
	calcGlobalTransformRecursive(t, _body._root, transformTable);
    }

    private void calcGlobalTransform(double[] euler_angles, Hashtable transformTable){
	calcGlobalTransformRecursive(_body._root, euler_angles, transformTable);
    }

    /**
     * World transform = parent world · translation group · rotation group, read from the live
     * groups. Parents come before children in the depth-first walk, so the parent entry always
     * exists when it is read.
     */
    private void getGlobalTransformRecursive
	(BodySegment s, Hashtable transformTable){

	Transform3D transformGlobal = new Transform3D();
	Transform3D transformTmp    = null;
	if(s._parent != null){
	    transformTmp = new Transform3D((Transform3D)transformTable.get(s._parent.name()));
	}else{
	    transformTmp = new Transform3D();
	}
		
	    TransformGroup tg = (TransformGroup)_transGroupTable.get(s);
	    tg.getTransform(transformGlobal);
	    TransformGroup ntg = (TransformGroup)tg.getChild(0);
	    if(ntg == null) return;
	    Transform3D rotT = new Transform3D();
	    ntg.getTransform(rotT);

	    // The translation comes before the rotation, matching the
	    // translation-group-over-rotation-group nesting built by createSceneGraphRecursive.
	    transformTmp.mul(transformGlobal);
	    transformTmp.mul(rotT);
		
	    transformTable.put(s.name(), transformTmp);
			
	    // Children are visited only after their parent's entry has been stored.
	    for(int i=0; i<s.numofChildren(); i++){
		getGlobalTransformRecursive(s.child(i), transformTable);
	    }
    }

    /**
     * World transforms from interpolator values at time t: each segment's local T·R is
     * pre-multiplied by its parent's world transform. The depth-first order guarantees that parent
     * is already stored.
     */
    private void calcGlobalTransformRecursive
	(double t, BodySegment s, Hashtable transformTable){
	
	RotPosScaleLorvovikSplinePathInterpolator rpspi = (RotPosScaleLorvovikSplinePathInterpolator)(_motion._interpolators.get(s.name()));
	Quat4f quat = new Quat4f();
	Vector3f pos = new Vector3f();
	Point3f scale = new Point3f();
	Point3d vel = new Point3d();
	rpspi.calcValue((float)t, quat, pos, scale, _body.hasLimit);

	Transform3D transform = new Transform3D();
	transform.setTranslation(pos);
	    transform.setRotation(quat);
	Transform3D transformMV = new Transform3D();
		
	if(s._parent != null){
	    transformMV = new     Transform3D((Transform3D)transformTable.get(s._parent.name()));
	    // mul(a, b) stores a·b, so this yields parentWorld·local.
	    transform.mul(transformMV, transform);
	}

	transform.transform(vel);
	transformTable.put(s.name(), transform);
	for(int i=0; i<s.numofChildren(); i++)
	    calcGlobalTransformRecursive(t, s.child(i), transformTable);
    }

    /**
     * World transforms from an Euler-angle array. The root's translation is entries 0..2 and every
     * other segment uses its body offset, not scaled by 0.01. Each rotation is Rx·Rz·Ry with
     * angles at 3·id+3, 3·id+4 and 3·id+5.
     */
    private void calcGlobalTransformRecursive
	(BodySegment s, double[] euler_angles, Hashtable tt){
	Quat4d quat = new Quat4d();
	Vector3d pos= new Vector3d();
	Point3d scale= new Point3d();
	Transform3D t2_3dt = new Transform3D();
	
	BodySegment parent_s = s._parent;
	// Only the root takes its position from the array; other offsets are fixed by the skeleton.
	if(parent_s == null){	    
	    pos.set(euler_angles[0], euler_angles[1], euler_angles[2]);
	}else{
	    s.getRelPos(pos);	    
	}
		
	// The x, z, y order matches calcEulerAngles, which stores the x, z and y parts of calcXZY in
	// that order.
	Matrix3d rotX = new Matrix3d();
	Matrix3d rotY = new Matrix3d();
	Matrix3d rotZ = new Matrix3d();
	rotX.rotX(euler_angles[s._id*3+3+0]);
	rotZ.rotZ(euler_angles[s._id*3+3+1]);
	rotY.rotY(euler_angles[s._id*3+3+2]);
	// Rx·Rz·Ry applies Ry first to a vector, then Rz, then Rx.
	rotX.mul(rotZ);
	rotX.mul(rotY);
	quat.set(rotX);
	t2_3dt.setTranslation(pos);
	    t2_3dt.setRotation(quat);
	parent_s = s._parent;

	if(parent_s != null){	
	    Transform3D tmp = new     Transform3D((Transform3D)tt.get(s._parent.name()));
	    // Pre-multiplying by a copy of the parent transform gives parentWorld·local without
	    // changing the parent's entry.
	    t2_3dt.mul(tmp, t2_3dt);
	}

	t2_3dt.transform(scale);
	tt.put(s.name(), t2_3dt);

	for(int i=0; i<s.numofChildren(); i++)
	    calcGlobalTransformRecursive(s.child(i), euler_angles, tt);
    }

    /**
     * Layout: entries 0..2 hold the root position, and segment i's three angles follow at 3i+3.
     * For example segment 2 uses 9, 10 and 11. Segment i is written here while
     * calcGlobalTransformRecursive reads by s._id, so segment(i) must have _id equal to i.
     */
    private void calcEulerAngles(double t, double[] eulerAngles){
	for(int i = 0; i < _body.numofBodySegment(); i++){
	    BodySegment s = _body.segment(i);
	    RotPosScaleLorvovikSplinePathInterpolator rpspi = (RotPosScaleLorvovikSplinePathInterpolator)_motion._interpolators.get(s.name());

	    Quat4f quat_ = new Quat4f();
	    Vector3f pos_ = new Vector3f();
	    Point3f scale_ = new Point3f();

	    rpspi.calcValue((float)t, quat_, pos_, scale_, _body.hasLimit);

	    Quat4d quat2_ = new Quat4d((double)quat_.x, (double)quat_.y, (double)quat_.z, (double)quat_.w);

	    // calcXZY converts the quaternion into a tuple of angles that are stored in x, z, y order
	    // below.
	    Tuple3d tmp = Kinematics.calcXZY(quat2_);

	    if(s._parent == null){
		eulerAngles[0] = pos_.x;
		eulerAngles[1] = pos_.y;
		eulerAngles[2] = pos_.z;
	    }

	    // Swapping y and z here keeps the array aligned with the Rx·Rz·Ry reading order.
	    eulerAngles[i*3+0+3] = tmp.x;
	    eulerAngles[i*3+1+3] = tmp.z;
	    eulerAngles[i*3+2+3] = tmp.y;
	}
    }

    private void calcEulerVel(double t, double[] ev){
	double[] eulerL = new double[ev.length];
	double[] eulerR = new double[ev.length];
	double tL, tR;

	// Time is treated as lying on [0,1]. Inside, the window is t ± 0.005. Near 0 it is [0, 0.01]
	// and near 1 it is [0.99, 1.0], and every window is exactly h = 0.01 wide.
	double h = 0.01;

	// 境界值処理
	if( t < 0.01)         { tL = 0.0;        tR = 0.0 + h;              }
	else if( t > 0.99)    { tL = 0.99;       tR = 1.0;}
	else                  { tL = t-0.005;     tR = t+0.005; }

	// 求めたいのは[tL, tR]間の平均速度

	calcEulerAngles(tL, eulerL);
	calcEulerAngles(tR, eulerR);


	// Example at t = 0.5: (θ(0.505) − θ(0.495))/0.01 for each entry.
	for(int i = 0; i < ev.length; i++){
	    ev[i] = (eulerR[i]-eulerL[i])/h;
	}

    }

    /**
     * Copies the arrays into Vectors for the overload that does the work.
     */
    private GMatrix calcJacobian(double[] eulerAngles, BodySegment[] leafSegment, Point3d[] leafSegmentVector){
	// a_leafSegment(t), a_leafSegmentVec(t) からヤコビアンを計算
	Vector _leaf = new Vector(leafSegment.length);
	Vector _leafV= new Vector(leafSegmentVector.length);
	int i = 0;

	for(i = 0; i < leafSegment.length; i++) _leaf.add(leafSegment[i]);
	for(i = 0; i < leafSegmentVector.length; i++) _leafV.add(leafSegmentVector[i]);

	return calcJacobian(eulerAngles, _leaf, _leafV);
    }

    /**
     * t時刻におけるj番目のLeafSegmentV[j]のjacobianを与えます．
     */
    private GMatrix calcJacobian(double[] eulerAngles, Vector _leaf, Vector _leafV)
    {
	// Forward differences with δ = 0.003. Column i = (p(θ+δe_i) − p(θ))/δ for every leaf point,
	// filling rows 3j..3j+2 for leaf j. A coordinate that moves by 0.0003 gives an entry of 0.1.
	double delta = 0.003;

	Hashtable transformTable = new Hashtable();
	calcGlobalTransformRecursive(_body._root, eulerAngles, transformTable);
	Hashtable[] nTransform   = new Hashtable[eulerAngles.length];

	// Each entry is nudged, evaluated and restored, so one full set of world transforms is
	// computed per entry. The caller's array is changed only during the call.
	for(int i = 0; i < eulerAngles.length; i++){
	    nTransform[i] = new Hashtable();
	    eulerAngles[i] += delta;
	    calcGlobalTransformRecursive(_body._root, eulerAngles, nTransform[i]);
	    eulerAngles[i] -= delta;
	}

	Point3d basePoint = new Point3d();//org
	Point3d targetPoint = new Point3d();
	BodySegment targetSegment;

	// Three rows per leaf and one column per Euler-array entry.
	GMatrix rt = new GMatrix(3*_leaf.size(), eulerAngles.length);

	for(int j = 0; j < _leaf.size(); j++){ // カラムベクトルのため
	    targetSegment    = (BodySegment)_leaf.get(j);
	    Point3d leafSegVec = (Point3d)_leafV.get(j);	      
	    basePoint = new Point3d();//org
	    targetPoint = new Point3d();//org	      

	    ((Transform3D)transformTable.get(targetSegment.name())).transform(leafSegVec, basePoint);
	    for(int i = 0; i < eulerAngles.length; i++){
		((Transform3D)nTransform[i].get(targetSegment.name())).transform(leafSegVec, targetPoint);
	
		// The difference of two points is taken in place before scaling by 1/δ.
		targetPoint.sub(basePoint); // not a vector
		targetPoint.scale(1.0/delta);

		// setting result
		rt.setElement(j*3+0, i, targetPoint.x);
		rt.setElement(j*3+1, i, targetPoint.y);
		rt.setElement(j*3+2, i, targetPoint.z);
	    }
	}
	return rt;
    }


    /**
     * Must be set with setFrame3D before any scene rebuild or set3D, since those call into the
     * frame directly.
     */
    Frame3D frame3D;
    
    /**
     * Reads the live pose: world transforms come from the group transforms, each translation is
     * multiplied by 100 to return to body units, and each segment's origin and end sites are
     * mapped through it. A scene translation (0,0.9,0) becomes (0,90,0).
     */
    public Body3D get3D(){
	String name;
	Body3D ts = new Body3D();
	_trans3dtable.clear();
	// Uses the transforms currently held by the groups, not the motion interpolators.
	getGlobalTransformRecursive(_body._root, _trans3dtable);
	// listing up
	for(Enumeration n = _body._segmentTable.keys(); n.hasMoreElements();){
	    name         = (String)n.nextElement();
	    BodySegment s = (BodySegment)_body._segmentTable.get(name);
	    Transform3D t3d = new Transform3D((Transform3D)_trans3dtable.get(s.name()));
	    Vector3d vec = new Vector3d();

	    // Only the translation is rescaled; the rotation is kept, so end-site offsets in body
	    // units are rotated correctly.
	    t3d.get(vec);
	    vec.scale(100.0);
	    t3d.setTranslation(vec);

	    Point3d tmpPnt= new Point3d();
		  	
	    t3d.transform(tmpPnt);
	    ts._table.put(s.name(), new Vector3d(tmpPnt));

	    // End sites are stored under their own names, so the result holds both joint and end-site
	    // positions.
	    for(int i = 0; i < s._endsitev.size(); i++){
		Point3d ttt = new Point3d((Vector3d)s._endsitev.get(i));
		t3d.transform(ttt);
		String endName = s.endsite_name(i);
		Vector3d nv = new Vector3d(ttt.x, ttt.y, ttt.z);
		ts._table.put(endName, nv);
	    }
	}
	// When the 2D transfer is on, _droot is subtracted in place from every stored vector.
	if(_2d_transfer){
	    Enumeration enu = ts._table.keys();
	    while(enu.hasMoreElements()){
		String body3DName = (String)enu.nextElement();
		Vector3d oldV     = (Vector3d)ts._table.get(body3DName);
		oldV.sub(_droot);
	    }
	}
	return ts;
    }

    public Frame3D getFrame3D() {return frame3D;}
    public void setFrame3D(Frame3D f) {frame3D=f;}

    /**
     * Parses a BVH file named by the first argument and loads the polygon file named by the
     * second. No scene graph is built.
     */
    public static void main(String args[]){
      BVHParser parser = null;
      try{
	  parser = new BVHParser(new FileInputStream(args[0]));
      }catch(Exception exp){
	  // Exits with status 1 when the BVH file cannot be opened or parsed.
	  System.exit(1);
      } 
      Body body = new Body(parser);
      PolygonBody p = new PolygonBody(body, args[1]);
    }

    public void setBody(Body body) { _body = body; }

    /**
     * ポリゴン・データをセーブする．
     */
    public void savePolygonData(String polygonFileName){

	// Records are written only for segments in the joint table, which loadPolygonData fills only
	// for meshes that loaded. This mirrors the line format the loader reads.
	Enumeration nameEnum = _polyJointTable.get().keys();
	try{
	    BufferedWriter bWriter =  
		new BufferedWriter(new FileWriter(polygonFileName));
	    PrintWriter pWriter    = new PrintWriter(bWriter);
	    
	    // The header line is a fixed keyword followed by polygonSet, the form loadPolygonData
	    // recognises.
	    pWriter.println(zkmToString("") + polygonSet); 
	    while(nameEnum.hasMoreElements()){
		String segName = (String)nameEnum.nextElement();
		String polyName = (String)objfileTable.get(segName);
		Vector3d scaleVector 
		    = (Vector3d) _scaleTable.get(segName);
		boolean offset 
		    = ((Boolean)_offsetTable.get(segName)).booleanValue();

		// Offset is written with Boolean's text form, which the loader's Boolean(String) reads
		// back.
		pWriter.print(segName   
			      +"\t"+polyName
			      +"\t"+scaleVector.x
			      +" "+scaleVector.y
			      +" "+scaleVector.z   
			      +" "+offset    
			      +zkmToString(""));
		// ここでセグメントに関する情報をセーブする．
		Vector boumeVector = (Vector)_polyJointTable.get().get(segName);
		// Joint names are separated by single spaces, and nothing is written for them when the
		// entry is null.
		if(boumeVector != null)
		    for(int i = 0; i < boumeVector.size(); i++){
			String targetName = (String)boumeVector.elementAt(i);
			if(i != 0) pWriter.print(" ");
			pWriter.print(targetName);
		    }
		pWriter.print(zkmToString(""));

		// Colour is written as three integers 0..255.
		Color color = (Color) _polyColorTable.get().get(segName);
		pWriter.println
		    (color.getRed()
		     +" "+color.getGreen()
		     +" "+color.getBlue());
	    }
	    pWriter.close();
	} catch(IOException ioException){
	}
    }


    /**
     * These return the wrappers rather than the tables, so callers always reach the most recently
     * swapped-in table through get().
     */
    public HashtableWrapper getPolyJointTable(){return _polyJointTable;}
    public HashtableWrapper getGroupSegmentTable(){return _groupSegmentTable;}
    public HashtableWrapper getPolyColorTable(){return _polyColorTable;}

    /**
     * Builds the fallback joint table with fifteen put calls under embedded names: two vectors
     * with two and three entries, eight with one entry each, and five empty ones.
     */
    Hashtable defaultPolyJointTable(){
	Hashtable table = new Hashtable();
	Vector v00 = new Vector(0);
	v00.addElement(zkmToString(""));
	v00.addElement(zkmToString(""));
	table.put(zkmToString(""), v00);
	Vector v01 = new Vector(0);
	v01.addElement(zkmToString(""));
	v01.addElement(zkmToString(""));
	v01.addElement(zkmToString(""));
	table.put(zkmToString(""), v01);
	Vector v02 = new Vector(0);
	v02.addElement(zkmToString(""));
	table.put(zkmToString(""), v02);
	Vector v03 = new Vector(0);
	v03.addElement(zkmToString(""));
	table.put(zkmToString(""), v03);
	Vector v04 = new Vector(0);
	v04.addElement(zkmToString(""));
	table.put(zkmToString("")   , v04);
	Vector v05 = new Vector(0);
	v05.addElement(zkmToString(""));
	table.put(zkmToString(""), v05);
	Vector v06 = new Vector(0);
	v06.addElement(zkmToString(""));
	table.put(zkmToString(""), v06);
	Vector v07 = new Vector(0);
	v07.addElement(zkmToString(""));
	table.put(zkmToString(""), v07);
	Vector v08 = new Vector(0);
	v08.addElement(zkmToString(""));
	table.put(zkmToString(""), v08);
	Vector v09 = new Vector(0);
	v09.addElement(zkmToString(""));
	table.put(zkmToString(""), v09);
	Vector v10 = new Vector(0);
	table.put(zkmToString("")   , v10);
	Vector v11 = new Vector(0);
	table.put(zkmToString("")   , v11);
	Vector v12 = new Vector(0);
	table.put(zkmToString("")   , v12);
	Vector v13 = new Vector(0);
	table.put(zkmToString("")   , v13);
	Vector v14 = new Vector(0);
	table.put(zkmToString("")   , v14);
	
	return table;
    }
    /**
     * Builds the fallback colour table with fifteen put calls, each assigning either deep grey
     * (125,125,125) or Color.ORANGE.
     */
    Hashtable defaultPolyColorTable(){
	Hashtable table = new Hashtable();
	Color deepgray = new Color(125,125,125);
	Color orange = Color.ORANGE;
	table.put(zkmToString("")     ,
		  deepgray);
	table.put(zkmToString("")   ,
		  deepgray);
	table.put(zkmToString("")   ,
		  deepgray);
	table.put(zkmToString("")   ,
		  deepgray);
	table.put(zkmToString("")	 ,
		  orange);
	table.put(zkmToString("")	  ,
		  orange);
	table.put(zkmToString("")       ,
		  deepgray);
	table.put(zkmToString("")    ,
		  deepgray); 
	table.put(zkmToString("")  ,
		  orange); 
	table.put(zkmToString("")   ,
		  orange); 
	table.put(zkmToString("")   ,
		  orange); 
	table.put(zkmToString("")	 ,
		  deepgray);
	table.put(zkmToString("")	,
		  orange);
	table.put(zkmToString("")     ,
		  deepgray); 
	table.put(zkmToString("")    ,
		  deepgray); 
	return table;
    }

    /**
     * 埋め込み文字列を復号する．
     */
    private static String zkmToString(String s){
	// XORs each character with a key picked by its position modulo 5, cycling through five fixed
	// values. Position 7 uses the case-2 key, since 7 mod 5 = 2. Applying it twice returns the
	// input.
	char[] cs = s.toCharArray();
	int i = 0;
	while (i < cs.length) {
	    int key;
	    switch(i % 5){
	    case 0:  key = 122; break;
	    case 1:  key = 97;  break;
	    case 2:  key = 61;  break;
	    case 3:  key = 45;  break;
	    default: key = 115; break;
	    }
	    // The char cast keeps the result within 16 bits.
	    cs[i] = (char)(cs[i] ^ key);
	    i++;
	}
	return new String(cs);
    }

    /**
     * A holder whose table reference is replaced under the instance lock. get() hands out the live
     * table, so the lock covers only the swap and not later use of the returned table.
     */
    public class HashtableWrapper{
	private Hashtable inst = new Hashtable();
	synchronized public Hashtable get() {return inst;}
	
	/**
	 * The old table is cleared before the reference changes, so anyone who kept it sees it empty.
	 */
	synchronized public void set(Hashtable ht){
	    inst.clear();
	    inst = ht;
	}
    }
}
