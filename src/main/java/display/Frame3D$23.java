/*
 * Button built without text, whose tooltip is placed at its right edge, level with its top.
 */
package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class Frame3D$23 extends JButton
{

   Frame3D$23( Frame3D frame )
   {
   }

   public Point getToolTipLocation(MouseEvent event)
   {
      return new Point(getWidth(), 0);
   }
}
