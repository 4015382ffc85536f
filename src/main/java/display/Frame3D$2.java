/*
 * Toggle button labelled with the given text; its tooltip appears at its top-right corner instead
 * of near the cursor.
 */
package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

class Frame3D$2 extends JToggleButton
{

   Frame3D$2( Frame3D frame,  String text )
   {
      super( text );
   }

   public Point getToolTipLocation(MouseEvent event)
   {
      return new Point(getWidth(), 0);
   }
}
