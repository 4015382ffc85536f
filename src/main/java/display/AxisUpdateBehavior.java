/*
 * Keeps the given axis TransformGroup at a fixed spot near the lower-left corner of the canvas
 * while the camera moves. The constructor sets up a wakeup on changes to the camera's
 * TransformGroup. initialize places the axis once and arms that wakeup, and each processStimulus
 * call places it again and re-arms. Placement maps a pixel 50 pixels in from the left and bottom
 * edges through the canvas's image-plate-to-world transform, and writes the result as the axis
 * group's translation.
 */
package display;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnTransformChange;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class AxisUpdateBehavior extends Behavior {

  private WakeupCriterion event;

  private TransformGroup refAxisTransform = null;
  private Canvas3D refCanvas;

  public final static int __AXIS_UPDATE__ = 100;

  public AxisUpdateBehavior(TransformGroup axisTransformGroup, TransformGroup camTransGroup, Canvas3D canvas) {
    event = new WakeupOnTransformChange(camTransGroup);
    refAxisTransform = axisTransformGroup;
    refCanvas = canvas;
  }

  public void initialize() {
    _updateAxis();
    wakeupOn(event);
  }

  public void processStimulus(Enumeration criteria) {
    int bv = BodyTrajManipulatePanel.a;
    while (criteria.hasMoreElements()) {
      WakeupCriterion theEvent = (WakeupCriterion) criteria.nextElement();
      if (!(theEvent instanceof WakeupOnTransformChange))
        continue;
      _updateAxis();
      if (bv != 0)
        return;
      if (bv != 0)
        break;
    }
    // Java 3D wakeups fire once, so the criterion must be set again after each stimulus or later
    // camera moves would not reach this behavior.
    wakeupOn(event);
  }

  private void _updateAxis() {
    Transform3D axisTransform = new Transform3D();
    refCanvas.getImagePlateToVworld(axisTransform);

    Point3d point = new Point3d();
    Transform3D imageplate2vWorldTf = new Transform3D();
    Transform3D newFcOfRotationTf = new Transform3D();
    Dimension canvasSize = refCanvas.getSize();
    int k = 50;
    Vector3d newFcOfRotation = new Vector3d();
    // AWT pixel rows grow downward, so on a 600-pixel-high canvas this is pixel (50, 550).
    refCanvas.getPixelLocationInImagePlate(k, canvasSize.height - k, point);
    refCanvas.getImagePlateToVworld(imageplate2vWorldTf);
    imageplate2vWorldTf.transform(point);
    newFcOfRotation.set(point);
    newFcOfRotationTf.set(newFcOfRotation);
    refAxisTransform.setTransform(newFcOfRotationTf);
  }

}
