/*
 * Keeps a time-ordered map of keyframes and exchanges keyframe data with a peer over a
 * MaxTCPConnection. The constructor passes this instance to the connection through SetData, and
 * incoming text arrives at recvMessage, which dispatches on marker substrings. One branch rebuilds
 * keyFrameMap from the main panel's body trajectory, serializes each key's joint values into a
 * text block and hands the bytes to a WriteThread. Another branch parses node/time/four-number
 * groups, groups them by time and node, then replaces the panel's keyframes. setMainPanel must be
 * called before either branch runs, because both dereference mainPanel.
 */
package max;

import display.Body3D;
import display.BodySegment;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple4d;
import javax.vecmath.Vector3d;

import lorvovik.MainPanel;

import util.Logger;

public class MaxProxyKeyFrame {
	Map keyFrameMap;
	MainPanel mainPanel;
	MaxBody3D maxBody3D;
	boolean alldelete;
	WriteThread wt;				// MaxTCPへ送信
	MaxTCPConnection tcp;
	int scale = 1;
	/**
	 * Keys must be Float objects, or the comparator's casts throw ClassCastException. A null
	 * connection throws MaxException before any field besides the map is set.
	 */
	public MaxProxyKeyFrame(MaxTCPConnection tcp) throws MaxException, MaxConnectionException {
		// k-v ペアを時刻順(float)の昇順でソートしてMapに保持する
		keyFrameMap = new TreeMap(
				new Comparator() {
					public int compare(final Object o1, final Object o2) {
						final float k1 = ((Float) o1).floatValue();
						final float k2 = ((Float) o2).floatValue();
						// Orders keys by float value, so 0.5 against 1.0 yields -1. A NaN key
						// fails both tests and compares equal to every key.
						return k1 < k2 ? -1 : k1 > k2 ? 1 : 0;
					}
					public boolean equals(final Object obj) {
						return true;
					}
				});
		// Mapを構成するk-vペアのvに相当する (sub) コンポーネント
		mainPanel = null;
		maxBody3D = null;

		Logger.log(unscramble(""));
		if (tcp != null) {
			this.tcp = tcp;
			this.tcp.SetData(this);
			Logger.log(unscramble(""));

		} else {
			throw new MaxException(unscramble(""));
		}
	}
	private void deleteAllKeyFrameExport() throws MaxUpdateException {
		mainPanel.getBodyTraj().deleteAllKeyFrame();
		mainPanel.repaint();
	}
	// keyFramaMapの中身を更新する
	public void updateKeyFrame(Float time, Body3D newKeyFrame) throws MaxException, MaxConnectionException {
		Logger.log(unscramble("") + time);
		maxBody3D =  new MaxBody3D(newKeyFrame);
		if(keyFrameMap.containsKey(time)) {
			// 既に登録が存在した場合には削除する
			keyFrameMap.remove(time);
			keyFrameMap.put(time, maxBody3D);
		} else {
			// keyFramaMapへの新規登録
			keyFrameMap.put(time, maxBody3D);
		}
	}
	public void setMainPanel(MainPanel m) {
		if(m != null) {
			mainPanel = m;
		}
	}
	/**
	 * Markers are tested in a fixed order and the first match returns. A message containing
	 * several markers therefore triggers only the earliest branch. Both update branches print
	 * their MaxUpdateException here instead of passing it on.
	 */
	public synchronized void recvMessage(String message) throws MaxUpdateException {
		Logger.log(unscramble(""));
		// 何もしないメッセージ
		int ret = message.indexOf(unscramble(""));
		if(ret >= 0) {
			return;
		}
		// update max KeyFrame
		ret = message.indexOf(unscramble(""));
		if(ret >= 0) {
			try {
				updateMaxKeyFrame();
			} catch (MaxUpdateException e) {
				System.err.println(e);
			}
			return;
		}
		// update lorvovik KeyFrame
		ret = message.indexOf(unscramble(""));
		if(ret >= 0) {
			try {
				updateLorvovikKeyFrame(message);
			} catch (MaxUpdateException e) {
				System.err.println(e);
			}
			return;
		}
		// test
		ret = message.indexOf(unscramble(""));
		if(ret >= 0) {
			test();
			return;
		}
	}

