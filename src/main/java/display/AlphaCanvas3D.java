/*
 * Java 3D canvas that holds animation state flags; startAnimation and stopAnimation only toggle
 * _animationOn, and paint flushes the windowing toolkit after the standard paint.
 */
package display;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;

import javax.media.j3d.Canvas3D;

public class AlphaCanvas3D extends Canvas3D {
  protected boolean _animationOn = false;
  protected boolean _motionInterpolated = false;
  protected boolean takeScreenShot = false;
  protected double _alpha = 0.00;
  protected double _delta = 0.01;
  protected int _frameNum = 0;
  protected boolean _diffOn = true;

  public void startAnimation() {
    _animationOn = true;
  }

  public void stopAnimation() {
    _animationOn = false;
  }

  public AlphaCanvas3D(GraphicsConfiguration gc) {
    super(gc);
  }

  public void paint(Graphics g) {
    super.paint(g);
    // sync pushes pending drawing out to the screen right away, so it is not left buffered after a
    // repaint.
    Toolkit.getDefaultToolkit().sync();
  }

}
