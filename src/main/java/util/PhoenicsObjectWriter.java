/*
 * Reads per-segment polygon files over a body's segment tree, moves each segment's vertices by its
 * accumulated joint position and per-axis scale, maps all vertices into a unit box, and writes
 * vertices and faces to one text file. It also writes a skeleton header and per-frame root
 * translation and joint rotations from a trajectory. All working state is static: write(String,
 * Body, PolygonBody) fills the tables, loadfile gathers vertices, faces and the bounding box,
 * normalize rescales, write(File) emits and clear resets. writeBVH's header reads rootcoord, which
 * only the polygon write sets, so writeBVH needs a prior write, and calls must not overlap.
 */
package util;

import javax.vecmath.Point3i;
import display.Body;
import display.Body3D;
import display.BodySegment;
import display.BodyTraj;
import display.Calc3D;
import display.IK;
import display.Kinematics;
import display.PolygonBody;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

/**
* ポリゴンモデルと軌道をファイルに出力するクラスです。<br>
*/
public class PhoenicsObjectWriter
{
	// 幾何情報ロードのためのテーブル
	static Hashtable objTable = null;
	/**
	 * Maps segment name to a Vector3d of per-axis scale factors; loadfile multiplies raw file
	 * coordinates by it.
	 */
	static Hashtable scaleTable = null;
	// 幾何情報
	static Vector vertexNumTable = null;
	/**
	 * Vertices of all segments in one list, so indices stored in faces are global across segments.
	 */
	static Vector vertices = null;
	static Vector faces = null;
	/**
	 * Running vertex and face totals; loadfile reads vcount before each segment to offset that
	 * segment's face indices.
	 */
	static int vcount = 0;
	static int	fcount = 0;
	static String polySet;
	static String mtlname = null;
	// 要素の最大値,最小値
	static double xmax = -9999;
	/**
	 * Sentinels for the bounding box, which assume coordinates lie within ±9999. After normalize,
	 * the max fields hold each axis's range, not its maximum.
	 */
	static double xmin = 9999;
	static double ymax = -9999;
	static double ymin = 9999;
	static double zmax = -9999;
	static double zmin = 9999;
	static DecimalFormat fmt = new DecimalFormat(xorText(""));
	// 各パーツの位置ベクトル計算のために必要な、ルートパーツの位置ベクトル
	static Vector3d rootpos = null;

	/**
	 * Extra offset that writeHeaderRecursive adds to the root offset; the finally block of
	 * writeBVH sets it back to null.
	 */
	static Vector3d incoord = null;
	static Vector3d insize = null;

	/**
	 * Prepended to every joint name in the header when it is not empty.
	 */
	static String prefix = "";

	/**
	 * Negated bounding-box minimum from the last polygon write; clear leaves it set so a later
	 * writeBVH can use it as the root offset.
	 */
	static Vector3d rootcoord = null;

	/**
	 * Returns false only when the user declines to overwrite an existing file. Otherwise it
	 * returns true, because write(File) catches its own IOException.
	 */
	public static boolean write( String outfile, Body body, PolygonBody pbody )
	{
		File file = new File( outfile );

		if(file.exists()){
			int n = JOptionPane.showConfirmDialog(null,
			xorText("")+file.getName()+xorText(""),
			xorText(""),
			JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE);
			// messageBoxを表示（アイコン指定）
			if(n != 0 ){
				// showConfirmDialog returns 0 for YES_OPTION, so No or closing the dialog aborts
				// before any state is touched.
				return false;
			}
		}
		// globalに持つ変数の初期化
		objTable = pbody.objfileTable;
		scaleTable = pbody._scaleTable;
		polySet = pbody.polygonSet;
		vertexNumTable = new Vector();
		vertices = new Vector();

		faces = new Vector();

		// ファイル読み込み
		loadfile( body._root, new Vector3d() );
		// 正規化
		normalize();

		// 書き込み
		write( file );

		// Taken after normalize, which changes only the max fields, so xmin is still the true
		// minimum; clear would reset it to 9999 right after.
		rootcoord = new Vector3d( -xmin, -ymin, -zmin);

		clear();

		return true;
	}

