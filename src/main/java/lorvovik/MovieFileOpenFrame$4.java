/*
 * Mouse handler: each click it receives calls setFullScreen(false) on the owning frame.
 */
package lorvovik;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MovieFileOpenFrame$4 extends MouseAdapter
{
  private final MovieFileOpenFrame this$0;

  MovieFileOpenFrame$4(MovieFileOpenFrame frame)
  {
    this.this$0 = frame; } 
  public void mouseClicked(MouseEvent event) { this.this$0.setFullScreen(false); }

}
