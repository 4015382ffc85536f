package display;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import lorraNor.View3DPanel;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * MouseRotate is a Java3D behavior object that lets the user control the
 * orientation of an object by using the mouse.
 */
public class GMouseRotate extends MouseBehavior 
{
   double x_angle, y_angle;
   double x_factor = .005;
   double y_factor = .005;

   private boolean _switchOn = false;


   private MouseBehaviorCallback callback = null;

   /**
    * Switch the effect of the mouse on.
    */
   public void switchOn() 
   {
        _switchOn = true;
   }
  
  
   /**
    * Switch the effect of the mouse off.
    */
   public void switchOff() 
   {
    _switchOn = false;
   }

   /**
    * Returns true if the effect of mouse is enabled.
    */
   public boolean isSwitchOn()
   {
    return _switchOn;
   }  
  
  
  
  
  
   /**
    * Constructor
    */
   public GMouseRotate(TransformGroup transformGroup) 
   {
      super(transformGroup);
   }

   /**
    * Creates a default mouse rotate behavior.
    */
   public GMouseRotate()
   {
      super(0);
   }

   /**
    * Creates a default mouse rotate behavior with the specified gestureMask.
    */
   public GMouseRotate(int gestureMask) 
   {
      super(gestureMask);
   }

   Frame3D f3d;
   public void setFrame3D(Frame3D f3d)
   {
    this.f3d=f3d;
   }

   private View3DPanel v3d;
   public void setView3DPanel(View3DPanel v3d)
   {
    this.v3d=v3d;
   }

   public void initialize() 
   {
      super.initialize();
      x_angle = 0;
      y_angle = 0;

      if(BodyTrajManipulatePanel.a==0)
      {
        // flag 2: invert the input
        if ((flags & 2) == 2) 
        {
          invert = true;
          x_factor *= -1;
          y_factor *= -1;

        }
       }
       else
       {
         y_factor*=-1;

       }
   }

   /**
    * Returns the x-axis rotation angle factor of this Rotate behavior.
    */ 
   public double getXFactor() 
   { 
      return x_factor; 
   }

   /**
    * Returns the y-axis rotation angle factor of this Rotate behavior.
    */ 
   public double getYFactor() 
   { 
      return y_factor; 
   }

   /**
    * Sets the rotational factor of this Rotate behavior.
    * @param factor the new rotation factor
    */
   public void setFactor(double factor) 
   {
      y_factor = x_factor = factor;
   }

   /**
    * Sets the rotational factors for both the x-axis and y-axis 
    * of this Rotate behavior.
    * @param xFactor the new rotation factor for x-axis
    * @param yFactor the new rotation factor for y-axis
    */
   public void setFactor(double xFactor, double yFactor) 
   {
      x_factor = xFactor;
      y_factor = yFactor;
   }


   /**
    * Sets the transform group that holds the center of the camera rotation.
    */
   TransformGroup centerOfCameraRotation;
   public void setTrans(TransformGroup centerOfCam)
   {
   	centerOfCameraRotation=centerOfCam;
   }

   /**
    * Transform of the center of the camera rotation, reused on each drag.
    */
   Transform3D trans = new Transform3D();

