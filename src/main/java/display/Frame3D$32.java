/*
 * Every action event calls show() on the frame's helpExplore object.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$32
  implements ActionListener
{
  Frame3D$32(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    frame.helpExplore.show();
  }

  private final Frame3D frame;
}
