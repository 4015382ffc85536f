/*
 * Provides a vertical slider that sets the scale of the selected body part on a BodyClickPanel.
 * Slider positions from 10 to 10000 map linearly onto scales from 0 to twice enlargeScale, and
 * getScaleFromValue and getValueFromScale convert in each direction. Mouse presses, drags and
 * releases push the slider's scale into the panel. The panel's command events pull its current
 * scale back into the slider, so the two stay in step after undo and redo.
 */
package lorvovik;

import gui2d.SegmentPointTop2D;

import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.event.MouseInputAdapter;

import util.Logger;

/**
 *  身体の大きさ変更に使用するスライダーです。
 */
public class BodySizeAdjustmentSlider extends JSlider implements CommandListener{
    /** 位置座標を担当する **/
    private Body2DCoordinateManager body2DManager;
    /** 描画する本体 **/
    private BodyClickPanel panel;
    private static final boolean __DEBUG = true;
    
    private static final int MAXIMUM_VALUE = 10000;
    private static final int MINIMUM_VALUE = 10;
    private static final int ORIENTATION = JSlider.VERTICAL;
    
    /**
     * This is half the scale reached at the top of the slider. Changing it stretches the whole
     * mapping.
     */
    private double enlargeScale = 1.0;
        
    /**
     *  コンストラクタです。
     */
    public BodySizeAdjustmentSlider(BodyClickPanel panel, Body2DCoordinateManager body2DManager) {
        setMaximum(MAXIMUM_VALUE);
        setMinimum(MINIMUM_VALUE);
        setOrientation(ORIENTATION);
        
        this.body2DManager = body2DManager;
        this.panel = panel;
        SliderMouseAdapter sma = new SliderMouseAdapter(this);
        addMouseListener(sma);
        addMouseMotionListener(sma);
        // After this registration, a command being done, undone, redone or reset on the panel
        // moves the slider to the panel's current scale.
        this.panel.addCommandListener(this);
        
        Logger.log(decodeText("") + this.body2DManager.getCurrentScale());
        setValue(getValueFromScale(this.body2DManager.getCurrentScale()));
        
        Logger.log(decodeText("") + getValue());
        repaint();
    }
    
    public void commandDone(CommandEvent e) {
        updateValue();
    }
    
    public void commandUndone(CommandEvent e) {
        updateValue();
    }
    
    public void commandRedone(CommandEvent e) {
        updateValue();
    }
    
    public void commandStateReset(CommandEvent e) {
        updateValue();
        Logger.log(decodeText(""));
    }
     
   /**
    * Reads the panel's current scale into the slider position without writing anything back to the
    * panel.
    */
   public void updateValue(){
      setValue(getValueFromScale(panel.getCurrentScale()));
   } 
    
   /*
    * 現在選択されている部位の倍率をスライダーとパネルに反映します。
    * 選択がない場合は 0.5 を使用します。
    */
    public void update() {
        double scale;
        SegmentPointTop2D top = panel.getTopPoint();
        // Both branches that find a top point read the same scale, so MainFrame.a does not change
        // the result here.
        if (MainFrame.a && top != null) {
            scale = top.getScale();
        }
        else {
            if (top == null) {
                scale = 0.5;
            }
            else {
                top = panel.getTopPoint();
                scale = top.getScale();
            }
        }
        
        setValue(getValueFromScale(scale));
        panel.settingScale(scale);
        updatePanel();
    }
    
    private double getScaleFromValue(int i){
        int maximumValue = getMaximum();
        int minimumValue = getMinimum();
        // With enlargeScale 1, value 5005 gives (4995 / 9990) × 2 = 1.0, and the minimum value 10
        // gives 0.
        double scale = ((double)(i - minimumValue)  / (double)(maximumValue - minimumValue)) * (2.0 * enlargeScale);
        if(! MainFrame.a){
            // When MainFrame.a is false, the result is held at 0.001 or above, so the lowest
            // slider position never produces a zero scale.
            if(scale > 0.001) return scale;
            else return 0.001;
        }
        return scale;
    }
    
    private int getValueFromScale(double scale){
        int maximumValue = getMaximum();
        int minimumValue = getMinimum();
        // The cast truncates toward zero. For example, scale 1.0 with enlargeScale 1 gives 0.5 ×
        // 9990 = 4995, plus 10 = 5005.
        return (int)((scale / (2.0 * enlargeScale)) * (maximumValue - minimumValue)) + minimumValue;
    }
    
    /** 
     *  スライダーの拡大の大きさを指定します。
     *  拡大した場合は値も変更されます。
     */
    public void setEnlargeScale(double s){
        enlargeScale = s;
        // Recomputing the value keeps the panel's scale fixed while the thumb moves. With
        // enlargeScale 2, scale 1.0 maps to 2507 instead of 5005.
        setValue(getValueFromScale(panel.getCurrentScale()));
        repaint();
        panel.repaint();
    }
    
    /**
     *  Body2DCoordinateManager を更新します。
     */
    public void updateBody2DCoordinateManager(Body2DCoordinateManager body2DManager_){
        body2DManager = body2DManager_;
        updateValue();
    }
    
    /*
     *  スライダーの操作に応じてパネルの倍率を設定します。
     */
    public static class SliderMouseAdapter extends MouseInputAdapter{
        private final BodySizeAdjustmentSlider slider;
        
        public SliderMouseAdapter(BodySizeAdjustmentSlider slider) {
            this.slider = slider;
        }
        
        /**
         * A press opens a scale change on the panel at the current position's scale, and
         * mouseReleased closes it with endSetScale. Drags in between update the scale live.
         */
        public synchronized void mousePressed(MouseEvent e){
            slider.panel.beginSetScale(slider.getScaleFromValue(slider.getValue()));
            slider.updatePanel();
        }
        
        public synchronized void mouseDragged(MouseEvent e) {
            if(!MainFrame.a){
                // When MainFrame.a is false, the selected top point gets the scale directly as
                // well as through settingScale.
                if(slider.panel.getTopPoint() != null) slider.panel.getTopPoint().setScale(slider.getScaleFromValue(slider.getValue()));
                }
            slider.panel.settingScale(slider.getScaleFromValue(slider.getValue()));
            slider.updatePanel();
        }
        
        public synchronized void mouseReleased(MouseEvent e){
            if(!MainFrame.a){
                if(slider.panel.getTopPoint() != null) slider.panel.getTopPoint().setScale(slider.getScaleFromValue(slider.getValue()));
                slider.panel.settingScale(slider.getScaleFromValue(slider.getValue()));
            }
            slider.panel.endSetScale();
            slider.updatePanel();
        }
    }
    
    private void updatePanel(){
        panel.infoScaleBar.isInMove = true;
        panel.infoScaleBar.isInMove = false;
        panel.repaint();
    }
    
    
    /**
     * Each character is XORed with one of five fixed keys chosen by its index modulo 5. Applying
     * the method twice therefore restores the input.
     */
    private static String decodeText(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0, length = chars.length; i < length; ++i)
        {
            char key;
            switch (i % 5){
                case 0: key = 104; break;
                case 1: key = 107; break;
                case 2: key = 71; break;
                case 3: key = 29; break;
                default: key = 118; break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
