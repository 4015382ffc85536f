/*
 * Moves the owning frame's media processor through its setup states, with each completion event
 * starting the next step: configure leads to realize, and realize leads to prefetch. After
 * configuration, only video tracks stay enabled and the per-frame duration is stored. After
 * prefetch, the frame-grabbing and positioning controls are fetched and the image at the first key
 * frame time is loaded. Nothing here starts the configure step, so that must happen elsewhere.
 */
package lorvovik;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.control.FrameGrabbingControl;
import javax.media.control.FramePositioningControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;

class MovieFileOpenFrame$3
  implements ControllerListener
{
  private final MovieFileOpenFrame this$0;

  MovieFileOpenFrame$3(MovieFileOpenFrame frame)
  {
    this.this$0 = frame; } 
  public void controllerUpdate(ControllerEvent event) {
    if ((event instanceof ConfigureCompleteEvent)) {
      this.this$0.processorCurrent.setContentDescriptor(null);
      TrackControl[] trackControls = this.this$0.processorCurrent.getTrackControls();
      for (int i = 0; i < trackControls.length; i++) {
        if ((trackControls[i].getFormat() instanceof VideoFormat)) {
          trackControls[i].setEnabled(true);
          ((PlayerFrame)this.this$0).frameRate = 1.0F / ((VideoFormat)trackControls[i].getFormat()).getFrameRate();
          // The stored value is seconds per frame (1 / fps), so 25 fps gives 0.04. A rate of 0
          // gives infinity and any rate of 1 fps or below gives 1 or more; both fall back to 1/30
          // s.
          if ((this.this$0.frameRate <= 0.0F) || (this.this$0.frameRate >= 1.0F))
            this.this$0.frameRate = 0.033333335F; 
        }
        else
        {
          trackControls[i].setEnabled(false);
        }
      }
      this.this$0.processorCurrent.realize();
    }
    if ((event instanceof RealizeCompleteEvent))
      this.this$0.processorCurrent.prefetch();
    if ((event instanceof PrefetchCompleteEvent)) {
      // Both fields are cleared first, so a failed getControl lookup leaves null in them rather
      // than a control from an earlier processor.
      this.this$0.frameGrab = null;
      this.this$0.framePositioningControl = null;

      System.gc();
      this.this$0.frameGrab = ((FrameGrabbingControl)this.this$0.processorCurrent.getControl(zkmToString("")));
      this.this$0.framePositioningControl = ((FramePositioningControl)this.this$0.processorCurrent.getControl(zkmToString("")));
      // Any exception while reading the first key frame time or loading its image is discarded,
      // and this call then loads no image.
      try {
        float keyFrameTime = this.this$0.mainFrame.getMainPanel().getBodyTrajManipulatePanel().getBodyTraj().getKeyFrameTime(0);
        this.this$0.prefetchImage(keyFrameTime, true);
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * XORs each character with one of five keys chosen by its index modulo 5, with index 4 taking
   * the default branch; applying it twice restores the input.
   */
  private static String zkmToString(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    int key;

    while (i < length) {
      switch (i % 5) {
      default:
        key = 19; break;
      case 1:
        key = 30; break;
      case 2:
        key = 71; break;
      case 3:
        key = 47; break;
      case 0:
        key = 5; break;
      }
      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }

    return new String(chars);
  }
}
