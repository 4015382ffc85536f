/*
 * Captures rendered frames from a Canvas3D's off-screen buffer, one image per call, while the
 * remained flag stays true. The flag turns false when the renderer stops or when next() gets false
 * from the BodyTrajManipulatePanel, so setBodyman must be called before next(). Width and height
 * are read from the canvas at construction and are not updated from it afterwards.
 */
package display;

import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.RestrictedAccessException;

public class BufferImageArray {
	boolean remained =true;
	Canvas3D canvas3D;
	int width = 300;
	int height = 300;
	BodyTrajManipulatePanel bodyman;

   public BufferImageArray(Canvas3D c3d){
	  canvas3D = c3d;
	  width = canvas3D.getWidth();
	  height = canvas3D.getHeight();
   }

   public BufferedImage getCurrentBufferImage() throws RestrictedAccessException{  
      if(remained){
       try {
           // A stopped renderer clears the flag, so later calls return null without rendering.
           remained = canvas3D.isRendererRunning();
         if(remained)
           canvas3D.waitForOffScreenRendering();
         canvas3D.renderOffScreenBuffer();
         canvas3D.waitForOffScreenRendering();
       } catch (Exception e) {
         throw new RestrictedAccessException(); 
       }
       return canvas3D.getOffScreenBuffer().getImage();
      }
     // Only reached when the flag was already false on entry.
     return null;
   }
   
   public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
    
    public void setHeight(int height) {
      this.height = height;
    }

    public void setWidth(int width) {
      this.width = width;
    }
    
    
    public boolean isRemained() {
 	   return remained;
    }

    public void setRemained(boolean remained) {
 	   this.remained = remained;
    }



 	public void next(){
    	 remained = bodyman.next();
     }


	public void setBodyman(BodyTrajManipulatePanel bodyman) {
		this.bodyman = bodyman;
	}
    
}