	/**
	 * Rebuilds the map from every frame index of the trajectory, then sends it. Exceptions while
	 * refilling are only printed, so sending goes on with whatever entries were added before the
	 * failure.
	 */
	private void updateMaxKeyFrame() throws MaxUpdateException {
		try {
			keyFrameMap.clear();			// マップのクリア
			for(int i=0; i<mainPanel.getBodyTraj().getNumOfFrame(); ++i) {
				Float f = new Float(mainPanel.getBodyTraj().getKeyFrameTime(i));
				updateKeyFrame(f, mainPanel.getBodyTraj().getBody3D(f));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// for monitor console
		Logger.log(unscramble("") + keyFrameMap.size());
		Logger.log(unscramble("") + keyFrameMap);

		// lorvovik --> max の送信
		try {
			String str = unscramble("");
			Iterator it =  keyFrameMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry) it.next();
				MaxBody3D mb = (MaxBody3D)entry.getValue();
				// Null values and entries whose del flag is set produce no output lines.
				if(mb == null)		// keyFrameMap のなかにはnullが含まれている事がある
					continue;
				Hashtable jointAngle = mb.getBody3D().getJointAngle();
				if(!mb.del) {		// update
					Logger.log(unscramble("") + entry.getKey());
					str += updateMaxKeyFrame_toString(jointAngle, (Float)entry.getKey());
				}
			}
			str += unscramble("");
			byte[] buffer = new byte[str.length()];
			// The text is encoded with a named charset. The resulting array and its length are
			// what WriteThread receives.
			buffer = str.getBytes(unscramble(""));
			try {
				wt = new WriteThread(tcp.outstr, buffer, buffer.length);
			} catch (Exception e) {
				throw new MaxUpdateException();
			}

		} catch (Exception e) {
			System.err.println(e);
			throw new MaxUpdateException();
		}
	}
	/**
	 * Emits one line per non-null joint entry: the key, then three values for the translation key
	 * or four quaternion components for any other key, then the time and a newline. NaN components
	 * are replaced by a fixed text. Hashtable enumeration order is unspecified, so line order
	 * within one time is not fixed.
	 */
	private String updateMaxKeyFrame_toString(Hashtable jointAngle, Float time) {
		String str = "";
		Enumeration e = jointAngle.keys();
		while(e.hasMoreElements()){
			String s_key = (String)e.nextElement();
			if(jointAngle.get(s_key) == null) {
				continue;
			}
			if(s_key.equals(unscramble(""))) {
				Vector3d trans = (Vector3d)jointAngle.get(s_key);
				// 倍率は固定値 1
				this.scale = 1;
				// With scale fixed at 1 the factor is 100, so a component of 0.25 is sent as 25.0.
				// scale() changes the Vector3d taken from the table itself.
				double scale = 100.0 / (double)this.scale;
				trans.scale(scale);
				str = str + s_key + " ";

				if(!Double.isNaN(trans.x)) {
					str = str + String.valueOf(trans.x) + " ";
				} else {
					str = str + unscramble("");
				}

				if(!Double.isNaN(trans.y)) {
					str = str + String.valueOf(trans.y) + " ";
				} else {
					str = str + unscramble("");
				}

				if(!Double.isNaN(trans.z)) {
					str = str + String.valueOf(trans.z) + " ";
				} else {
					str = str + unscramble("");
				}
				str = str + unscramble("");
				str = str + time +  "\n";
			} else {
				if(((Quat4d)jointAngle.get(s_key)).x == Double.NaN) {
					continue;
				}
				str = str + s_key + " ";
				if(!Double.isNaN(((Quat4d)jointAngle.get(s_key)).x)) {
					str = str + String.valueOf(((Quat4d)jointAngle.get(s_key)).x) + " ";
				}  else {
					str = str + unscramble("");
				}
				if(!Double.isNaN(((Quat4d)jointAngle.get(s_key)).y)) {
					str = str + String.valueOf(((Quat4d)jointAngle.get(s_key)).y) + " ";
				} else {
					str = str + unscramble("");
				}

				if(!Double.isNaN(((Quat4d)jointAngle.get(s_key)).z)) {
					str = str + String.valueOf(((Quat4d)jointAngle.get(s_key)).z) + " ";
				} else {
					str = str + unscramble("");
				}

				if(!Double.isNaN(((Quat4d)jointAngle.get(s_key)).w)) {
					str = str + String.valueOf(((Quat4d)jointAngle.get(s_key)).w) + " ";
				} else {
					str = str + unscramble("");
				}
				str = str + time +  "\n";
			}
		}	// while
		return str;
	}	// updateMaxKeyFrame_toString
	/**
	 * Builds h as time -> (node -> quaternion), then replaces the trajectory's keyframes from it.
	 * Any exception during parsing becomes a MaxUpdateException.
	 */
	private void updateLorvovikKeyFrame(String message) throws MaxUpdateException {
		// Hash: [key = time], [Value = [key = node, Value = rotation] ]
		HashMap h = new HashMap();
		Quat4d rotation = new Quat4d();
		try {
			// 文字列を単語・数値 に分解 Tokenizer
			StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(message));
			// StreamTokenizer puts words in sval and numbers in nval. After the start marker, each
			// group is read as six tokens: node, time, x, y, z, w. For example, "hip 1.5 0 0 0 1"
			// stores h[1.5]["hip"] = (0,0,0,1).
			loop:
				while(tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
					if(tokenizer.ttype != StreamTokenizer.TT_WORD)
						continue loop;
					// データ開始の目印
					if(!tokenizer.sval.equals(unscramble("")))
						continue loop;
					// node time x y z w の繰り返し
					while(tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
						// データ終了の目印
						if(tokenizer.sval.equals(unscramble("")))
							continue loop;
						String node = new String(tokenizer.sval);
						tokenizer.nextToken();
						Float time = new Float(tokenizer.nval);
						// (x,y,z,w) を取得
						tokenizer.nextToken();
						double x = tokenizer.nval;
						tokenizer.nextToken();
						double y = tokenizer.nval;
						tokenizer.nextToken();
						double z = tokenizer.nval;
						tokenizer.nextToken();
						double w = tokenizer.nval;
						// One rotation object is reused for every group; this works because
						// updateKeyFrame_nodeSET stores a copy.
						rotation.x = x; rotation.y = y; rotation.z = z; rotation.w = w;

						Logger.log(unscramble("") + node + unscramble("") + x + unscramble("") + y + unscramble("") + z + unscramble("") + w + unscramble("") + time);

						try {
							// hash(time) -		node - rotation -
							updateKeyFrame_nodeSET(h, time, node, rotation);
						} catch(MaxUpdateException e) {
							System.err.println(e);
						}
					}
				}	// loop
		} catch(Exception e) {
			System.err.println(e);
			e.printStackTrace();
			throw new MaxUpdateException();
		}

