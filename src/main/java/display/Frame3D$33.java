/*
 * Passes the event's action command string to bodyTrajManipulatePanel.changeCharacter, so the
 * source's command text becomes the argument.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$33
  implements ActionListener
{
  Frame3D$33(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    frame.bodyTrajManipulatePanel.changeCharacter(event.getActionCommand());
  }

  private final Frame3D frame;
}
