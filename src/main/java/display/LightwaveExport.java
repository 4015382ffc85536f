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

public class LightwaveExport {

public boolean saveLWS(String name, BodyTraj traj, int FPS) {
	int importLWOs = BodyTrajManipulatePanel.a;
	Body body = traj.getBody();
	Body3D body3D = new Body3D(body);
	int nelements = 15;
	int noFrames = Math.round(FPS * (traj.tf() - traj.t0()));
	int noFrames0 = noFrames;
	if (importLWOs == 0) {
		if (noFrames > 60) noFrames = 60;
	};

	Matrix3d prevRotS = new Matrix3d();
	Matrix3d rotS = new Matrix3d();       // rotation
	Vector3d angle = new Vector3d();

	Vector pos_d = new Vector();

	String[][][] angle_d = new String[nelements][noFrames][3];
	String[]     time_d  = new String[noFrames];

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
		String lorvovikDirectory = new StringBuffer().append(Environment.LORVOVIK_HOME).append(Environment.LORVOVIK_CHAR).append(zkmToString("")).toString();
		BufferedWriter outFile      = new BufferedWriter(new FileWriter(name));
		BufferedReader initFileLWS  = new BufferedReader(new FileReader(lorvovikDirectory.concat(zkmToString(""))));
		lorvovikDirectory = lorvovikDirectory.replace('\\','/');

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
		outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));
		outFile.write(zkmToString(""));

		// sample the trajectory frame by frame: root position and the angles of every element
		int firstRow;
		int frame = 0;
		while (true) {
			if (frame >= noFrames) {
				outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
				firstRow = 0;
				break;
			}
			float tcurr = (float) frame / noFrames0 * 0.9999F;
			time_d[frame] = chop(frame * (1.0 / FPS));
			prevRotS.setIdentity();
			traj.calc(tcurr, body3D);
			IK.set3D(body3D);
			pos_d.addElement(new Vector3d((Vector3d) body3D.getJointAngle().get(zkmToString(""))));
			Quat4d rootQuat = (Quat4d) body3D.getJointAngle().get(body._root.name());
			rotS.set(rootQuat);
			Kinematics.calcYXZ(prevRotS, rotS, angle);
			double absX = Math.abs(angle.x);
			firstRow = absX < 1e-05 ? -1 : absX == 1e-05 ? 0 : 1;
			if (importLWOs != 0) break;
			// angles below the threshold are written as zero
			if (absX < 1e-05) angle.x = 0.0;
			if (Math.abs(angle.y) < 1e-05) angle.y = 0.0;
			if (Math.abs(angle.z) < 1e-05) angle.z = 0.0;
			angle_d[0][frame][0] = chop(-angle.x);
			angle_d[0][frame][1] = chop(-angle.y);
			angle_d[0][frame][2] = chop(angle.z);
			for (int k = 1; k < nelements; k++) {
				Quat4d quat = (Quat4d) body3D.getJointAngle().get(name_string[k - 1]);
				if (quat == null) {
					// a missing joint gets zero angles
					angle = new Vector3d(0.0, 0.0, 0.0);
				} else {
					rotS.set(quat);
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
		for (j = firstRow; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).x)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).y)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(chop(((Vector3d) pos_d.elementAt(j)).z)).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][1]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][0]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
			if (importLWOs != 0) break;
		}
		if (j >= noFrames) {
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}
		for (j = 0; j < noFrames; j++) {
			outFile.write(new StringBuffer(zkmToString("")).append(angle_d[0][j][2]).append(" ").append(time_d[j]).append(zkmToString("")).toString());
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
			Thread.sleep(200);
			System.out.println(zkmToString(""));
			pos_d.clear();
			outFile.write(new StringBuffer(zkmToString("")).append(lorvovikDirectory).append(zkmToString("")).toString());
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(zkmToString(""));
			outFile.write(new StringBuffer(zkmToString("")).append(noFrames).append("\n").toString());
		}

		// element 1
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

		// element 2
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
			Thread.sleep(200);
		}

		System.out.println(zkmToString(""));
		// copy the rest of the template file
		String lineDirectory;
		while ((lineDirectory = initFileLWS.readLine()) != null) {
			outFile.write(lineDirectory.concat("\n"));
			if (importLWOs != 0) return true;
		}
		initFileLWS.close();

		// flush the output buffer and close the file, just to be neat :-)
		Thread.sleep(1000);
		outFile.close();
		return true;
	}
	catch (Exception e) {
		e.printStackTrace();
		return false;
	}
}

}
