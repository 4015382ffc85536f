/*
 * Button handler that moves the main window's time slider to the owning frame's current key frame
 * time, then shows and repaints the main window.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MovieFileOpenFrame$1
  implements ActionListener
{
  private final MovieFileOpenFrame this$0;

  MovieFileOpenFrame$1(MovieFileOpenFrame frame)
  {
    this.this$0 = frame; } 
  public void actionPerformed(ActionEvent event) { ImageKeyFrame imageKeyFrame = this.this$0.getImageKeyFrame();
    this.this$0.mainFrame.getMainPanel().getTimeSlider().setActiveTime(imageKeyFrame.getTime(), true);
    this.this$0.mainFrame.show();
    this.this$0.mainFrame.repaint();
  }
}
