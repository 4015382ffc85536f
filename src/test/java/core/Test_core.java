/*
 * JUnit 3 tests for the segment-point skeleton: building a three-point chain, turning 2D keyframes
 * into 3D positions and rotations, scale keys, centre of gravity and height, and loading or saving
 * through the generated readers and FileTrj. setUp rebuilds a single ball and a top→branch→end
 * chain before every test, so each test starts from the default layout. Most tests set 2D
 * keyframes, call calc3d and then calcRotation on the top point, and read cached results back. The
 * top-segment registry is static, and testNewBall clears it before finishing.
 */
package core;

import _generated.javacc_def.BvhReader;
import _generated.javacc_def.KvhReader;
import _generated.javacc_def.ParseException;
import _generated.javacc_def.TrjVer1Reader;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import junit.framework.Assert;
import junit.framework.TestCase;

import util.LorvovikPoint;

public class Test_core extends TestCase {

	/**
	 * Zero tolerance, so every assertEquals on a double below demands an exact match.
	 */
	final static double d = 0f;
	final String IkStringTailTop;
	final String IkStringTailMid;
	final String IkStringTailEnd;
	SegmentPointTop ball;
	SegmentPointTop tailTop;
	SegmentPointBranch tailMid;
	SegmentPointEnd tailEnd;
	
	public Test_core(final String name) {
		super(name);
		IkStringTailTop = zkmToString("");
		IkStringTailMid = zkmToString("");
		IkStringTailEnd = zkmToString("");
	}
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		// The chain is linked through its constructors: testNewTail expects tailMid as tailTop's
		// first child and tailEnd as tailMid's first child. Each lower point sits 100 units below
		// its parent, giving default 2D y values of 0, 100 and 200.
		super.setUp();
		ball = new SegmentPointTop(zkmToString(""), zkmToString(""),
				new Vector3d());
		tailTop = new SegmentPointTop(zkmToString(""), zkmToString(""),
				new Vector3d());
		tailMid = new SegmentPointBranch(zkmToString(""),
				new Vector3d(0, 100, 0), tailTop, tailTop);
		tailEnd = new SegmentPointEnd(zkmToString(""), new Vector3d(0, 100, 0),
				tailMid, tailTop);
		// createIk runs only after the whole chain exists; testNewBall then expects an IK object
		// on tailMid as well as on tailTop.
		tailTop.createIk(new StringBuffer(zkmToString("") + zkmToString("")));
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testNewBall() {
		Assert.assertNotNull(tailTop.getIk());
		Assert.assertNotNull(zkmToString(""), tailMid.getIk());
		Assert.assertEquals(ball.getName(), zkmToString(""));
		// The registry keeps insertion order, so segs[0] is the ball and segs[1] the tail top.
		SegmentPoint.addTopSegment(ball);
		SegmentPoint.addTopSegment(tailTop);
		SegmentPointTop[] segs = SegmentPoint.getTopSegments();
		Assert.assertEquals(2, segs.length);
		Assert.assertEquals(zkmToString(""), segs[0].getName());
		Assert.assertEquals(zkmToString(""), segs[1].getName());
		// Clearing is needed because the registry is static and would otherwise carry these
		// entries into later tests.
		SegmentPoint.clearTopSegments();
		segs = SegmentPoint.getTopSegments();
		Assert.assertEquals(0, segs.length);
	}