	/**
	 * Depth-first walk. A segment with no file entry returns before its children, so its whole
	 * subtree is left out. The position is getRelPos scaled by 0.01 plus the parent's position,
	 * e.g. a relative position of (100,0,0) under a parent at (0.5,0,0) gives (1.5,0,0).
	 */
	static void loadfile( BodySegment segment, Vector3d jointOrigin )
	{
		String name = segment._name;
		String filename = (String)objTable.get( name );
		if( filename == null ){
			return;
		}
		Vector3d scale = (Vector3d)scaleTable.get( name );
		Vector3d pos = new Vector3d();
		segment.getRelPos( pos );
		pos.scale( 0.01 );	//単位ことなるからね
		pos.add( jointOrigin );

		// Recorded before reading, so vfrom and ffrom mark where this segment's vertices and faces
		// begin; write(File) uses them to place name lines.
		vertexNumTable.addElement( new Section( name, vcount, fcount ) );
		int vfrom = vcount;
		File f = null;
		try{
			f = new File( Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + polySet + "" + filename );
			BufferedReader br = new BufferedReader( new FileReader( f ) );
			// ファイル読み込み
			String line;
			boolean flag = false;
			while( ( line = br.readLine() ) != null ){
				// 質点の読み込み
				if( line.startsWith( xorText("") ) ){
					StringTokenizer st = new StringTokenizer( line );
					st.nextToken();
					// Raw value times scale plus segment position, e.g. a raw 2 with scale 0.5 and
					// position 1.5 gives 2.5.
					double x = Double.parseDouble( st.nextToken() ) * scale.x + pos.x;
					double y = Double.parseDouble( st.nextToken() ) * scale.y + pos.y;
					double z = Double.parseDouble( st.nextToken() ) * scale.z + pos.z;
					if( x > xmax ){
						xmax = x;
					}
					if( y > ymax ){
						ymax = y;
					}
					if( z > zmax ){
						zmax = z;
					}
					if( x < xmin ){
						xmin = x;
					}
					if( y < ymin ){
						ymin = y;
					}
					if( z < zmin ){
						zmin = z;
					}

					Vector3d vertex = new Vector3d( x, y, z );
					vertices.addElement( vertex );
					vcount++;
				}
				if( line.startsWith( xorText("") ) ){
					if(flag == false) flag = true;
				}
				// マテリアル名
				if( line.startsWith( xorText("") ) ){
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					// Each matching line overwrites mtlname, so the last one read across all files
					// remains.
					mtlname = st.nextToken();
				}
				// 面の読み込み
				if( line.startsWith( xorText("") ) ){
					StringTokenizer st = new StringTokenizer( line );
					st.nextToken();
					int vNum1 = Integer.parseInt( st.nextToken() );
					int vNum2 = 0;
					int vNum3 = 0;
					// A face line with only one index is skipped; the first index is parsed before
					// this check.
					if( !st.hasMoreTokens() ){
						continue;
					}
					vNum2 = Integer.parseInt( st.nextToken() );
					vNum3 = Integer.parseInt( st.nextToken() );
					// File-local indices are shifted by the vertex count at segment start, e.g.
					// vfrom 120 turns 1 2 3 into 121 122 123. Indices after the third are dropped.
					Point3i face = new Point3i( vNum1 + vfrom, vNum2 + vfrom, vNum3 + vfrom );

					faces.addElement( face );
					fcount++;
				}
			}
			br.close();
		}catch( IOException e ){
			// A read failure skips this segment's children, though its Section entry and any
			// vertices already read stay. A bad number only logs the path, and the children are
			// still visited.
			return;
		}catch( NumberFormatException e ){
			System.err.println( xorText("")+f.getAbsolutePath() );
		}

		for( Enumeration e = segment._children.elements(); e.hasMoreElements(); ){
			loadfile( (BodySegment)e.nextElement(), pos );
		}
	}

