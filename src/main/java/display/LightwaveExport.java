/*
 * Writes body trajectories out as animation scene text: three methods produce LightWave data and
 * one fills a Maya template. saveLWS and saveLWS2 evaluate the trajectory at evenly spaced
 * parameters from 0 up to just under 0.9999 through BodyTraj.calc and IK.set3D. They then read a
 * position vector and per-joint quaternions from the Body3D joint-angle map, turn each quaternion
 * into three angles with Kinematics.calcYXZ, zero magnitudes below 1e-05 and shorten the numbers
 * with chop. saveLWS writes its channel blocks straight into the target file before appending a
 * template, while saveLWS2 stages three channel files and interleaves them into one output;
 * saveLWS3 and saveMAYA instead stream a template line by line, replacing marked lines with values
 * from a side file, fixed tables or text printed by the root joint. Fixed text comes from
 * zkmToString, and caught failures are printed and turned into a false result.
 */
package display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Has no fields, so calls share no state through the object; saveLWS is the only instance method,
 * chop shortens numbers for the LightWave writers and zkmToString supplies the fixed text used by
 * all four exporters.
 */
public class LightwaveExport {

/**
 * Returns true once the scene text and the copied template have been written to name, and false if
 * any exception is caught. The output holds fifteen objects in order, the root first and then the
 * joints of name_string, each made of nine per-frame channels, with a closing after each channel
 * when importLWOs is zero, and the template's lines follow the last object.
 */
public boolean saveLWS(String name, BodyTraj traj, int FPS) {
	// Only whether this copy of BodyTrajManipulatePanel.a is zero matters below: zero caps the
	// frame count at 60, while nonzero makes the sampling loop, every channel loop and the
	// template copy stop after their first pass and, whenever there is at least one frame, skips
	// every closing block.
	int importLWOs = BodyTrajManipulatePanel.a;
	Body body = traj.getBody();
	// One Body3D is reused for every frame; each traj.calc overwrites it, so anything kept per
	// frame is copied out or formatted into strings before the next call.
	Body3D body3D = new Body3D(body);
	// Index 0 is the root and indices 1 to 14 map to name_string[k - 1], so nelements must stay
	// one more than the length of name_string.
	int nelements = 15;
	// For FPS 30 and traj.tf() - traj.t0() equal to 2.5 this gives 75 frames; the rounded product
	// sizes the arrays below, so it must not be negative, or the allocations throw before the try
	// block is reached.
	int noFrames = Math.round(FPS * (traj.tf() - traj.t0()));
	// The uncapped count is kept because the sampling parameter divides by it, so capping trims
	// the end of the motion instead of spreading 60 frames over the whole of it.
	int noFrames0 = noFrames;
	if (importLWOs == 0) {
		// With importLWOs at zero at most 60 frames are written; in the 75-frame example only
		// frames 0 to 59 are sampled and written.
		if (noFrames > 60) noFrames = 60;
	};

	// prevRotS is reset to identity on every frame and passed as the first matrix to the
	// three-argument calcYXZ for the root; rotS is shared by the root and joint conversions and
	// overwritten before each use.
	Matrix3d prevRotS = new Matrix3d();
	Matrix3d rotS = new Matrix3d();       // rotation
	// Receives each conversion result; for a missing joint it is replaced by a fresh zero vector,
	// which later conversions then fill in its place.
	Vector3d angle = new Vector3d();

	// Holds one copied position per sampled frame, so element j belongs to frame j; the raw Vector
	// is cast back to Vector3d whenever it is read.
	Vector pos_d = new Vector();

	// angle_d[element][frame][axis] holds chopped strings: axis 0 is the negated x angle, axis 1
	// the negated y angle and axis 2 the z angle. The writing loops read axis 1 first, then 0,
	// then 2.
	String[][][] angle_d = new String[nelements][noFrames][3];
	// time_d[frame] is the frame's time in seconds, frame / FPS, as chopped text; every channel
	// line of every element reuses it.
	String[]     time_d  = new String[noFrames];

	// Entry k - 1 is the joint-angle key of element k; the order here fixes the order of the joint
	// objects in the output.
	String[] name_string = {
			// 14 elements
			zkmToString(""), zkmToString(""), zkmToString(""),
			zkmToString(""), zkmToString(""),
			zkmToString(""), zkmToString(""),
			zkmToString(""), zkmToString(""),
			zkmToString(""), zkmToString(""),
			zkmToString(""), zkmToString(""),
			zkmToString("")
	};

	try {
		// Built from LORVOVIK_HOME, Environment.LORVOVIK_CHAR and a fixed folder name; it locates
		// the template and, after the slash conversion, is written into the scene.
		String lorvovikDirectory = new StringBuffer().append(Environment.LORVOVIK_HOME).append(Environment.LORVOVIK_CHAR).append(zkmToString("")).toString();
		// Opening the writer creates or truncates name before the template is opened, so a missing
		// template still leaves an empty output file and the method returns false.
		BufferedWriter outFile      = new BufferedWriter(new FileWriter(name));
		// The template stays open through the whole method and is only read after the last object,
		// where its lines are copied unchanged.
		BufferedReader initFileLWS  = new BufferedReader(new FileReader(lorvovikDirectory.concat(zkmToString(""))));
		// The conversion runs after the template path has been used, so only the copies of the
		// directory written into the scene use forward slashes.
		lorvovikDirectory = lorvovikDirectory.replace('\\','/');

		// Scene header: the frame count appears on two of its lines and FPS on a third, each taken
		// from the values computed above rather than from the template.
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(new StringBuffer(zkmToString("")).append(FPS).append(zkmToString("")).toString());
		// The directory line sits between the header and the first object, and the same line is
		// repeated near the end of every object block except the last.
		outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));

