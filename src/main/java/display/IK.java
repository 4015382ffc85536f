package display;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4d;
import javax.vecmath.Vector3d;

import util.Pair;

public class IK {
  static int
    ORIGIN = 0,
    TOP = 1,
    NOSE = 2,
    NECK = 3,
    KATAR = 4,
    KATAL = 5,
    HIJIR = 6,
    HIJIL = 7,
    WRISTR = 8,
    WRISTL = 9,
    HESO = 10,
    MATAR = 11,
    MATAL = 12,
    HIZAR = 13,
    HIZAL = 14,
    KAKATOR = 15,
    KAKATOL = 16,
    TOESOTOR = 17,
    TOESOTOL = 18,
    TOEUCHIR = 19,
    TOEUCHIL = 20,
    TESAKIR = 21,
    TESAKIL = 22,
    _numofPlots = 23;
  static int
    GROUND = -1,
    LOINS = 0,
    CHEST = 1,
    HEAD = 2,
    RCLAVICLE = 3,
    RSCAPULAR = 4,
    RHUMERUS = 5,
    RULNA = 6,
    RHAND = 7,
    LCLAVICLE = 8,
    LSCAPULAR = 9,
    LHUMERUS = 10,
    LULNA = 11,
    LHAND = 12,
    RTHIGH = 13,
    RSHANK = 14,
    RFOOT = 15,
    LTHIGH = 16,
    LSHANK = 17,
    LFOOT = 18,
    TOOL = 19,
    RTOE = 20,
    LTOE = 21,
    _numofHumanSegment = 22;		

  private static boolean _fit_hand = true;

  // rotates v by a small angle so that cross products with a parallel vector do not degenerate
  static void rotateDelta(Vector3d v) {
    Vector3d
      x = new Vector3d(),
      y = new Vector3d(),
      z = new Vector3d();
    double delta = 0.01;
    Vector3d v2 = new Vector3d();
    x.set(1,0,0);
    y.set(0,1,0);
    z.set(0,0,1);
    Matrix3d matrix3d = new Matrix3d();
    double angle = v.angle(x);
    boolean 
      b1 = angle > delta, 
      b2 = false, 
      b3 = false;

    if (b1) {
      b2 = Math.abs(v.angle(x)-Math.PI) > delta;
      if (b2) {
        matrix3d.rotX(delta);
        matrix3d.transform(v,v2);
        v.set(v2);
        return;
      }
      angle = v.angle(y);
      b1 = angle > delta;
    } else {
      angle = v.angle(y);
      b1 = angle > delta;
    }

    b3 = Math.abs(v.angle(x)-Math.PI) > delta;
    if (b1 && b3) {
      matrix3d.rotY(delta);
    } else {
      matrix3d.rotZ(delta);
    }
    matrix3d.transform(v,v2);
    v.set(v2);
  } 

  public static Vector3d cross2(Vector3d a, Vector3d b) {
    Vector3d r = new Vector3d(a);
    if (a.angle(b) < 0.01) {
      rotateDelta(r);
    } 
    else if (Math.abs(a.angle(b)-Math.PI) < 0.01) {
      rotateDelta(r);
    }
    r.cross(r,b);
    return r;
  }

  public static void invertFitHand() {
    boolean b = _fit_hand;
    b = !b;
    _fit_hand = b;
  }

  public static boolean getFitHand() { return _fit_hand; }

  public static void fitHand() { _fit_hand = true; }

  public static void unfitHand() { _fit_hand = false; }

  static Quat4d calcQuat4d(Vector3d[] x0, Vector3d[] xi) {
    Matrix4d
      m0 = new Matrix4d(),
      m1 = new Matrix4d();
    m0.set(new double[]{
      x0[0].x, x0[1].x, x0[2].x, 0,
      x0[0].y, x0[1].y, x0[2].y, 0,
      x0[0].z, x0[1].z, x0[2].z, 0,
      0, 0, 0, 1});
    m1.set(new double[]{
      xi[0].x, xi[1].x, xi[2].x, 0,
      xi[0].y, xi[1].y, xi[2].y, 0,
      xi[0].z, xi[1].z, xi[2].z, 0,
      0, 0, 0, 1});
    Quat4d q = null;
    try {
      m0.invert();
      m0.mul(m1);
      q = mat2quat(m0);
    } catch (Exception e) {
      System.err.println(m0);
      q = new Quat4d();
    }
    return q;
  }

