/*
 * Passes each action event straight to saveMovie_actionPerformed on the frame given at
 * construction.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$28
  implements ActionListener
{
  Frame3D$28(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    frame.saveMovie_actionPerformed(event);
  }

  private final Frame3D frame;
}