		// All keyframes are deleted before rebuilding. h is a HashMap, so times are processed in
		// no set order. Nodes with no matching segment are skipped.
		try {
			mainPanel.getBodyTraj().deleteAllKeyFrame();

			// Hash
			Iterator its =  h.entrySet().iterator();
			while(its.hasNext()){
				Map.Entry entry = (Map.Entry) its.next();
				Float key = (Float)entry.getKey();
				HashMap values = (HashMap)entry.getValue();
				// Hash
				Iterator itv =  values.entrySet().iterator();
				while(itv.hasNext()){
					Map.Entry entry_in = (Map.Entry) itv.next();
					String node_name = (String)entry_in.getKey();
					Quat4d rot = (Quat4d)entry_in.getValue();
					BodySegment bodySegment = mainPanel.getBody().getSegment(node_name);
					if(bodySegment != null)
						bodySegment.setRotation(new Quat4f(rot));
				}
				// --- 位置
				Tuple4d trans_in = (Quat4d)values.get(unscramble(""));
				if(trans_in == null) {
					trans_in = new Quat4d(0.0, 0.0, 0.0, 1.0);
				}
				Vector3d vector3d = new Vector3d(trans_in.x, trans_in.y, trans_in.z);
				vector3d.scale(this.scale / 100.0);
				Body3D bb3D = mainPanel.getBody().createBody3D(key, vector3d);
				mainPanel.getBodyTraj().updateKeyFrame(bb3D);
			}
			// The view is reset once, after every time has been turned into a keyframe.
			mainPanel.resetView(0.0f);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MaxUpdateException();
		}

	}

	/**
	 * Finds the inner map by a linear scan using Float.equals, creating and registering it the
	 * first time a given time appears. Both the node name and the quaternion are copied, so
	 * callers may reuse their objects.
	 */
	private void updateKeyFrame_nodeSET(HashMap h, Float time, String node, Quat4d q)
			throws MaxUpdateException {
		// 時刻を取得する
		Iterator itl =  h.entrySet().iterator();
		HashMap v = null;
		while(itl.hasNext()){
			Map.Entry entry = (Map.Entry) itl.next();
			if(!time.equals((Float)entry.getKey()))
				continue;
			v = (HashMap)entry.getValue();
			break;
		}
		// (1)NULL(初回の場合)
		if(v == null) {
			v = new HashMap();
			h.put(time, v);
		}
		// (既に登録が存在した場合には削除する)
		if(v.containsKey(node))
			v.remove(node);

		// hashに登録
		v.put(new String(node), new Quat4d(q));
	}

	/**
	 * Walks both levels of the time/node map with the same casts as the update code. Each key and
	 * quaternion is read, but nothing is done with them.
	 */
	private void Dump(HashMap h) {
		// Hash
		Iterator its =  h.entrySet().iterator();
		while(its.hasNext()){
			Map.Entry entry = (Map.Entry) its.next();
			Float key = (Float)entry.getKey();
			HashMap values = (HashMap)entry.getValue();
			// Hash
			Iterator itv =  values.entrySet().iterator();
			while(itv.hasNext()){
				Map.Entry entry_in = (Map.Entry) itv.next();
				String key_in = (String)entry_in.getKey();
				Quat4d q = (Quat4d)entry_in.getValue();
			}
		}
	}

	// 追加関数
	private void test() {
	}

	/**
	 * XORs each character with one of five keys chosen by position modulo 5. Applying the method
	 * twice restores the input, and empty input returns empty.
	 */
	private static String unscramble(String s) {
	    char[] chars = s.toCharArray();
	    for (int i=0, len = chars.length; i < len; i++) {
	      chars[i] =
	        (char) (chars[i] ^ (i % 5 == 0 ? 68: i % 5 == 1 ? 81: i % 5 == 2 ? 29: i % 5 == 3 ? 64 : 26));
	    }
	    return new String(chars);
	  }
}