	/**
	 * Turns each max into a range, then maps a coordinate to (v - min) / range in [0,1]. For
	 * example, with xmin -2 and xmax 3 the range is 5, and x = 0.5 becomes 0.5.
	 */
	static void normalize()
	{
		if( vertices == null ){
			return;
		}
		xmax = xmax - xmin;
		ymax = ymax - ymin;
		zmax = zmax - zmin;
		for( Enumeration e = vertices.elements(); e.hasMoreElements(); ){
			Vector3d vertex = (Vector3d)e.nextElement();
			vertex.x = ( vertex.x - xmin ) / xmax;
			vertex.y = ( vertex.y - ymin ) / ymax;
			vertex.z = ( vertex.z - zmin ) / zmax;
		}
	}

	/**
	 * Writes the padded vertex count, two fixed lines, a line of negated minima and ranges, the
	 * vertices, the padded face count, the faces and a trailer. If no segment had a file, the
	 * first nextElement throws.
	 */
	static void write( File file )
	{
		try{
			Enumeration e = vertexNumTable.elements();
			Section section = (Section)e.nextElement();
			double max = (double)0;
			if( xmax > max ){max =xmax; }
			if( ymax > max ){max = ymax; }
			if( zmax > max ){max =zmax; }
			// ファイル出力
			BufferedWriter bw = new BufferedWriter( new FileWriter( file ) );
			bw.write( pad( vcount, 6 ) );	bw.newLine();
			bw.write( xorText("") );	bw.newLine();
			bw.write( xorText("") );	bw.newLine();
			// 原点オフセット(最小値の符号反転)と各軸の範囲
			bw.write(	  fmtNum((-xmin))
						+ fmtNum((-ymin))
						+ fmtNum((-zmin))
						+ fmtNum(xmax)
						+ fmtNum(ymax)
						+ fmtNum(zmax) );
			bw.newLine();

			int currentVertex = 0;
			for( Enumeration ev = vertices.elements(); ev.hasMoreElements(); ){
				// A name line comes before the first vertex of each section, and the section
				// enumeration then moves to the next start index.
				if( currentVertex == section.vfrom ){
					bw.write( xorText("")+section.name.toUpperCase() );
					bw.newLine();
					if( e.hasMoreElements() ){
						section = (Section)e.nextElement();
					}
				}
				Vector3d vertex = (Vector3d)ev.nextElement();
				bw.write( fmtNum(vertex.x) + fmtNum(vertex.y) + fmtNum(vertex.z) );
				bw.newLine();

				currentVertex++;
			}
			bw.write( pad( fcount, 6 ) );	bw.newLine();

			int currentFace = 0;
			Enumeration ef = faces.elements();
			// Restarts the sections so face name lines are matched against ffrom instead of vfrom.
			e = vertexNumTable.elements();
			section = (Section)e.nextElement();
			while( ef.hasMoreElements() ){
				if( currentFace == section.ffrom ){
					bw.write( xorText("")+section.name.toUpperCase() );
					bw.newLine();
					if( e.hasMoreElements() ){
						section = (Section)e.nextElement();
					}
				}
				Point3i face = (Point3i)ef.nextElement();	//面取得
				// Each triangle is written as four six-wide indices, with the first repeated at
				// the end to close the loop.
				bw.write( pad(face.x, 6)+pad(face.y, 6)+pad(face.z, 6)+pad(face.x, 6)+xorText("") );
				bw.newLine();
				currentFace++;
			}
			bw.write( xorText("") );
			bw.newLine();
			bw.close();

		}catch( IOException e ){
			return;
		}
	}
	//static変数のclear
	static void clear()
	{
		if( objTable != null ){
			objTable = null;
		}
		if( scaleTable != null ){
			scaleTable = null;
		}
		if( vertices != null ){
			vertices.clear();
			vertices = null;
		}
		if( vertexNumTable != null ){
			vertexNumTable.clear();
			vertexNumTable = null;
		}
		if( faces != null ){
			faces.clear();
			faces = null;
		}
		vcount = 0;
		fcount = 0;
		xmax = -9999; xmin = 9999;
		ymax = -9999; ymin = 9999;
		zmax = -9999; zmin = 9999;
	}

	/**
	 * Left-pads with spaces to clmNo characters without truncating longer values, e.g. pad(42, 6)
	 * gives four spaces then 42.
	 */
	static String pad( int x, int clmNo )
	{
		String ret = String.valueOf(x);
		while( ret.length() < clmNo ){
			ret = " "+ret;
		}
		return ret;
	}