  static Quat4d mat2quat(Matrix4d m) {
    double 
      m00 = m.m00, m01 = m.m01, m02 = m.m02,
      m10 = m.m10, m11 = m.m11, m12 = m.m12,
      m20 = m.m20, m21 = m.m21, m22 = m.m22;
    Quat4d q = new Quat4d();
    double t = m00+m11+m22, s ;
    if (t>=0.0) {
      s = Math.sqrt(t+1.0);
      float w = (float)(0.5 * s);
      s = 0.5 /s;
      float 
        x = (float) ((m21 - m12) * s),
        y = (float) ((m02 - m20) * s),
        z = (float) ((m10 - m01) * s);
      q.set(x,y,z,w);
      return q;
    }

    double mm = Math.max(Math.max(m00,m11),m22);
    if (mm == m00) {
      s = Math.sqrt(m00-(m11+m22)+1.0);
      float x = (float) (s * 0.5);
      s = 0.5 / s;
      float
        y = (float) ((m01 + m10) * s),
        z = (float) ((m20 + m02) * s),
        w = (float) ((m21 - m12) * s);
      q.set(x,y,z,w);
      return q;
    }
    if (mm == m11) {
      s = Math.sqrt(m11 - (m22 + m00) + 1.0);
      float y = (float) (s * 0.5);
      s = 0.5 /s;
      float z = (float) ((m12 + m21) * s),
        x = (float) ((m01 + m10) * s),
        w = (float) ((m02 - m20) * s);
      q.set(x,y,z,w);
      return q;
    }
    s = Math.sqrt((m22 - (m00+m11)) + 1.0);
    float z = (float) (s*0.5);
    s = 0.5 / s;
    float x = (float) ((m20+m02) * s),
      y = (float) ((m12+m21) * s),
      w = (float) ((m10-m01) * s);
    q.set(x,y,z,w);
    return q;
  }

  static Quat4f mat2quat(Matrix4f m) {
    Quat4f q = new Quat4f();
    Matrix4d m_ = new Matrix4d();
    m_.m00 = m.m00; m_.m01 = m.m01; m_.m02 = m.m02;
    m_.m10 = m.m10; m_.m11 = m.m11; m_.m12 = m.m12;
    m_.m20 = m.m20; m_.m21 = m.m21; m_.m22 = m.m22;
    Quat4d q_ = mat2quat(m_);
    q.set((float)q_.x,(float)q_.y,(float)q_.z,(float)q_.w);
    return q;
  }

  static Quat4d mat2quat(Matrix3d m) {
    double 
      m00 = m.m00, m01 = m.m01, m02 = m.m02,
      m10 = m.m10, m11 = m.m11, m12 = m.m12,
      m20 = m.m20, m21 = m.m21, m22 = m.m22;
    Quat4d q = new Quat4d();
    double t = m00+m11+m22, s ;
    if (t>=0.0) {
      s = Math.sqrt(t+1.0);
      float w = (float)(0.5 * s);
      s = 0.5 /s;
      float 
        x = (float) ((m21 - m12) * s),
        y = (float) ((m02 - m20) * s),
        z = (float) ((m10 - m01) * s);
      q.set(x,y,z,w);
      return q;
    }

    double mm = Math.max(Math.max(m00,m11),m22);
    if (mm == m00) {
      s = Math.sqrt(m00-(m11+m22)+1.0);
      float x = (float) (s * 0.5);
      s = 0.5 / s;
      float
        y = (float) ((m01 + m10) * s),
        z = (float) ((m20 + m02) * s),
        w = (float) ((m21 - m12) * s);
      q.set(x,y,z,w);
      return q;
    }
    if (mm == m11) {
      s = Math.sqrt(m11 - (m22 + m00) + 1.0);
      float y = (float) (s * 0.5);
      s = 0.5 /s;
      float z = (float) ((m12 + m21) * s),
        x = (float) ((m01 + m10) * s),
        w = (float) ((m02 - m20) * s);
      q.set(x,y,z,w);
      return q;
    }
    s = Math.sqrt((m22 - (m00+m11)) + 1.0);
    float z = (float) (s*0.5);
    s = 0.5 / s;
    float x = (float) ((m20+m02) * s),
      y = (float) ((m12+m21) * s),
      w = (float) ((m10-m01) * s);
    q.set(x,y,z,w);
    return q;
  }

