package display;

import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;

public class LorvovikKeyFrame {

	/**
	 * The Knot value
	 */
	public float knot;

	/**
	 * The Tension value
	 */
	public float tension;

	/**
	 * The contienuity value
	 */
	public float continuity;

	/**
	 * The bias value
	 */
	public float bias;

	/**
	 * Linear interpolation flag
	 */
	public int linear;

	/**
	 * The current position attached to this keyframe
	 */
	public Point3f position;

	/**
	 * The current rotation attached to this keyframe
	 */
	public Quat4f quat;

	/**
	 * The current scale attached to this keyframe
	 */
	public Point3f scale;

	/**
	 * The cached delta meterial (internal) values use for interpolation at
	 * runtime
	 */
	public Point3f dpos;
	public Quat4f dquat;
	public Point3f dscale;

	/**
	 * A convenience routine that copies a prebuilt keyframe
	 * 
	 * @param other
	 *            The other keyframe
	 */
	public LorvovikKeyFrame(LorvovikKeyFrame other) {
		this(other.knot, other.linear, other.position, other.quat, other.scale,
				other.tension, other.continuity, other.bias);
	}

	/**
	 * A convenience routine that constructs a key frame and sets the values
	 * within it. A key frame is a single interpolation point of several
	 * different sets of information. The keyed data is the position,rotation,
	 * and scaling information that the motion should be at at this given knot.
	 * 
	 * The keyframe itself also supports several control values. The main ones
	 * being the knot value, which is the current location along the
	 * interpolation function that this key frame sits. The tension, continuity,
	 * bias values set the way the spline acts at this frame. The final value is
	 * a flag to detaermine if the interpolator should use linear interpolation
	 * between this frame and the previous one.
	 * 
	 * @param knot
	 *            The (normalzied) knot value
	 * @param linear
	 *            A flag indiciating if linear interpolation should be used
	 * @param pos
	 *            The position to set
	 * @param rotation
	 *            The rotaiton (quaternion) to set
	 * @param scale
	 *            The scaling data to set
	 * @param tension
	 *            The tension factor to set
	 * @param continuity
	 *            The continuity factor to set
	 * @param bias
	 *            The bias factor to set
	 */
	public LorvovikKeyFrame(float knot, int linear, Point3f pos, Quat4f rotation,
			Point3f scale, float tension, float continuity, float bias) {
		this.knot = knot;
		this.linear = linear;
		this.position = new Point3f(pos);
		this.quat = new Quat4f(rotation);
		this.scale = new Point3f(scale);
		if (tension < -1.0f || tension > 1.0f)
			throw new IllegalArgumentException(decodeString(""));
		if (bias < -1.0f || bias > 1.0f)
			throw new IllegalArgumentException(decodeString(""));
		if (continuity < -1.0f || continuity > 1.0f)
			throw new IllegalArgumentException(decodeString(""));
		this.tension = tension;
		this.continuity = continuity;
		this.bias = bias;
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character with a rotating
	 * five-value key.
	 * @param code The code to decode
	 * @return the decoded string
	 */
	private static String decodeString(String code) {
		char[] ary = code.toCharArray();
		int i = 0;
		while (i < ary.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 55;
					break;
			}
			ary[i] ^= key;
			++i;
		}
		return new String(ary);
	}

	/**
	 * Default constructor. This constructs an interpolation point with default
	 * values. These values are designed so that by default the spline acts as
	 * the catmull-rom spline.
	 */
	LorvovikKeyFrame() {
		tension = continuity = bias = 0.0f;
	}
}
