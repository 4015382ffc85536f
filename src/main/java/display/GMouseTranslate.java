/*
 * Extends the Java 3D mouse-translate behaviour with an on/off switch and a filter to one canvas.
 * While the view moves, it shifts the camera's rotation centre by the same amount and asks the 3D
 * frame to refresh its 2D points. The last translation seen is stored so each change can be
 * applied as a difference.
 */
package display;

import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;

import java.awt.AWTEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Vector3d;

/**
 * Java 3D の MouseTranslate に、GMouseRotate と同じ ON/OFF と、
 * カメラの回転中心を一緒に動かす処理を加えたもの。
 */
public class GMouseTranslate extends MouseTranslate {

    private boolean _switchOn = false;

    private Frame3D f3d;

    private Canvas3D canvas;

    /** カメラの回転中心 */
    private TransformGroup centerOfCameraRotation;

    private final Vector3d lastTranslation = new Vector3d();

    public GMouseTranslate(int flags) {
        super(flags);
    }

    public void switchOn() {
        _switchOn = true;
    }

    public void switchOff() {
        _switchOn = false;
    }

    public boolean isSwitchOn() {
        return _switchOn;
    }

    public void setFrame3D(Frame3D f3d) {
        this.f3d = f3d;
    }

    /** このキャンバスのマウスイベントだけを受け付ける */
    public void setCanvas3D(Canvas3D canvas) {
        this.canvas = canvas;
    }

    public void setTrans(TransformGroup centerOfCam) {
        centerOfCameraRotation = centerOfCam;
    }

    public void setTransformGroup(TransformGroup transformGroup) {
        super.setTransformGroup(transformGroup);
        Transform3D t = new Transform3D();
        transformGroup.getTransform(t);
        // Records the starting translation so the first change moves the centre only by the actual
        // step.
        t.get(lastTranslation);
    }

    public void processStimulus(Enumeration criteria) {
        // The enumeration can be read only once, so it is copied into a list and handed to the
        // superclass as a new enumeration.
        List<Object> all = Collections.list(criteria);
        if (_switchOn && fromCanvas(all)) {
            super.processStimulus(Collections.enumeration(all));
        } else {
            // While the behaviour is off or the event is from another canvas, it only re-arms the
            // wakeup, so it keeps listening without moving anything.
            wakeupOn(mouseCriterion);
        }
    }

    /** 最後のマウスイベントが受け付けるキャンバスのものか */
    private boolean fromCanvas(List<Object> criteria) {
        for (Object wakeup : criteria) {
            // Only the first AWT wakeup is checked; with no canvas set, or with no such wakeup,
            // every event is accepted.
            if (canvas != null && wakeup instanceof WakeupOnAWTEvent) {
                AWTEvent[] events = ((WakeupOnAWTEvent) wakeup).getAWTEvent();
                return events.length == 0 || events[events.length - 1].getSource() == canvas;
            }
        }
        return true;
    }

    /** 視点が動いた分だけ、カメラの回転中心も動かす */
    public void transformChanged(Transform3D transform) {
        Vector3d now = new Vector3d();
        transform.get(now);
        if (centerOfCameraRotation != null) {
            Transform3D center = new Transform3D();
            centerOfCameraRotation.getTransform(center);
            Vector3d c = new Vector3d();
            center.get(c);
            // The centre moves by now − last; going from (0,0,0) to (1,0,0) shifts it one unit in
            // x.
            c.add(now);
            c.sub(lastTranslation);
            center.setTranslation(c);
            centerOfCameraRotation.setTransform(center);
        }
        lastTranslation.set(now);
        if (f3d != null) {
            f3d.update2DPoints();
        }
    }
}