	/**
	 * Both branches give one space followed by the formatted text; a 10-character result is split
	 * at index 8 and joined back unchanged.
	 */
	static String fmtNum(double x){
		String ret = fmt.format(x);
		if(ret.length() == 10){
			ret = " "+ret.substring(0, 8)+""+ret.substring(8, 10);
		}
		else{
			ret = " "+ret;
		}
		return ret;
	}

	/**
	 * BVHを出力します。
	 */
	 public static void writeBVH( String outfile, BodyTraj traj, Vector3d _incoord, String header, int fmax ){
		incoord = _incoord;
		prefix = header;
		Body body = traj.getBody();	//traj型から3Dデータを取り出す
		if (traj.getNumOfFrame() < 1) {
			JOptionPane.showMessageDialog(null, xorText(""), xorText(""), JOptionPane.ERROR_MESSAGE);
			return;
		}

		File file = new File( outfile );
		if(file.exists()){
			int n = JOptionPane.showConfirmDialog(null,
					xorText("")+file.getName()+xorText(""),
					xorText(""),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// messageBoxを表示（アイコン指定）
			if(n != 0 ){
				return ;
			}
		}
		// ファイルへ出力
		try{
			// Any exception is printed and logged instead of propagated; the finally block clears
			// incoord and insize on every path.
			PrintWriter fw = new PrintWriter( new BufferedWriter( new FileWriter( outfile ) ) );
			///書き込み
			fw.println(xorText(""));
			fw.println(xorText(""));

			//BVHヘッダを生成
			writeHeaderRecursive( fw, body._root, 0);

			//繰り返しの回数得る。
			Calc3D calcB = new Calc3D(	body);
			int frameCount = fmax;
			float t = traj.tf();		//最終フレームから時間を得る
			float t0 = traj.t0();
			float dt = (t-t0)/frameCount;

			fw.println(xorText(""));
			fw.println(xorText("")+frameCount);
			fw.println(xorText("")+(t-t0)/frameCount);

			//内部の処理要素
			Matrix3d rootM = new Matrix3d();
			Matrix3d root_0 = new Matrix3d();
			root_0.setIdentity();
			Vector3d rootV ;
			Transform3D trans = new Transform3D();

			Body3D body3D = new Body3D(body);
			// 最初のフレームのルート位置
			Tuple3d acumVec = new Vector3d(0,0,0);

			// 座標出力 //////////////////////////////////////////////////////////
			for(int f = 0; f < frameCount; ++f){
				t = f * dt + t0;
				// Normalized trajectory parameter; with fmax 5, frame 4 gives 4/4 * 0.9999 =
				// 0.9999, so the last frame stays just below 1.
				double rt = ((double)f)/(frameCount-1)*0.9999f;
				root_0.setIdentity();
				Quat4d q = new Quat4d();
				traj.calc( rt, body3D );
				IK.set3D( body3D );

				Object obj = body3D.getJointAngle().get(xorText(""));
				Tuple3d rootPos = (Vector3d)obj;
				// Values below 1e-5 in magnitude are forced to 0 so near-zero noise prints as 0.0,
				// not in exponent form.
				if( Math.abs( rootPos.x ) < 1e-5 )
				{
					rootPos.x = 0;
				}
				if( Math.abs( rootPos.y ) < 1e-5 )
				{
					rootPos.y = 0;
				}
				if( Math.abs( rootPos.z ) < 1e-5 )
				{
					rootPos.z = 0;
				}

				// 最初のフレームの位置を基準にする
				if( f == 0 ){
					// The first frame's root position becomes the reference, and later frames
					// print their offset from it.
					acumVec = rootPos;
					fw.write(xorText(""));
				} else {
					// pos_0と比較して、差を取ってposとして出力
					fw.write( "" + (rootPos.x - acumVec.x) + " " + (rootPos.y - acumVec.y) + " " + (rootPos.z - acumVec.z) + " " );
				}

				// ************* root Rotate　******************
				rootM.set((Quat4d) body3D.getJointAngle().get(body._root.getName())); //現在の角度

				// Root rotation is converted to XYZ angles relative to root_0, which is reset to
				// identity each frame.
				Vector3d rootV2 = Kinematics.calcXYZ( root_0, rootM );
				if(Math.abs(rootV2.x) < 1e-5){rootV2.x = 0;}
				if(Math.abs(rootV2.y) < 1e-5){rootV2.y = 0;}
				if(Math.abs(rootV2.z) < 1e-5){rootV2.z = 0;}

				//ラジアンから度へ変換
				rootV2.x = rootV2.x * (180 / Math.PI);
				rootV2.y = rootV2.y * (180 / Math.PI);
				rootV2.z = rootV2.z * (180 / Math.PI);
				fw.write( "" + rootV2.x + " " + rootV2.y + " " + rootV2.z + " " );

				/////////// root以外のRotate
				for( int i = 1 ; i < body._segment.length ; i++ ){
					BodySegment seg = body._segment[i];
					Quat4d traj1 = (Quat4d)body3D.getJointAngle().get(seg.getName());
					if(traj1 != null){
						rootM.set(traj1); //現在の角度
						rootV = Kinematics.calcXYZ( rootM );

						if(Math.abs(rootV.x) < 1e-5){rootV.x = 0;}
						if(Math.abs(rootV.y) < 1e-5){rootV.y = 0;}
						if(Math.abs(rootV.z) < 1e-5){rootV.z = 0;}

						rootV.x = rootV.x * (180 / Math.PI);
						rootV.y = rootV.y * (180 / Math.PI);
						rootV.z = rootV.z * (180 / Math.PI);
					}else{
						rootV = new Vector3d(0,0,0);
					}

					fw.write( "" + rootV.x + " " + rootV.y + " " + rootV.z + " " );
				}

				fw.println();
			}
			fw.close();
			return;
		}catch( Exception e ){
			e.printStackTrace();
			Logger.log( xorText("")+e );
		}finally{
			incoord = null;	insize = null;
		}
	}

	/**
	 * Ensure each matching segment is written one level deeper at most once; writing the root sets
	 * both to true.
	 */
	static boolean leftCollarOut = false;
	static boolean rightCollarOut = false;

	/**
	 * Writes the name line indented by depth, an offset line (segment vector times 0.01, or
	 * rootcoord plus incoord for the root), the joint count with root-specific or non-root channel
	 * text, then children at depth+1 and end sites.
	 */
	static void writeHeaderRecursive( PrintWriter fw, BodySegment seg, int depth ) throws IOException{
		for(int i=0; i<depth; i++){
			fw.write("\t");
		}

		String name = seg.getName();
		if( !prefix.equals("")){
			name = prefix + "" + name;
		}
		if( seg._parent == null ){
			fw.println(xorText("")+name);
			leftCollarOut =true;
			rightCollarOut = true;
		}else {
			fw.println(xorText("")+name);
		}
		for(int i=0; i<depth; i++){ fw.write("\t"); }
		fw.println("");
		Tuple3d segVec = seg.getSegmentVec();

		segVec.scale( 0.01 );
		// ルートはrootcoordにincoordを加えた位置にする
		if (seg._parent == null) {
			// Requires rootcoord and incoord to be set, which is why a polygon write must come
			// first.
			segVec.set(rootcoord);
			segVec.add(incoord);
		}
		for(int i=0; i<depth+1; i++){ fw.write("\t"); }
		//オフセットを出力
		fw.println(xorText("")+segVec.x+" "+segVec.y+" "+segVec.z);
		Vector jointv = seg.getJoints();
		//関節数を出力
		for(int i=0; i<depth+1; i++){ fw.write("\t"); }

		fw.write( xorText("") + jointv.size() +" " );
		if ( seg._parent == null ) {
			fw.println(xorText(""));
		}else {
			fw.println(xorText(""));
		}

		fw.println();
		// 該当セグメントを一度だけ一段深く出力し、その場合は子とEndSiteを出力しない
		boolean collarOut = false;
		if ( seg.getName().equals(xorText(""))) {
			if (!leftCollarOut) {
				leftCollarOut =true;
				writeHeaderRecursive(fw, seg, depth+1);
				collarOut = true;
			} else if ( seg.getName().equals(xorText("")) && !rightCollarOut ) {
				rightCollarOut =true;
				writeHeaderRecursive(fw, seg, depth+1);
				collarOut = true;
			}
		} else if ( seg.getName().equals(xorText(""))) {
			if (!rightCollarOut) {
				rightCollarOut =true;
				writeHeaderRecursive(fw, seg, depth+1);
				collarOut = true;
			}
		}

		// When the segment was rewritten one level deeper, the nested call already wrote its
		// children and end sites.
		if (!collarOut) {
			for( int i=0; i<seg._children.size(); i++ ){ writeHeaderRecursive(fw, (BodySegment)seg._children.get(i), depth+1); }
			for( int i=0; i<seg._endsitev.size(); i++ ){
				for(int k=0; k<depth+1; k++){ fw.write("\t"); }
				fw.println(xorText(""));
				for(int k=0; k<depth+1; k++){ fw.write("\t"); }
				fw.println("");
				for(int k=0; k<depth+2; k++){ fw.write("\t"); }

				// Copied before scaling so the stored end-site vector is not changed.
				Vector3d v = new Vector3d((Vector3d) seg._endsitev.get(i));
				v.scale(0.01);
				fw.println(xorText("")+v.x+" "+v.y+" "+v.z);
				for(int k=0; k<depth+1; k++){ fw.write("\t"); }
				fw.println("");
			}
		}
		for(int i=0; i<depth; i++){ fw.write("\t"); }
		fw.println("");
	}

	/**
	 * セグメント以下の各点から最小値を求めます。
	 * @param seg
	 */
	 static Vector3d getBodyMin( BodySegment seg ) {
	 	// min starts at (0,0,0), so the x and y results are never above 0.
	 	Vector3d min = new Vector3d();
	 	getBodyMinRecursive( seg, new Vector3d( 0, 0, 0 ), min );
	 	return min;
	 }

	/**
	 * Each child's origin is its segment vector plus the parent origin. For example, a child
	 * vector (1,2,0) under origin (3,0,0) recurses with (4,2,0), and end sites are offset by the
	 * same origin.
	 */
	static void getBodyMinRecursive( BodySegment seg, Vector3d jointOrigin, Vector3d min_ ) {
		if( seg._children != null ){
			for( Enumeration e = seg._children.elements(); e.hasMoreElements(); ){
				BodySegment child = (BodySegment)e.nextElement();
				Vector3d j = child.getSegmentVec();
				j.add(jointOrigin);
				getBodyMinRecursive( child, j, min_ );
			}
		}
		if ( seg._endsitev != null ) {
			for( Enumeration e = seg._endsitev.elements(); e.hasMoreElements(); ){
				// EndSiteのポイント
				Vector3d v = (Vector3d) e.nextElement();
				Vector3d vn = new Vector3d(v.x, v.y, v.z);
				vn.add( jointOrigin );
				if( vn.x < min_.x )
					min_.x = vn.x;
				if( vn.y < min_.y)
					min_.y = vn.y;
				if( vn.y > min_.z)
					min_.z = vn.y;
			}
		}
		Vector3d segVec = seg.getSegmentVec();
		segVec.add( jointOrigin );
		if( segVec.x < min_.x )
			min_.x = segVec.x;
		if( segVec.y < min_.y )
			min_.y = segVec.y;
		if( segVec.y > min_.z )
			min_.z = segVec.y;

	}
	public static void main(String args[]){
	}

	/**
	 * XORs each character with a key chosen by index mod 5; applying it twice restores the input.
	 * Empty input is returned unchanged.
	 */
	private static String xorText( String str ) {
		char press[] = str.toCharArray();
		for( int i=0, len=press.length; i<len; i++ ) {
			switch( i % 5 ) {
			case 0: press[i] = (char)( press[i] ^ 0x36 ); break;
			case 1: press[i] = (char)( press[i] ^ 0x3a ); break;
			case 2: press[i] = (char)( press[i] ^ 0x6a ); break;
			case 3: press[i] = (char)( press[i] ^ 0x01 ); break;
			case 4: press[i] = (char)( press[i] ^ 0x23 ); break;
			}
			if( i == len-1 ) {
				str = new String( press );
				return str;
			}
		}
		return str;
	}
}