  static Quat4f mat2quat(Matrix3f m) {
    Quat4f q = new Quat4f();
    Matrix3d m_ = new Matrix3d();
    m_.m00 = m.m00; m_.m01 = m.m01; m_.m02 = m.m02;
    m_.m10 = m.m10; m_.m11 = m.m11; m_.m12 = m.m12;
    m_.m20 = m.m20; m_.m21 = m.m21; m_.m22 = m.m22;
    Quat4d q_ = mat2quat(m_);
    q.set((float)q_.x,(float)q_.y,(float)q_.z,(float)q_.w);
    return q;
  }

  
  public static void set3D(Body3D b) {
    Vector3d[] p = new Vector3d[_numofPlots];
    for (int i=0; i < _numofPlots; i++) { 
      p[i] = new Vector3d(); 
    }

    p[HESO].set((Vector3d)b._table.get(unmask("")));
    p[NECK].set((Vector3d)b._table.get(unmask("")));
    p[NOSE].set((Vector3d)b._table.get(unmask("")));
    p[TOP].set( (Vector3d)b._table.get(unmask("")));
    p[KATAR].set((Vector3d)b._table.get(unmask("")));
    p[HIJIR].set((Vector3d)b._table.get(unmask("")));
    p[WRISTR].set((Vector3d)b._table.get(unmask("")));
    p[KATAL].set((Vector3d)b._table.get(unmask("")));
    p[HIJIL].set((Vector3d)b._table.get(unmask("")));
    p[WRISTL].set((Vector3d)b._table.get(unmask("")));
    p[MATAR].set((Vector3d)b._table.get(unmask("")));
    p[HIZAR].set((Vector3d)b._table.get(unmask("")));
    p[KAKATOR].set((Vector3d)b._table.get(unmask("")));
    p[TOEUCHIR].set((Vector3d)b._table.get(unmask("")));
    p[MATAL].set((Vector3d)b._table.get(unmask("")));
    p[HIZAL].set((Vector3d)b._table.get(unmask("")));
    p[KAKATOL].set((Vector3d)b._table.get(unmask("")));
    p[TOEUCHIL].set((Vector3d)b._table.get(unmask("")));
    p[TESAKIL].set((Vector3d)b._table.get(unmask("")));
    p[TESAKIR].set((Vector3d)b._table.get(unmask("")));
    Tuple3d 
      loins = new Vector3d(), 
      head = new Vector3d(), 
      top = new Vector3d();
    loins.set(p[KATAL]);
    loins.add(p[KATAR]);
    loins.scale(0.5); //肩中心
    loins.sub(p[HESO]);
    loins.scale(1.2);
    loins.add(p[HESO]); //チェスト中心
    head.set(p[HEAD]);
    head.sub(p[NECK]);
    head.add(loins); //頭中心
    top.set(p[TOP]);
    top.sub(p[NECK]);
    top.add(loins); //頭頂

    b._table.put(unmask(""),loins);
    b._table.put(unmask(""),head);
    b._table.put(unmask(""),top);

    calcJoint(p,b);
  }
  
