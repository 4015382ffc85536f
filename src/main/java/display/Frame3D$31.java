/*
 * On an action, passes the check state of floorMenuItem to simpleFloor.switchFloor on the frame.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$31
  implements ActionListener
{
  Frame3D$31(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    boolean state = frame.floorMenuItem.getState();
    frame.simpleFloor.switchFloor(state);
  }

  private final Frame3D frame;
}
