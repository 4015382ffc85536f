package display;

import javax.vecmath.Vector3d;

/**
 * 体節の1自由度（BVH の1チャンネル）: 軸、回転か移動か、角度の範囲、チャンネル名、番号。
 */
class Joint {
    Vector3d _axis;
    double _max_angle;
    double _min_angle;
    boolean _rotation;
    String _type;
    int _id;
}