	public void testScale() {
		// Two scale keys, 0.5 at t=0.5 and 1 at t=0.5... rather, scale 1 at t=0.5 and scale 0.5 at
		// t=1; the test expects getScaleForCalc to return 1 at every sampled time, including times
		// before, between and after both keys.
		ball.putScale(0.5d, 1);
		ball.putScale(1d, 0.5d);
		Assert.assertEquals(1d, ball
				.getScaleForCalc(0.5d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(0.51d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(0.99d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(1d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(1.01d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(0d), d);
		Assert.assertEquals(1d,
				ball.getScaleForCalc(0.49d), d);
	}

	public void testBall2Dto3D() {
		double time = 0;
		ball.putScale(time, 1.0f);
		ball.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
		ball.calc3d(time);
		Tuple3d coord = ball.getTranslation(time);
		Assert.assertEquals(100f, coord.x, d);
		Assert.assertEquals(200f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
		// At t=1.5 the scale drops to 0.5, yet the expected translation stays (100, 200, 0), so
		// the 2D point is taken over unscaled.
		time = 1.5;
		ball.putScale(time, 0.5f);
		ball.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
		ball.calc3d(time);
		coord = ball.getTranslation(time);
		Assert.assertEquals(100f, coord.x, d);
		Assert.assertEquals(200f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
	}

	public void testNewTail() {
		Assert.assertEquals(tailMid, tailTop.getChildPoints()[0]);
		Assert.assertEquals(tailEnd, tailMid.getChildPoints()[0]);
	}

	public void testTail2Dto3DPosition() {
		double time = 0;
		tailTop.putScale(time, 1);
		tailTop.put2DKeyframePoint(time, new LorvovikPoint(100, 300, true));
		tailMid.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
		tailEnd.put2DKeyframePoint(time, new LorvovikPoint(200, 200, true));
		// A single calc3d on the top fills the cached 3D points of all three chain points, as the
		// assertions that follow on tailMid and tailEnd show.
		tailTop.calc3d(time);
		Tuple3d coord = tailTop.getTranslation(time);
		Assert.assertEquals(100f, coord.x, d);
		Assert.assertEquals(300f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
		coord = tailTop.getCached3DPoint(time);
		Assert.assertEquals(100f, coord.x, d);
		Assert.assertEquals(300f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
		coord = tailMid.getCached3DPoint(time);
		Assert.assertEquals(100f, coord.x, d);
		Assert.assertEquals(200f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
		coord = tailEnd.getCached3DPoint(time);
		Assert.assertEquals(200f, coord.x, d);
		Assert.assertEquals(200f, coord.y, d);
		Assert.assertEquals(0f, coord.z, d);
	}

	public void testTail2Dto3DRotation() {
		double time = 0;
		{
			tailTop.putScale(time, 1);
			tailTop.put2DKeyframePoint(time, new LorvovikPoint(100, 300, true));
			tailMid.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
			tailEnd.put2DKeyframePoint(time, new LorvovikPoint(200, 200, true));
			tailTop.calc3d(time);
			tailTop.calcRotation(time);
		}
		// Top→mid runs straight down (0, −100) and mid→end runs right (100, 0); the expected Euler
		// angles are (180, 90, 0) for the top and (90, 0, 0) for the mid.
		Tuple3d dir = tailTop.getEulerDeg(time);
		Assert.assertEquals(180f, dir.x, d);
		Assert.assertEquals(90f, dir.y, d);
		Assert.assertEquals(0f, dir.z, d);
		dir = tailMid.getEulerDeg(time);
		Assert.assertEquals(90f, dir.x, d);
		Assert.assertEquals(0f, dir.y, d);
		Assert.assertEquals(0f, dir.z, d);
	}

	/**
	 * With no keyframes and no calcRotation call, both rotations are expected to read as zero.
	 */
	public void testDefault3DRotation() {
		Tuple3d v = tailTop.getEulerDeg(0d);
		Assert.assertEquals(0d, v.x, d);
		Assert.assertEquals(0d, v.y, d);
		Assert.assertEquals(0d, v.z, d);
		v = tailMid.getEulerDeg(0d);
		Assert.assertEquals(0d, v.x, d);
		Assert.assertEquals(0d, v.y, d);
		Assert.assertEquals(0d, v.z, d);
	}

	public void testDefaultPosition() {
		double time = 0;
		Tuple3d v = tailTop.getTranslation(time);
		Assert.assertEquals(0d, v.x, d);
		Assert.assertEquals(0d, v.y, d);
		Assert.assertEquals(0d, v.z, d);
		LorvovikPoint p = tailTop.get2DPoint(time);
		Assert.assertEquals(0d, p.x, d);
		Assert.assertEquals(0d, p.y, d);
		p = tailMid.get2DPoint(time);
		Assert.assertEquals(0d, p.x, d);
		Assert.assertEquals(100d, p.y, d);
		p = tailEnd.get2DPoint(time);
		Assert.assertEquals(0d, p.x, d);
		Assert.assertEquals(200d, p.y, d);
	}

	/**
	 * The reader is given the directory that holds the file; the loaded top point is expected to
	 * carry an IK object and 23 2D keyframe times.
	 */
	public void testLoadTrj() throws ParseException, FileNotFoundException {
		File file = new File(zkmToString(""));
		FileInputStream input = new FileInputStream(file);
		TrjVer1Reader trjReader = new TrjVer1Reader(input);
		trjReader.setCurrentDir(file.getAbsoluteFile().getParentFile());
		SegmentPointTop ans = trjReader.read();
		Assert.assertEquals(zkmToString(""), ans.getName());
		Assert.assertNotNull(ans.getIk());
		Assert.assertEquals(23, ans.get2DKeyframeTimes().length);
	}

	public void testLoadKvh() throws ParseException, FileNotFoundException {
		File file = new File(zkmToString(""));
		FileInputStream input = new FileInputStream(file);
		KvhReader kvhReader = new KvhReader(input);
		SegmentPoint ans = kvhReader.read(zkmToString(""));
		Assert.assertEquals(zkmToString(""), ans.getName());
		Assert.assertEquals(3, ans.getChildPoints().length);
		Assert.assertEquals(zkmToString(""), ans.getChildPoints()[0].getName());
	}

	public void testFileWrite() {
		Assert.assertEquals(tailTop.getIk().getIkString(), zkmToString(""));
		Assert.assertEquals(tailMid.getIk().getIkString(), zkmToString(""));
		Assert.assertEquals(tailTop.getFileContentsIK(), zkmToString("") + zkmToString("")
				);
	}

	public void testReset() {
	}

	public void testSaveLoadKeys() {
		double time;
		{
			time = 0;
			tailTop.putScale(time, 1d);
			// The fixed-point key is placed 0.1 after the scale key and refers to tailMid, so
			// after the round trip its name must match tailMid's.
			tailTop.putFixedPoint(time + 0.1, tailMid);
			tailTop.put2DKeyframePoint(time, new LorvovikPoint(100, 300, true));
			tailMid.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
			tailEnd.put2DKeyframePoint(time, new LorvovikPoint(200, 200, true));
			tailTop.calc3d(time);
			tailTop.calcRotation(time);
		}
		String path = zkmToString("");
		FileTrj filetraj = new FileTrj();
		filetraj.saveKey(path, tailTop);
		// Loading goes back into the same tailTop that was saved, so the asserts check that values
		// survive a save followed by a load.
		filetraj.loadKey(path, tailTop);
		Assert.assertEquals(1d, tailTop.getScaleForCalc(time), d);
		Assert.assertEquals(zkmToString(""), tailTop.getFixedPoint(time + 0.1)
				.getName());
	}

	public void testSaveLoadPoly() {
		{
			tailTop.setPolySet(zkmToString(""));
			tailTop.polyName = zkmToString("");
			tailMid.polyName = zkmToString("");
			tailTop.scale3d = new Vector3d(0.5, 0.5, 0.7);
			tailMid.scale3d = new Vector3d(1, 1, 1);
			tailTop.polyColor = Color.BLUE;
			tailMid.polyColor = Color.RED;
			tailEnd.polyColor = Color.GREEN;
		}
		String path = zkmToString("");
		FileTrj filetraj = new FileTrj();
		filetraj.savePoly(path, tailTop);
		{
			// Every poly field is nulled between save and load, so the asserted values can only
			// have come back from the file.
			tailTop.setPolySet(null);
			tailTop.polyName = null;
			tailMid.polyName = null;
			tailTop.scale3d = null;
			tailMid.scale3d = null;
			tailTop.polyColor = null;
			tailMid.polyColor = null;
			tailEnd.polyColor = null;
		}
		filetraj.loadPoly(path, tailTop.getGroupName(), tailTop);
		Assert.assertEquals(zkmToString(""), tailTop.getPolySet());
		Assert.assertEquals(tailTop.polyName, zkmToString(""));
	}

	public void testCoG() {
		double time;
		{
			time = 0;
			tailTop.putScale(time, 1d);
			tailTop.put2DKeyframePoint(time, new LorvovikPoint(100, 300, true));
			tailMid.put2DKeyframePoint(time, new LorvovikPoint(100, 200, true));
			// All three points lie on x=100 at y 300, 200 and 100; with every weight and length
			// ratio set to 0.5, the centre of gravity is expected at (100, 200, 0).
			tailEnd.put2DKeyframePoint(time, new LorvovikPoint(100, 100, true));
			tailTop.calc3d(time);
			tailTop.calcRotation(time);
			tailTop.weightRatio = 0.5;
			tailMid.weightRatio = 0.5;
			tailMid.lengthRatio = 0.5;
			tailEnd.lengthRatio = 0.5;
		}
		Tuple3d v = tailTop.calcCoG(time);
		Assert.assertEquals(v.x, 100d, d);
		Assert.assertEquals(v.y, 200d, d);
		Assert.assertEquals(v.z, 0d, d);
	}

	public void testHeight() {
		// The expected 200 equals the two 100-unit offsets given in setUp added together.
		Assert.assertEquals(200.0d, tailTop.getHeight(), d);
	}

	public void testRelPosOver() {
		final double time = 0;
		// The mid lies 50 units from the top (its offset is 100), while the end lies 250 units
		// from the mid (its offset is 100); only the end is expected to have its over flag set.
		tailTop.put2DKeyframePoint(time, new LorvovikPoint(0, 0, true));
		tailMid.put2DKeyframePoint(time, new LorvovikPoint(0, 50, true));
		tailEnd.put2DKeyframePoint(time, new LorvovikPoint(0, 300, true));
		tailTop.calc3d(time);
		tailTop.calcRotation(time);
		Assert.assertEquals(true, tailEnd.get2DKeyframePoint(time)
				.over);
		Assert.assertEquals(false, tailMid.get2DKeyframePoint(time)
				.over);
	}

	public void testLoadBvh() throws ParseException, FileNotFoundException {
		File file = new File(zkmToString(""));
		FileInputStream input = new FileInputStream(file);
		BvhReader bvhReader = new BvhReader(input);
		SegmentPoint ans = bvhReader.read(zkmToString(""));
		Assert.assertEquals(zkmToString(""), ans.getName());
		Assert.assertEquals(3, ans.getChildPoints().length);
	}

	public void testsetHeight() {
		tailTop.setHeight(180f);
		Assert.assertEquals(180.0d, tailTop.getHeight(), d);
	}

	/**
	 * Copies the input into a char array, XORs every character with the key picked for its
	 * position, and returns a new string. Because XOR is its own inverse, calling the method on
	 * its own output gives back the original input.
	 */
	private static String zkmToString(final String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		// each char is xored with a key that repeats every five positions
		while (i < chars.length) {
			int key;
			// The key depends only on i % 5, so for example index 7 uses the same key as index 2
			// (case 2).
			switch (i % 5) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 29;
				break;
			}
			// All five keys are below 128, so only the low seven bits of each char can change. The
			// cast back to char keeps the result within 16 bits.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}
