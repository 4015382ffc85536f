/*
 * Adds an on/off switch to the Java 3D mouse-zoom behaviour and refreshes the 3D frame's 2D points
 * after each zoom.
 */
package display;

import com.sun.j3d.utils.behaviors.mouse.MouseZoom;

import java.util.Enumeration;

import javax.media.j3d.Transform3D;

/**
 * Java 3D の MouseZoom に、GMouseRotate と同じ ON/OFF を加えたもの。
 */
public class GMouseZoom extends MouseZoom {

    private boolean _switchOn = false;

    private Frame3D f3d;

    public GMouseZoom(int flags) {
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

    public void processStimulus(Enumeration criteria) {
        if (_switchOn) {
            super.processStimulus(criteria);
        } else {
            // While off, it only re-arms the wakeup, so events are dropped but the behaviour stays
            // active.
            wakeupOn(mouseCriterion);
        }
    }

    public void transformChanged(Transform3D transform) {
        if (f3d != null) {
            f3d.update2DPoints();
        }
    }
}
