package display;

import javax.vecmath.Vector3f;

class BVHParserJointInfo {
    int _DOF;
    float _offset[];
    float _data[][];
    int _dataID[];
    Vector3f _axis[];
    boolean _rotation[]; // joint or dof --> rotation (true), position (false)
    String _names[];

    BVHParserJointInfo() {
        _offset = new float[3];
        _DOF = 0;
    }
}