		// sample the trajectory frame by frame: root position and the angles of every element
		int firstRow;
		// frame counts up from 0; the loop exits only through the branch below once all frames are
		// sampled, or through the early break when importLWOs is nonzero.
		int frame = 0;
		while (true) {
			if (frame >= noFrames) {
				// Reached only after every frame has been sampled: it writes the first channel's
				// count line and sets firstRow to 0, so the x channel starts at frame 0 regardless
				// of the root angle seen last.
				outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
				firstRow = 0;
				break;
			}
			// Evenly spaced parameter from 0 to just below 0.9999: with noFrames0 at 75, frame 10
			// gives 10 / 75 * 0.9999, about 0.1333. The float cast keeps the fraction instead of
			// integer division.
			float tcurr = (float) frame / noFrames0 * 0.9999F;
			// With FPS 4, frame 2 gives 2 * 0.25 = 0.5 and the string 0.5, which chop leaves whole
			// because it is short.
			time_d[frame] = chop(frame * (1.0 / FPS));
			// Reset on every frame so the root conversion always starts from the identity
			// reference, whatever the previous frame left in it.
			prevRotS.setIdentity();
			// calc fills body3D for this parameter and IK.set3D then runs on the filled object;
			// the position and quaternions are read only after both calls.
			traj.calc(tcurr, body3D);
			IK.set3D(body3D);
			// The position is copied because body3D is overwritten on the next frame; a missing
			// key or a value of another type throws, which ends the export with false.
			pos_d.addElement(new Vector3d((Vector3d) body3D.getJointAngle().get(zkmToString(""))));
			// The root quaternion is looked up under the root's own name rather than one of the
			// fixed names in name_string.
			Quat4d rootQuat = (Quat4d) body3D.getJointAngle().get(body._root.name());
			rotS.set(rootQuat);
			// The three-argument form receives the identity reference as well as the rotation; the
			// joints below use the two-argument form.
			Kinematics.calcYXZ(prevRotS, rotS, angle);
			double absX = Math.abs(angle.x);
			// firstRow becomes -1, 0 or 1 by comparing |angle.x| with 1e-05, so 0.5 gives 1; the
			// value is only kept when the loop breaks early, because normal completion sets it to
			// 0.
			firstRow = absX < 1e-05 ? -1 : absX == 1e-05 ? 0 : 1;
			// Leaves after the first frame when importLWOs is nonzero, before any angle is stored,
			// so angle_d stays unfilled in that mode.
			if (importLWOs != 0) break;
			// angles below the threshold are written as zero
			if (absX < 1e-05) angle.x = 0.0;
			if (Math.abs(angle.y) < 1e-05) angle.y = 0.0;
			if (Math.abs(angle.z) < 1e-05) angle.z = 0.0;
			// The root keeps the joints' sign convention: x and y are negated and z is kept, so an
			// angle of 0.25 about x is stored as -0.25.
			angle_d[0][frame][0] = chop(-angle.x);
			angle_d[0][frame][1] = chop(-angle.y);
			angle_d[0][frame][2] = chop(angle.z);
			// Each joint quaternion is read from the same posed body3D, so all fifteen elements of
			// a frame describe one pose.
			for (int k = 1; k < nelements; k++) {
				Quat4d quat = (Quat4d) body3D.getJointAngle().get(name_string[k - 1]);
				// A name absent from the joint-angle map does not fail the export; the element is
				// written with zero angles for that frame.
				if (quat == null) {
					// a missing joint gets zero angles
					angle = new Vector3d(0.0, 0.0, 0.0);
				} else {
					rotS.set(quat);
					// The two-argument form converts the quaternion's rotation alone, without the
					// identity reference used for the root.
					Kinematics.calcYXZ(rotS, angle);
					if (Math.abs(angle.x) < 1e-05) angle.x = 0.0;
					if (Math.abs(angle.y) < 1e-05) angle.y = 0.0;
					if (Math.abs(angle.z) < 1e-05) angle.z = 0.0;
				}
				angle_d[k][frame][0] = chop(-angle.x);
				angle_d[k][frame][1] = chop(-angle.y);
				angle_d[k][frame][2] = chop(angle.z);
			}
			frame++;
		}

