/*
 * On an action, reads the check state of replBodyMenuItem and applies it as box mode to both
 * _pbody and bodyTrajManipulatePanel.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$29
  implements ActionListener
{
  Frame3D$29(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    boolean state = frame.replBodyMenuItem.getState();
    frame._pbody.setBoxMode(state);
    frame.bodyTrajManipulatePanel.setBoxMode(state);
  }

  private final Frame3D frame;
}
