package display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

public class LightwaveExport {

	/*
	 * Writes a trajectory out as LightWave scene data: samples the body's joint angles,
	 * converts them to rotation angles, writes the x, y and z channels to temporary files
	 * and merges those into the final output file.
	 */
	public static boolean saveLWS2 (String name, BodyTraj traj, int fps) {
		
		Body body = traj.getBody();
		new Body3D(body);
		int jointLimit = 15;
		
		int frameCount = Math.round(fps * (traj.tf() - traj.t0()));
		Body3D[] frames = new Body3D[frameCount];
		Matrix3d rotation = new Matrix3d();
		Matrix3d reference = new Matrix3d();
		Vector3d angles = new Vector3d();
		String[] names = {zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),
				zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),
				zkmToString(""),zkmToString(""),zkmToString(""),zkmToString("")};
		
		int i, j;
		double x, y, z;
		float time;
		
		for (i = 0; i < frameCount; i++) {
			time = (float)i/(float)frameCount * 0.9999f;
			frames[i] = new Body3D (body);
			traj.calc(time, frames[i]);
			IK.set3D(frames[i]);
		}
		
		try {
			File fileX = new File (Environment.LORVOVIK_HOME + zkmToString("")); 
			File fileY = new File (Environment.LORVOVIK_HOME + zkmToString(""));
			File fileZ = new File (Environment.LORVOVIK_HOME + zkmToString(""));
			PrintWriter writerX = new PrintWriter(new BufferedWriter(new FileWriter(fileX)));
			PrintWriter writerY = new PrintWriter(new BufferedWriter(new FileWriter(fileY)));
			PrintWriter writerZ = new PrintWriter(new BufferedWriter(new FileWriter(fileZ)));
			
			for (i = 0; i < frameCount; i++) {
				Vector3d h = new Vector3d((Vector3d)frames[i].getJointAngle().get(zkmToString("")));
				writerX.println(chop(h.x));
				writerY.println(chop(h.y));
				writerZ.println(chop(h.z));
			}

			for (i = 0; i < frameCount; i++) {
				reference.setIdentity();
				rotation.set((Quat4d)frames[i].getJointAngle().get(body._root.name()));
				Kinematics.calcYXZ(reference, rotation, angles);
				if (Math.abs(angles.x)<1.0e-5) {angles.x=0;}
				if (Math.abs(angles.y)<1.0e-5) {angles.y=0;}
				if (Math.abs(angles.z)<1.0e-5) {angles.z=0;}

				y = angles.y;
				z = angles.z;
				x = angles.x;
				writerX.println(chop((-y)));
				writerY.println(chop((-x)));
				writerZ.println(chop(z));
			}
			
			for (j = 1; j < jointLimit; j++) {
				for (i = 0; i < frameCount; i++) {
					Quat4d quat = (Quat4d)frames[i].getJointAngle().get(names[j-1]);
					if (quat == null){
						// joints missing from the frame are written as zero rotation
						angles = new Vector3d(0,0,0);
					}
					else {
						rotation.set(quat);
						Kinematics.calcYXZ(rotation, angles);
					}
					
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
			
			writerX.close();
			writerY.close();
			writerZ.close();
			BufferedReader bx = new BufferedReader(new FileReader(fileX));
			BufferedReader by = new BufferedReader(new FileReader(fileY));
			BufferedReader bz = new BufferedReader(new FileReader(fileZ));
			
			File outFile = new File (Environment.LORVOVIK_HOME + zkmToString("")); 
			PrintWriter pw0 = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
			
			// interleave the channels: per block, the x lines, then y, then z
			for (j = 0; j < jointLimit+1; j++){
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
			
			fileX.delete();
			fileY.delete();
			fileZ.delete();
			
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
	}
	
}