   public void processStimulus( Enumeration criteria ) {
           WakeupCriterion wakeup;
           AWTEvent[] events;
           MouseEvent evt;
           boolean buttonPressed= false ;
           boolean buttonOneOnly = false ;
           int bID = 0;
           boolean r = false ;

    if(BodyTrajManipulatePanel.a==0)
   	{
           while( criteria.hasMoreElements() ) {
               wakeup = ( WakeupCriterion )criteria.nextElement();
               if( wakeup instanceof WakeupOnAWTEvent ) {
                   events = ( ( WakeupOnAWTEvent )wakeup ).getAWTEvent();
                   if( events.length > 0 ) {
                       evt = ( MouseEvent )events[events.length - 1];
                       processMouseEvent( evt );
                       buttonPressed = ( buttonPress ) ? true : false ;
                       // flag 1: manual wakeup
                       buttonOneOnly = ( ( ( flags & 1 ) != 0 ) ) ? true : false ;
                       bID = evt.getID();
                       r = ( _switchOn ) ? true : false ;

                       if( ( ( buttonPressed && !buttonOneOnly ) || // button press without manual wakeup

                              ( wakeUp && buttonOneOnly ) ) && // manually awoken
                                r ) 
                       {   
                           if( ( bID == MouseEvent.MOUSE_DRAGGED ) && !evt.isControlDown() && !evt.isShiftDown() ) 
                           {  
                                x = evt.getX();
                                y = evt.getY();
                                int dx_abs = x - x_last;
                                int dy_abs = y - y_last;
                                if( !reset ) 
                                {
                                  x_angle = ( double )-dy_abs * y_factor;
                                  y_angle = ( double )-dx_abs * x_factor;
                                  transformX.rotX( x_angle );
                                  transformY.rotY( y_angle );
                                  centerOfCameraRotation.getTransform(trans);
                                  Vector3d translation=new Vector3d();
                                  trans.get(translation);
                                  
                                  //calculate the bodies offset to the view
                                  transformGroup.getTransform( currXform );
                                  Vector3d bodyOrigin=new Vector3d();
                                  currXform.get(bodyOrigin);
                                  bodyOrigin.sub(translation);


                                  Matrix3d mc=new Matrix3d();
                                  currXform.get(mc);

                                  //setze die Transformation um cameraRotation Center
                                  currXform.setTranslation(translation);
                                  

			                      Transform3D inverseRotCenterTransform=new Transform3D(currXform);
                                  inverseRotCenterTransform.invert();
                                  inverseRotCenterTransform.transform(bodyOrigin);
                                  inverseRotCenterTransform.invert();

                                  //calculate new Body offset;
                                  Transform3D newBodyOffset = new Transform3D();
                                  mc.setIdentity();
                                  newBodyOffset.set(mc);
                                  newBodyOffset.setTranslation(bodyOrigin);

                              
                                  Transform3D centerOffset = new Transform3D();
                                  centerOffset.setTranslation(translation);
                                  
                                  currXform.set(mc);
                                  currXform.mul(centerOffset);
                                  currXform.mul(transformY);
                                  currXform.mulInverse(centerOffset);
                    
                                  currXform.mul(inverseRotCenterTransform);
                            
                                  currXform.mul(transformX);
                    
                                  currXform.mul( currXform, newBodyOffset );

                                  trans.mul(transformY);
                                  trans.mul(transformX);
                                  centerOfCameraRotation.setTransform( trans );

                                  transformGroup.setTransform( currXform );
                                  transformChanged( currXform );

                                  if( callback != null )
                                        callback.transformChanged( 1, currXform );
                              } 
                              else 
                              {
                                 reset = false;
                              }
                              x_last = x;
                              y_last = y;
                          }
                          else if( bID == MouseEvent.MOUSE_PRESSED ) 
                          {
                             x_last = evt.getX();
                             y_last = evt.getY();
                          }
                      }


                   }
               }
           }
           if(f3d!=null)
           {
            f3d.update2DPoints();
           }
           if(v3d!=null)
           {
            v3d.update2DPoints();
           }
           wakeupOn( mouseCriterion );
   	}
   	else
       {
           while( criteria.hasMoreElements() ) {
               wakeup = ( WakeupCriterion )criteria.nextElement();
               if( wakeup instanceof WakeupOnAWTEvent ) {
                   events = ( ( WakeupOnAWTEvent )wakeup ).getAWTEvent();
                   break;
               }
           }
           wakeupOn( mouseCriterion );
       }
   }

   // Empty hook, subclasses may override it
   public void transformChanged( Transform3D transform ) {
   }

   public void setupCallback( MouseBehaviorCallback callback ) {
     this.callback = callback;
   }


}
