package display;

import java.io.FileWriter;
import java.util.Hashtable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class CharacterStudioExport {

	private CharacterStudioExport() {
	}

	public static void saveBVH(String filename, BodyTraj bodyTraj, int frames) {

		int flag = BodyTrajManipulatePanel.a;
		Body body = bodyTraj.body;
		Body3D body3d = new Body3D(body);
		try {
			FileWriter out = new FileWriter(filename);

			Hashtable joints;
			int i;

			joints = bodyTraj.body._segmentTable;

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			Tuple3d point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getEndsiteRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getEndsiteRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			double deltaY = point.y;
			point.y = (4.57D * point.y) / 22.19D;
			// the change, kept to shift a later segment's offset back by the same amount
			deltaY = point.y - deltaY;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			point.x = (1.06D * point.x) / 5.81D;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			point.y = 0.0D;
			point.z = 0.0D;
			point.x = (4.75D * point.x) / 5.81D;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getEndsiteRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			point.x = (4.75D * point.x) / 5.81D;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			point.y = 0.0D;
			point.z = 0.0D;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getEndsiteRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			point.y -= deltaY;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			point = getEndsiteRelPos(joints, zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(point.x).append("\t").append(point.y).append("\t").append(point.z).append("\n"))));

			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));
			out.write(zkmToString(""));

			float tf = bodyTraj.tf();
			float t0 = bodyTraj.t0();
			out.write(zkmToString(""));
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(frames).append("\n"))));

			float timestep = (tf - t0) / frames;
			out.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(timestep).append("\n"))));

			Quat4d jointOrientation;
			Matrix3d cjointmatrix = new Matrix3d();
			Matrix3d pjointmatrix = new Matrix3d();
			pjointmatrix.setIdentity();
			Vector3d box3d = new Vector3d();
			Vector3d rootPos;
			String urmStrings[] = new String[18];
			urmStrings[0] = new String(zkmToString(""));
			urmStrings[1] = new String(zkmToString(""));
			urmStrings[2] = new String(zkmToString(""));
			urmStrings[3] = new String(zkmToString(""));
			urmStrings[4] = new String(zkmToString(""));
			urmStrings[5] = new String(zkmToString(""));
			urmStrings[6] = new String(zkmToString(""));
			urmStrings[7] = new String(zkmToString(""));
			urmStrings[8] = new String(zkmToString(""));
			urmStrings[9] = new String(zkmToString(""));
			urmStrings[10] = new String(zkmToString(""));
			urmStrings[11] = new String(zkmToString(""));
			urmStrings[12] = new String(zkmToString(""));
			urmStrings[13] = new String(zkmToString(""));
			urmStrings[14] = new String(zkmToString(""));
			urmStrings[15] = new String(zkmToString(""));
			urmStrings[16] = new String(zkmToString(""));
			urmStrings[17] = new String(zkmToString(""));
			for (i = 0; i < frames; i++) {
				float t = ((float) i / (float) (frames - 1)) * 0.9999F;
				pjointmatrix.setIdentity();
				jointOrientation = new Quat4d();
				bodyTraj.calc(t, body3d);
				IK.set3D(body3d);
				rootPos = (Vector3d) body3d.getJointAngle().get(zkmToString(""));
				if (flag != 0) {
					return;
				}
				if (Math.abs(box3d.x) < 0.00001D) {
					box3d.x = 0.0D;
				}
				if (Math.abs(box3d.y) < 0.00001D) {
					box3d.y = 0.0D;
				}
				if (Math.abs(box3d.z) < 0.00001D) {
					box3d.z = 0.0D;
				}
				rootPos.scale(40D);
				out.write(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(rootPos.x)))).append(" ").append(rootPos.y).append(" ").append(rootPos.z).append(" "))));
				jointOrientation = (Quat4d) body3d.getJointAngle().get(body._root.name());
				cjointmatrix.set(jointOrientation);
				box3d = Kinematics.calcZXY(pjointmatrix, cjointmatrix);
				// drop near-zero components, then convert radians to degrees
				if (Math.abs(box3d.x) < 0.00001D) {
					box3d.x = 0.0D;
				}
				if (Math.abs(box3d.y) < 0.00001D) {
					box3d.y = 0.0D;
				}
				if (Math.abs(box3d.z) < 0.00001D) {
					box3d.z = 0.0D;
				}

				box3d.x *= 57.29577951308232D;
				box3d.y *= 57.29577951308232D;
				box3d.z *= 57.29577951308232D;

				out.write(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(box3d.z)))).append(" ").append(box3d.x).append(" ").append(box3d.y).append(" "))));

				for (int i2 = 1; i2 < 18;) {
					jointOrientation = (Quat4d) body3d.getJointAngle().get(urmStrings[i2]);
					if (jointOrientation != null) {
						cjointmatrix.set(jointOrientation);
						box3d = Kinematics.calcZXY(cjointmatrix);
						if (Math.abs(box3d.x) < 0.00001D) {
							box3d.x = 0.0D;
						}
						if (Math.abs(box3d.y) < 0.00001D) {
							box3d.y = 0.0D;
						}
						if (Math.abs(box3d.z) < 0.00001D) {
							box3d.z = 0.0D;
						}

						box3d.x *= 57.29577951308232D;
						box3d.y *= 57.29577951308232D;

						box3d.z *= 57.29577951308232D;
					} else {
						box3d = new Vector3d(0.0D, 0.0D, 0.0D);
					}

					out.write(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(box3d.z)))).append(" ").append(box3d.x).append(" ").append(box3d.y).append(" "))));
					i2++;
				}

				out.write("\n");
			}

			out.close();
		} catch (Exception e) {
			System.out.println((new StringBuilder(zkmToString("")))
					.append(e).toString());
		}
	}

	static Vector3d getRelPos(
	Hashtable joints,
	String name) {
		Vector3d pos = new Vector3d();

		// Get the relative position
		BodySegment seg = (BodySegment) joints.get(name);
		seg.getRelPos(pos);

		return pos;
	}

	static Vector3d getEndsiteRelPos(
	Hashtable joints,
	String name) {
		BodySegment seg = (BodySegment) joints.get(name);
		return (Vector3d) seg._endsitev.elementAt(0);
	}

	private static String zkmToString(String str) {
		char chars[] = str.toCharArray();
		int n = chars.length;
		char key1;

		for (int i = 0; i < n; i++) {
			switch (i % 5) {
				case 0 :
					key1 = '$';
					break;
				case 1 :
					key1 = '\u000e';
					break;

				case 2 :
					key1 = '-';
					break;
				case 3 :
					key1 = 'e';
					break;
				default :
					key1 = '\u007f';
					break;
			}
			chars[i] = (char) (chars[i] ^ key1);
		}

		return new String(chars);
	}

}
