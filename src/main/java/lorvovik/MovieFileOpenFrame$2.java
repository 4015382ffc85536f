/*
 * Button handler that gives the owning frame's current key frame to the body manager's front body
 * panel, then shows and repaints that window.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MovieFileOpenFrame$2
  implements ActionListener
{
  private final MovieFileOpenFrame this$0;

  MovieFileOpenFrame$2(MovieFileOpenFrame frame)
  {
    this.this$0 = frame; } 
  public void actionPerformed(ActionEvent event) { this.this$0.bodyManagerFrame.getBodyPanelFront().setImageKeyFrame(this.this$0.getImageKeyFrame());
    this.this$0.bodyManagerFrame.show();
    this.this$0.bodyManagerFrame.repaint();
  }
}