  static void calcJoint(Vector3d[] p,Body3D b) {
    Vector3d[][] seg = new Vector3d[_numofHumanSegment][3];

    for (int i=0; i < _numofHumanSegment; i++) {
      for (int j=0; j < 3; j++) {
        seg[i][j] = new Vector3d();
      }
    }
    
    Vector3d[] x0 = new Vector3d[3];
    Vector3d v0 = new Vector3d();
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    Vector3d v3 = new Vector3d();
    Tuple3d mid = new Vector3d();
    x0[0] = new Vector3d(1,0,0);
    x0[1] = new Vector3d(0,1,0);
    x0[2] = new Vector3d(0,0,1);
    
    mid.set(p[KATAR]);
    mid.add(p[KATAL]);
    mid.scale(0.5);

    v0.sub(p[MATAL], p[MATAR]);
    v1.add(p[MATAL], p[MATAR]);
    v1.scale(0.5);
    v1.sub(p[HESO], v1);
    v1.set(IK.cross2(v0, v1));
    v0.normalize();
    v1.normalize();
    seg[LOINS][0].set(v0);
    seg[LOINS][1].set(IK.cross2(v1, v0));
    seg[LOINS][2].set(v1);

    v0.sub(p[KATAL], p[KATAR]);
    v1.sub(mid, p[HESO]);
    v0.normalize();
    seg[CHEST][0].set(v0);
    seg[CHEST][2].set(IK.cross2(v0, v1));
    seg[CHEST][2].normalize();
    seg[CHEST][1].cross(seg[CHEST][2], seg[CHEST][0]);

    v0.sub(mid, p[KATAR]);
    v0.normalize();
    v1.set(IK.cross2(v0, seg[CHEST][0]));
    seg[RCLAVICLE][0].set(v0);
    seg[RCLAVICLE][2].set(IK.cross2(seg[RCLAVICLE][0], seg[CHEST][1]));
    seg[RCLAVICLE][2].normalize();
    seg[RCLAVICLE][1].set(IK.cross2(seg[RCLAVICLE][2], seg[RCLAVICLE][0]));

    v0.sub(p[KATAL], mid);
    v0.normalize();
    v1.set(IK.cross2(v0, seg[CHEST][0]));
    seg[LCLAVICLE][0].set(v0);
    seg[LCLAVICLE][2].set(IK.cross2(seg[LCLAVICLE][0], seg[CHEST][1]));
    seg[LCLAVICLE][2].normalize();
    seg[LCLAVICLE][1].set(IK.cross2(seg[LCLAVICLE][2], seg[LCLAVICLE][0]));

    for (int i=0; i < 3; i++) {
      seg[RSCAPULAR][i].set(seg[RCLAVICLE][i]);
      seg[LSCAPULAR][i].set(seg[LCLAVICLE][i]);
    }

    v0.sub(p[TOP], p[NECK]);
    v1.sub(p[NOSE], p[NECK]);
    v2.set(IK.cross2(v0, v1));
    v0.normalize();
    v2.normalize();
    seg[HEAD][0].set(v2);
    seg[HEAD][1].set(v0);
    seg[HEAD][2].set(IK.cross2(seg[HEAD][0], seg[HEAD][1]));
    seg[NECK][0].set(v2);
    seg[NECK][1].set(v0);
    seg[NECK][2].set(IK.cross2(seg[NECK][0], seg[NECK][1]));

    v0.sub(p[WRISTR], p[HIJIR]);
    v1.sub(p[KATAR], p[HIJIR]);
    seg[RHUMERUS][0].set(IK.cross2(v1, v0));
    seg[RHUMERUS][0].normalize();
    seg[RHUMERUS][1].normalize(v1);
    seg[RHUMERUS][2].set(IK.cross2(seg[RHUMERUS][0], seg[RHUMERUS][1]));
    v0.sub(p[HIJIR], p[WRISTR]);
    v0.normalize();
    seg[RULNA][0].set(seg[RHUMERUS][0]);
    seg[RULNA][1].set(v0);
    seg[RULNA][2].set(IK.cross2(seg[RULNA][0], seg[RULNA][1]));

    if (!_fit_hand) {
      for (int i=0; i < 3; i++) {
        seg[RHAND][i].set(seg[RULNA][i]);
      }
    } else {
      seg[RHAND][1].sub(p[WRISTR], p[TESAKIR]);
      seg[RHAND][1].normalize();
      seg[RHAND][2].set(IK.cross2(seg[RULNA][0], seg[RHAND][1]));
      seg[RHAND][2].normalize();
      seg[RHAND][0].set(IK.cross2(seg[RHAND][1], seg[RHAND][2]));
    }

    v0.sub(p[WRISTL], p[HIJIL]);
    v1.sub(p[KATAL], p[HIJIL]);
    seg[LHUMERUS][0].set(IK.cross2(v1, v0));
    seg[LHUMERUS][0].normalize();
    seg[LHUMERUS][1].normalize(v1);
    seg[LHUMERUS][2].set(IK.cross2(seg[LHUMERUS][0], seg[LHUMERUS][1]));
    v0.sub(p[HIJIL], p[WRISTL]);
    v0.normalize();
    seg[LULNA][0].set(seg[LHUMERUS][0]);
    seg[LULNA][1].set(v0);
    seg[LULNA][2].set(IK.cross2(seg[LULNA][0], seg[LULNA][1]));

    if (!_fit_hand) {
      for (int i=0; i < 3; i++) {
        seg[LHAND][i].set(seg[LULNA][i]);
      }
    } else {
      seg[LHAND][1].sub(p[WRISTL], p[TESAKIL]);
      seg[LHAND][1].normalize();
      seg[LHAND][2].set(IK.cross2(seg[LULNA][0], seg[LHAND][1]));
      seg[LHAND][2].normalize();
      seg[LHAND][0].set(IK.cross2(seg[LHAND][1], seg[LHAND][2]));
    }

    v0.sub(p[MATAR], p[HIZAR]);
    v1.sub(p[KAKATOR], p[HIZAR]);
    v2.set(IK.cross2(v1, v0));
    v2.normalize();
    seg[RTHIGH][0].set(v2);
    seg[RTHIGH][1].normalize(v0);
    seg[RTHIGH][2].set(IK.cross2(seg[RTHIGH][0], seg[RTHIGH][1]));
    v1.sub(p[HIZAR], p[KAKATOR]);
    v1.normalize();
    seg[RSHANK][1].set(v1);
    v1.set(IK.cross2(seg[RTHIGH][0], seg[RSHANK][1])); 
    v1.normalize(); 
    seg[RSHANK][2].set(v1);
    seg[RSHANK][0].set(IK.cross2(seg[RSHANK][1], seg[RSHANK][2]));

    v0.sub(p[TOEUCHIR], p[KAKATOR]);
    v0.normalize();
    v1.set(seg[RSHANK][1]);
    v2.set(IK.cross2(v1, v0));
    v2.normalize();
    seg[RFOOT][0].set(v2);
    seg[RFOOT][2].set(v0);
    seg[RFOOT][1].set(IK.cross2(seg[RFOOT][2], seg[RFOOT][0]));

    v0.sub(p[MATAL], p[HIZAL]);
    v1.sub(p[KAKATOL], p[HIZAL]);
    v2.set(IK.cross2(v1, v0));
    v2.normalize();
    seg[LTHIGH][0].set(v2);
    seg[LTHIGH][1].normalize(v0);
    seg[LTHIGH][2].set(IK.cross2(seg[LTHIGH][0], seg[LTHIGH][1]));
    v1.sub(p[HIZAL], p[KAKATOL]);
    v1.normalize();
    seg[LSHANK][1].set(v1);
    v1.set(IK.cross2(seg[LTHIGH][0], seg[LSHANK][1])); 
    v1.normalize(); 
    seg[LSHANK][2].set(v1);
    seg[LSHANK][0].set(IK.cross2(seg[LSHANK][1], seg[LSHANK][2]));

    v0.sub(p[TOEUCHIL], p[KAKATOL]);
    v0.normalize();
    v1.set(seg[LSHANK][1]);
    v2.set(IK.cross2(v1, v0));
    v2.normalize();
    seg[LFOOT][0].set(v2);
    seg[LFOOT][2].set(v0);
    seg[LFOOT][1].set(IK.cross2(seg[LFOOT][2], seg[LFOOT][0]));

    Tuple3d vecOrg = new Vector3d(p[HESO]);
    vecOrg.scale(0.01);
    b.getJointAngle().put(unmask(""),vecOrg);
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LOINS],seg[CHEST]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LOINS],seg[CHEST]));
    b.getJointAngle().put(unmask(""),calcQuat4d(x0,seg[LOINS]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[CHEST],seg[HEAD]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[HEAD],seg[HEAD]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[CHEST],seg[CHEST]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[CHEST],seg[RHUMERUS]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[RHUMERUS],seg[RULNA]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[RULNA],seg[RHAND]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[CHEST],seg[CHEST]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[CHEST],seg[LHUMERUS]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LHUMERUS],seg[LULNA]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LULNA],seg[LHAND]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LOINS],seg[LTHIGH]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LTHIGH],seg[LSHANK]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LSHANK],seg[LFOOT]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[LOINS],seg[RTHIGH]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[RTHIGH],seg[RSHANK]));
    b.getJointAngle().put(unmask(""),calcQuat4d(seg[RSHANK],seg[RFOOT]));

    checkAngleRestriction(b);
  }


  private static void checkAngleRestriction(Body3D b) {
    b._angleViolationTable.clear();
    Quat4d 
      qequ0 = (Quat4d) b.getJointAngle().get(unmask("")),
      qequ1 = (Quat4d) b.getJointAngle().get(unmask("")),
      qequ2 = (Quat4d) b.getJointAngle().get(unmask("")),
      q;

    boolean 
      ned,
      ned0 = yRestriction((Quat4d)b.getJointAngle().get(unmask("")), 60.0, 75.0, 0.7, false); 

    b._angleViolationTable.put(new Pair(unmask(""), unmask("")), new Boolean(ned0));
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned0));
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned0));

    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));

    ned = yRestriction((Quat4d)b.getJointAngle().get(unmask("")), 80.0, 180.0, 0.7, false); 
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned));

    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));

    ned = yRestriction((Quat4d)b.getJointAngle().get(unmask("")), 80.0, 180.0, 0.7, false);
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned));

    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));

    ned = yRestriction((Quat4d)b.getJointAngle().get(unmask("")), 45.0, 180.0, 0.7, false);
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned));

    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));

    ned = yRestriction((Quat4d)b.getJointAngle().get(unmask("")), 45.0, 180.0, 0.7, false);
    b._angleViolationTable.put(new Pair(unmask(""),unmask("")), new Boolean(ned));

    q = (Quat4d) b.getJointAngle().get(unmask(""));
    q = (Quat4d) b.getJointAngle().get(unmask(""));
  }


  private static boolean yRestriction(Quat4d q, double ry, double rr, double ratio, boolean b) {
    boolean b0 = false;
    Tuple3d v = Kinematics.calcXZY(q);
    double
      r = ry*ratio,
      yang = v.y/Math.PI*180;
    if (Math.abs(yang)>r) {
      double scale = ry*(1-ratio);
      yang = (yang<0) ?
        -r -scale*(1-Math.exp((yang+r)/scale)) :
      r +scale*(1-Math.exp(-(yang-r)/scale));
      b0 = true;
    }
    yang/=(180);
    yang*=Math.PI;

    Matrix3d
      mx = new Matrix3d(),
      my = new Matrix3d(),
      mz = new Matrix3d();
    mx.rotX(v.x);
    my.rotY(yang);
    mz.rotZ(v.z);
    mx.mul(mz);
    Vector3d y0 = new Vector3d(0,1,0), y1 = new Vector3d(0,1,0);
    Vector3d axis = new Vector3d();
    mx.transform(y1);
    axis.cross(y0,y1);
    double zang1 = y1.angle(y0)/Math.PI*180;

    r = rr*ratio;
    if (Math.abs(zang1)>r) {
      double scale = rr*(1-ratio);
      zang1 = (zang1<0) ?
        -r -scale*(1-Math.exp((zang1+r)/scale)) :
      r +scale*(1-Math.exp(-(zang1-r)/scale));
      b0 = true;
      mx.set(new AxisAngle4d(axis,zang1/180*Math.PI));
    }
    {
      mx.mul(my);
    }
    Tuple4d q_ = mat2quat(mx);
    if (b) {
      q.set(q_.x,q_.y,q_.z,q_.w);
    }
    return b0;
  }

  // decodes an XOR-masked string literal
  private static String unmask(String literals) {
    char[] charArray = literals.toCharArray();
    int l = charArray.length;
    int n = 0;
    while (n < l) {
      charArray[n] = (char)(charArray[n]^("A(KB\u0001".charAt(n%5)));
      n++;
    }
    return new String(charArray);
  }

}
