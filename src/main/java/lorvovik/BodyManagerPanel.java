/*
 * Draws the body-editing view in a Swing panel. It fills itself with the background colour from
 * the option parameters, may draw a background image scaled by a zoom factor, and then hands the
 * graphics to a BodyManagerControl to paint the body. The control comes from the owning frame in
 * setBodyManagerFrame, which also routes this panel's mouse events to the control. That call and
 * setOptionParameters must both run before the first paint.
 */
package lorvovik;

import core.SegmentPointTop;

import gui2d.bodymanager.BodyManagerControl;

import gui3d.SegmentPointTop3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class BodyManagerPanel extends JPanel{
    private Image backgroundImage;
    private OptionParameters optionParameters = null;
    /**
     * Scale applied to the background image. No method here changes it, so the image is drawn at
     * its natural size.
     */
    private float currentZoom = 1.0f;
    private Dimension zoomDimension = new Dimension();
    private BodyManagerFrame parent;
    BodyManagerPanel bmp = this;
    BodyManagerControl bmc = null;
    
    public BodyManagerPanel(){
        try {
            this.jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setBodyManagerFrame(BodyManagerFrame frame){
        bmc = frame.refBodyManagerControl;
        parent = frame;
        addMouseListener(bmc.getMouseAdapter());
        addMouseMotionListener(bmc.getMouseAdapter());
    }
    
    @Override
    public void paint(Graphics g_){
        super.paint(g_);
        Graphics2D g = (Graphics2D)g_;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // The incoming colour is saved and restored, so the control starts painting with the
        // colour the graphics arrived with.
        Color bkcolor = g.getColor();
        
        g.setColor(optionParameters.getBackGroundColor());
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(bkcolor);
        
        // When MainFrame.a is true, the background image is skipped and only the control paints
        // over the fill.
        if(MainFrame.a){
            bmc.paint(g);
            return ;
        }
        if(backgroundImage != null){
            
        // The whole source image is stretched into the zoomed size at the top-left corner. For
        // example, a 400×300 image at zoom 1.5 is drawn as 600×450.
        zoomDimension.width = (int)(backgroundImage.getWidth(this) * currentZoom);
        zoomDimension.height = (int)(backgroundImage.getHeight(this) * currentZoom);
        g.drawImage(backgroundImage,0,0,zoomDimension.width,zoomDimension.height,0,0,backgroundImage.getWidth(this),backgroundImage.getHeight(this),this);
        
        }
        bmc.paint(g);
    }
    
    public void setBody(SegmentPointTop top, SegmentPointTop3D topPrevious){
        bmc.setBody(top, topPrevious);
        repaint();
    }
    
    
    public Image getBackgroundImage() {
        return backgroundImage;
    }
    
    public void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        repaint();
    }
    
    /**
     *  背景の画像を消去します。
     */    
    public void clearBackgroundImage(){
        this.backgroundImage = null;
        repaint();
    }
    
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
    
    private void jbInit() throws Exception {
        this.setPreferredSize(new Dimension(500, 500));
    }
    
    /**
     * Slider zoom goes to the control only and leaves currentZoom for the background image
     * unchanged.
     */
    public void changeScaleFromSlider(double d){
        bmc.setZoom(d);
    }
    
    public void setOptionParameters(OptionParameters opm){
        this.optionParameters = opm;
        repaint();
    }
    
    public void setImageKeyFrame(ImageKeyFrame ikf){
        setBackgroundImage(ikf.getImage());
        // The image width is read straight after it is set, so ikf.getImage() must return an image
        // here.
        zoomDimension.width = (int)(backgroundImage.getWidth(this) * currentZoom);
        zoomDimension.height = (int)(backgroundImage.getHeight(this) * currentZoom);
    }
    
}