		// each channel's closing lines are only written when the loop ran through all frames
		int j;
		// Root x position channel, one line per frame pairing the chopped coordinate with its
		// time; it starts at firstRow, which is 0 after a full sampling pass.
		for (j = firstRow; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).x)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			// With importLWOs nonzero only frame firstRow is written and j stays below noFrames,
			// so the closing below is skipped.
			if (importLWOs != 0) break;
		}
		// j reaches noFrames only when the loop ran to the end, and also at once when noFrames is
		// 0; the closing then ends this channel and writes the next channel's count line.
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// Root y position, read from the same copied vectors as the x channel.
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).y)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// Root z position; after this channel no later channel reads the positions.
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).z)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// First root rotation channel takes axis 1, the negated y angle, matching saveLWS2,
			// which writes the negated y angle to its first channel file.
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// Second rotation channel takes axis 0, the negated x angle.
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// Third rotation channel takes axis 2, the z angle with its sign kept.
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// The last three root channels carry no sampled value: each line holds only the frame
			// time between two fixed strings, so every frame repeats the same surrounding text.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			// The pause and the console message only run after a complete object; Thread.sleep can
			// throw InterruptedException, which the catch below turns into a false result.
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			// Positions are cleared once the root is written; the joint objects below read only
			// time_d and angle_d.
			pos_d.clear();
			// The directory line and the lines after it close the root object, ending with the
			// count line that opens element 1's first channel.
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 1
		for (j = 0; j < noFrames; j++) {
			// Element 1's first three channels write only times, like the root's last three, so
			// joint objects carry no per-frame coordinate of their own.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// Rotation of element 1 comes from angle_d[1], filled from name_string[0], in the same
			// axis order as the root: 1, then 0, then 2.
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[1][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[1][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[1][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// The last three channels of a joint object again hold only times.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			// Each joint object's closing writes three fixed lines before the pause; the root's
			// closing wrote two before pausing and also cleared pos_d.
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 2
		for (j = 0; j < noFrames; j++) {
			// Element 2 repeats element 1's nine-channel layout; only the angle_d index changes,
			// so another joint needs both a name_string entry and one more such block.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[2] belongs to name_string[1].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[2][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[2][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[2][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 3
		for (j = 0; j < noFrames; j++) {
			// The index used in an object's three rotation loops must match its block, or one
			// joint's rotation is written under another object.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[3] belongs to name_string[2].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[3][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[3][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[3][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 4
		for (j = 0; j < noFrames; j++) {
			// With importLWOs nonzero each of these loops still writes its single first line, so
			// every object contributes nine lines and no closings.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[4] belongs to name_string[3].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[4][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[4][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[4][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 5
		for (j = 0; j < noFrames; j++) {
			// With noFrames at 60, this object adds 540 channel lines plus its closings, the same
			// as every other object.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[5] belongs to name_string[4].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[5][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[5][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[5][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 6
		for (j = 0; j < noFrames; j++) {
			// A joint missing from the map in every frame still gets this full block, with all its
			// rotation lines written as zeros.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[6] belongs to name_string[5].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[6][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[6][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[6][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 7
		for (j = 0; j < noFrames; j++) {
			// time_d is shared by all channels, so every object keys the same frame times.
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[7] belongs to name_string[6].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[7][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[7][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[7][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 8
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[8] belongs to name_string[7].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[8][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[8][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[8][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 9
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[9] belongs to name_string[8].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[9][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[9][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[9][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 10
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[10] belongs to name_string[9].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[10][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[10][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[10][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 11
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[11] belongs to name_string[10].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[11][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[11][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[11][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 12
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[12] belongs to name_string[11].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[12][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[12][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[12][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 13
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[13] belongs to name_string[12].
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[13][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[13][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[13][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 14
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			// angle_d[14] belongs to name_string[13], the last name, so this is the final joint
			// object.
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[14][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[14][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[14][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			// The final closing pauses without writing the directory or another count line, so the
			// template text follows directly.
			Thread.sleep(200);
		}

		// The message prints whether or not the last object closed.
		System.out.println(zkmToString(""));
		// copy the rest of the template file
		String lineDirectory;
		// Template lines are copied unchanged, each given a newline because readLine strips line
		// terminators.
		while ((lineDirectory = initFileLWS.readLine()) != null) {
			outFile.write(lineDirectory.concat("\n"));
			// With importLWOs nonzero only the first template line is written before returning
			// true, ahead of the closes below.
			if (importLWOs != 0) return true;
		}
		initFileLWS.close();

		// flush the output buffer and close the file, just to be neat :-)
		Thread.sleep(1000);
		// Closing flushes the BufferedWriter; text still held in its buffer reaches name only
		// here.
		outFile.close();
		return true;
	}
	catch (Exception e) {
		// Any exception, such as a missing template, a failed cast or an interrupted sleep, ends
		// the export with false; the output may then hold a partial scene.
		e.printStackTrace();
		return false;
	}
}

	/*
	 * Writes a trajectory out as LightWave scene data: samples the body's joint angles,
	 * converts them to rotation angles, writes the x, y and z channels to temporary files
	 * and merges those into the final output file.
	 */
	public static boolean saveLWS2 (String name, BodyTraj traj, int fps) {
		
		Body body = traj.getBody();
		new Body3D(body);
		// The root plus 14 names; the merge loop reads jointLimit + 1 blocks because the positions
		// form one extra block before the root angles.
		int jointLimit = 15;
		
		// No 60-frame cap applies here; for fps 24 and traj.tf() - traj.t0() equal to 2 this gives
		// 48 frames.
		int frameCount = Math.round(fps * (traj.tf() - traj.t0()));
		// Unlike saveLWS, every frame is kept in its own Body3D, so memory grows with frameCount
		// but the channel passes below can read any frame in any order.
		Body3D[] frames = new Body3D[frameCount];
		Matrix3d rotation = new Matrix3d();
		Matrix3d reference = new Matrix3d();
		Vector3d angles = new Vector3d();
		// names[j - 1] is the key for joint j; the order here fixes the order of the joint blocks
		// in the merged file.
		String[] names = {zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),
				zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),
				zkmToString(""),zkmToString(""),zkmToString(""),zkmToString("")};
		
		int i, j;
		double x, y, z;
		float time;
		
		for (i = 0; i < frameCount; i++) {
			// Both operands are floats, so frame 12 of 48 gives 12 / 48 * 0.9999, about 0.25.
			time = (float)i/(float)frameCount * 0.9999f;
			frames[i] = new Body3D (body);
			// Each frame is filled by calc and then passed through IK.set3D before any channel
			// pass reads it.
			traj.calc(time, frames[i]);
			IK.set3D(frames[i]);
		}
		
		try {
			// The three staging files are named by appending fixed text directly to LORVOVIK_HOME,
			// with no Environment.LORVOVIK_CHAR between them.
			File fileX = new File (Environment.LORVOVIK_HOME + zkmToString("")); 
			File fileY = new File (Environment.LORVOVIK_HOME + zkmToString(""));
			File fileZ = new File (Environment.LORVOVIK_HOME + zkmToString(""));
			// Each writer receives the same number of lines in the same order, which the merge
			// below relies on to keep the three files aligned.
			PrintWriter writerX = new PrintWriter(new BufferedWriter(new FileWriter(fileX)));
			PrintWriter writerY = new PrintWriter(new BufferedWriter(new FileWriter(fileY)));
			PrintWriter writerZ = new PrintWriter(new BufferedWriter(new FileWriter(fileZ)));
			
			for (i = 0; i < frameCount; i++) {
				// First block: one position coordinate per frame into each file, x, y and z, read
				// under a fixed key and copied out of the map.
				Vector3d h = new Vector3d((Vector3d)frames[i].getJointAngle().get(zkmToString("")));
				writerX.println(chop(h.x));
				writerY.println(chop(h.y));
				writerZ.println(chop(h.z));
			}

			// Second block: the root rotation per frame, converted against an identity reference
			// that is reset each frame.
			for (i = 0; i < frameCount; i++) {
				reference.setIdentity();
				rotation.set((Quat4d)frames[i].getJointAngle().get(body._root.name()));
				Kinematics.calcYXZ(reference, rotation, angles);
				if (Math.abs(angles.x)<1.0e-5) {angles.x=0;}
				if (Math.abs(angles.y)<1.0e-5) {angles.y=0;}
				if (Math.abs(angles.z)<1.0e-5) {angles.z=0;}

				// The x file receives the negated y angle and the y file the negated x angle, so
				// file names do not match angle axes; an angle of 0.3 about y goes to the x file
				// as -0.3.
				y = angles.y;
				z = angles.z;
				x = angles.x;
				writerX.println(chop((-y)));
				writerY.println(chop((-x)));
				writerZ.println(chop(z));
			}
			
			// Blocks three onward: joint j for all frames before the next joint, so each file
			// holds frameCount lines per joint.
			for (j = 1; j < jointLimit; j++) {
				for (i = 0; i < frameCount; i++) {
					Quat4d quat = (Quat4d)frames[i].getJointAngle().get(names[j-1]);
					if (quat == null){
						// joints missing from the frame are written as zero rotation
						angles = new Vector3d(0,0,0);
					}
					else {
						rotation.set(quat);
						// A found quaternion is converted with the two-argument form, as for the
						// joints in saveLWS.
						Kinematics.calcYXZ(rotation, angles);
					}
					
					// Thresholding after both branches also covers the zero vector, where it
					// changes nothing.
					if (Math.abs(angles.x)<1.0e-5) {angles.x=0;}
					if (Math.abs(angles.y)<1.0e-5) {angles.y=0;}
					if (Math.abs(angles.z)<1.0e-5) {angles.z=0;}
					
					y = angles.y;
					z = angles.z;
					x = angles.x;
					writerX.println(chop((-y)));
					writerY.println(chop(-(x)));
					writerZ.println(chop(z));
				}
			}
			
			// Closing flushes each file before it is read back; reading earlier could miss lines
			// still held in the buffers.
			writerX.close();
			writerY.close();
			writerZ.close();
			// Each staging file now holds (jointLimit + 1) * frameCount lines, 16 * 48 = 768 in
			// the 48-frame example.
			BufferedReader bx = new BufferedReader(new FileReader(fileX));
			BufferedReader by = new BufferedReader(new FileReader(fileY));
			BufferedReader bz = new BufferedReader(new FileReader(fileZ));
			
			// The merged output goes to a fixed file under LORVOVIK_HOME.
			File outFile = new File (Environment.LORVOVIK_HOME + zkmToString("")); 
			PrintWriter pw0 = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
			
			// interleave the channels: per block, the x lines, then y, then z
			for (j = 0; j < jointLimit+1; j++){
				// Per block, frameCount x lines, then the same frames' y lines, then z; with 48
				// frames the output holds 16 * 3 * 48 = 2304 lines. Block 0 is the position, block
				// 1 the root rotation and blocks 2 to 15 the joints in names order.
				for (i = 0; i < frameCount; i++) {
					pw0.println(bx.readLine());
				}
				for (i = 0; i < frameCount; i++) {
					pw0.println(by.readLine());
				}
				for (i = 0; i < frameCount; i++) {
					pw0.println(bz.readLine());
				}
			}
			
			bx.close();
			by.close();
			bz.close();
			pw0.close();
			
			// The staging files are removed only after a successful merge; an exception skips
			// these deletes and leaves them in LORVOVIK_HOME.
			fileX.delete();
			fileY.delete();
			fileZ.delete();
			
			return true;
		} catch (Exception e1) {
			// Any exception, such as a missing position key or an unwritable staging file, yields
			// false.
			e1.printStackTrace();
			return false;
		}
	}
	
	//############## メソッド ###############
	
	/**
	 * LightWave用データ書き出し
	 * @param filePath 出力先ファイル
	 * @param traj
	 * @param sampleRate サンプリングレート
	 * @return 書き出せた場合true
	 */
	public static boolean saveLWS3(String filePath, BodyTraj traj, int sampleRate){
		//書き込み用ファイルのフレーム数
		int TOTAL_FRAME = Math.round((traj.tf() - traj.t0())*sampleRate);
		int l = 15;
		//celのBuffer
		String swp = zkmToString("");
		// swp prefixes each value line and strEnd follows each time; strBuffer replaces both
		// prefix and value in the last three channels of every object.
		String strBuffer = zkmToString("");
		String strEnd = zkmToString("");
		//平行移動回転のx,y,z
		String[][] tblXYZ = {
				{ "", "", "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" }
		};
		//平行移動, 回転の値
		String[] cel = new String[TOTAL_FRAME];
		
		//顔が設定されているかどうかのチェック用にファイル 
		File faceCheck = new File(Environment.LORVOVIK_HOME + zkmToString(""));
		// Nothing is written and false is returned unless the side file exists; its existence is
		// the only check made before writing.
		boolean b_face = faceCheck.exists();
		
		if(b_face){
			try{
				// Template folder built like saveLWS's directory; it is also prefixed to each
				// object name written into the scene.
				String fileDir = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + zkmToString("");
				fileDir.replace('\\', '/');
				
				//読み込み用ファイル
				BufferedReader fileIn = new BufferedReader(new FileReader(faceCheck));
				
				//出力ファイル
				PrintWriter fileOut = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
				
				//LWSテンプレートファイル読み込み
				BufferedReader fileLWS3 = new BufferedReader(new FileReader(fileDir + zkmToString("")));
				
				String faceLine;
				String[] faceStr;
				
				//lwsファイルのprint
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + TOTAL_FRAME);
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + TOTAL_FRAME);
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + sampleRate + "\n");
				
				int j, k;
				//サンプリング分の配列を作成
				for(j=0; j<TOTAL_FRAME; j++){
					// cel[j] is a space and the chopped time j / sampleRate, so sampleRate 2 and j
					// 3 give a space followed by 1.5; every value line of every channel reuses
					// these.
					cel[j] = " " + chop(j*(1.0/sampleRate));
				}
				
				//tblXYZの行番号(オブジェクトごとに進める)
				int obj = -1;
				
				// Each template line is either copied or, when it starts with the object marker,
				// replaced by a full object block assembled below.
				l1:
				while((faceLine=fileLWS3.readLine()) != null){
					//対象外の行はそのまま書き込む
					if(!faceLine.startsWith(zkmToString(""))){
						fileOut.println(faceLine);
						continue l1;
					}
					
					//オブジェクト名を取り出してパスと連結
					faceStr = faceLine.split(" ");
					// The third space-separated token is the object name; a marker line with fewer
					// tokens throws ArrayIndexOutOfBoundsException, which the IOException handler
					// does not catch, so it reaches the caller and the side file is kept.
					String objName = faceStr[2];
					// The object line is written with fileDir in front of the name instead of
					// copying the template line.
					fileOut.println(zkmToString("") + fileDir + objName);
					
					//チャンネルの開始行まで書き写す
					l2:
					while(true){
						// Lines up to the channel-start marker are copied; reaching the end of the
						// template here makes startsWith throw on null.
						faceLine = fileLWS3.readLine();
						if(faceLine.startsWith(zkmToString("")))
							break l2; 
						fileOut.println(faceLine);
					}
					// The marker line itself is written here, since the break skips the copy
					// inside the loop.
					fileOut.println(faceLine);
					
					// Nine channels per object: each copies two template lines, writes
					// TOTAL_FRAME, writes one line per frame and copies two more, so the template
					// is read as four lines around each channel's data.
					for(j=0; j<9; j++){
						fileOut.println(fileLWS3.readLine());
						fileOut.println(fileLWS3.readLine());
						fileOut.println(zkmToString("") + TOTAL_FRAME);
						
						switch(j){
						case 0:
							// Objects whose name has the prefix take translation values from the
							// side file, TOTAL_FRAME lines per axis; other objects repeat one
							// fixed table entry in every frame.
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									// obj starts at -1 and grows after each object, so the second
									// object reads row 0 and the first object must take the
									// side-file branch; the 14 rows cover objects two to fifteen.
									fileOut.println(swp + tblXYZ[obj][0] + cel[k] + strEnd);
								}
							}
							break;
						case 1:
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + tblXYZ[obj][1] + cel[k] + strEnd);
								}
							}
							break;
						case 2:
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + tblXYZ[obj][2] + cel[k] + strEnd);
								}
							}
							break;
						case 3:
						case 4:
						case 5:
							//回転は顔ファイルの値を書き込む
							for(k=0; k<TOTAL_FRAME; k++){
								fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
							}
							break;
						default:
							for(k=0; k<TOTAL_FRAME; k++){
								// Channels 6 to 8 write the same fixed text in every frame,
								// followed only by the time.
								fileOut.println(strBuffer + cel[k] + strEnd);
							}
							break;
						}
						
						// Two template lines after each channel's data close it before the next
						// channel's two leading lines.
						fileOut.println(fileLWS3.readLine());
						fileOut.println(fileLWS3.readLine());
					}
					obj++;
				}
				
				// The scene reaches filePath in full when fileOut is closed, which flushes its
				// buffer.
				fileLWS3.close();
				fileOut.close();
				fileIn.close();
			}
			catch(IOException e){
				e.printStackTrace();
				// On an IOException the side file is still deleted, so a failed export cannot be
				// repeated from the same values.
				faceCheck.delete();
				return false;
			}
			// After success the side file is consumed and deleted, so a second call returns false
			// until it is produced again.
			faceCheck.delete();
			return true;
		}
		// Reached only when the side file is missing, so this returns false.
		return b_face;
	}
	
	/**
	 * Maya用ファイル書き出し
	 * @param filePath 出力先ファイル
	 * @param traj
	 */
	public static boolean saveMAYA(String filePath, BodyTraj traj) {

		// Collects PrintWriter error flags across every line, since PrintWriter records write
		// failures instead of throwing them.
		boolean err = false;
		PrintWriter fileOut = null;
		
		try {
			// Creating the writer truncates filePath before the template is opened, so a missing
			// template leaves an empty output and returns false.
			fileOut = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
				
		// 読み込み元ファイルを作成
		String swp = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + zkmToString("");
		swp.replace('\\', '/');
		BufferedReader fileIn = null;
		
		try {
			fileIn = new BufferedReader(new FileReader(swp + zkmToString("")));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		String fileLine = new String();
		String result;
		
		try {
			// Template lines are copied until the end; lines starting with the marker carry a
			// keyword in their second token that selects generated text.
			while((fileLine = fileIn.readLine()) != null){
				
				if(!fileLine.startsWith(zkmToString(""))) {
					fileOut.println(fileLine);
				}
				else {
					// A marker line with no second token throws ArrayIndexOutOfBoundsException,
					// caught below as a false result.
					result = fileLine.split(" ")[1];
					
					// Each keyword is echoed to standard output before it is acted on.
					System.out.println(zkmToString("") + result);
					
					if(result.equals(zkmToString(""))){
						//全てのフレームのBody3Dオブジェクトを生成
						Body3D[] bd3D = new Body3D[traj.getNumOfFrame()];
						for(int i=0; i<traj.getNumOfFrame(); i++){
							bd3D[i] = new Body3D();
							//取得したいフレームを読み込み
							traj.getKeyFrame(i, bd3D[i]);
							IK.set3D(bd3D[i]);
						}
						// The hierarchy text comes from the root joint, given all frames and the
						// writer; the marker line itself is not copied.
						traj.body._root.printMAYAFormatHierarchy(bd3D, fileOut, 0);
					}
					else if(result.equals(zkmToString(""))) {
						// The second keyword makes the root print its connection text instead;
						// again the marker line is not copied.
						traj.body._root.printMAYAFormatConnection(fileOut, 0);
					}
					else if(!result.equals(zkmToString(""))) {
						System.err.println(zkmToString("") + result);
					}
				}
				
				// checkError flushes the writer and reports whether any error has occurred, so err
				// stays true after the first failure and output reaches the file line by line.
				err |= fileOut.checkError();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// True only if no writer error was seen on any line.
		return !err;
	}

	/**
	 * 探索文字列の位置から8文字を超える部分を切り捨てる。
	 * @param numIn
	 * @return 
	 */
	static String chop(double numIn){
		//インプットを文字列型に変換
		String strLwoIn = String.valueOf(numIn);
		
		// Looks for a marker in the decimal text; positions 0 and -1 both count as not found
		// below.
		int idxChop = strLwoIn.indexOf("");
		
		//見つからない場合は そのまま返す。
		if(idxChop <= 0){
			// Text without the marker, or with it at the start, is returned exactly as
			// String.valueOf produced it.
			return (strLwoIn);
		}
		
		//文字列のの文字数を取得
		int len = strLwoIn.length();
		//位置から8文字を超える部分を切り取る
		if(len >idxChop+8){
			// Keeps the marker position plus eight characters: if the marker is found at index 2
			// of a 14-character text, the first 10 characters remain. Text no longer than that
			// limit is kept whole.
			strLwoIn = strLwoIn.substring(0, idxChop+8);
		}
		
		return strLwoIn;
	}
	
	/**
	 * 文字列復号
	 * @param str String 復号化したい文字列
	 * @return 復号後の文字列
	 */
	private static String zkmToString(final String str){
	    // Works on a copy of the characters, so the argument is unchanged and the result has the
	    // same length.
	    char dec[] = str.toCharArray();
	    int i = 0;
	    while (i<dec.length) {
	      // Each character is XORed with one of five constants chosen by its index modulo 5, so
	      // index 7 uses the third, 44; XOR is its own inverse, so applying the method twice
	      // restores the input.
	      dec[i] = (char)(dec[i] ^ ((i%5==0) ? 69 : ((i%5==1) ? 101 : ((i%5==2) ? 44 : ((i%5==3) ? 46 : 114)))));
	      i++;
	    }
	    return String.copyValueOf(dec);
	  }
}
