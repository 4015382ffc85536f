/*
 * On an action, reads the check state of axisSwitchMenuItem and shows or hides the axes of every
 * entry in frame.topPoints. It then sets _tbLocalAxis to the same state, so the toggle button
 * matches the menu item.
 */
package display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame3D$30
  implements ActionListener
{
  Frame3D$30(Frame3D parent)
  {
    frame = parent;
  }

  public void actionPerformed(ActionEvent event)
  {
    boolean state = frame.axisSwitchMenuItem.getState();
    if (state)
    {
      for (int i = 0; i < frame.topPoints.length; i++) {
        frame.topPoints[i].showAxises();
      }
    }
    else
    {
      for (int i = 0; i < frame.topPoints.length; i++) {
        frame.topPoints[i].hideAxises();
      }
    }

    frame._tbLocalAxis.setSelected(state);
  }

  private final Frame3D frame;
}
