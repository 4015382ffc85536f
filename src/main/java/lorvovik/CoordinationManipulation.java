/*
 * Static helpers that measure and reshape sets of 2D points, accepting either java.awt.Point or
 * vecmath Point2f. Bounding-rectangle methods find the minimum corner in one pass and the farthest
 * extent in a second pass. Scale, translate and move methods change each point in place, choosing
 * the branch by runtime type. Objects of any other type are skipped without error.
 */
package lorvovik;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.vecmath.Point2f;

public class CoordinationManipulation {
	
	public CoordinationManipulation() {
		
	}
	
	//Pointの頂点に囲まれた四角形を生成する。
	public static Rectangle calculateBoundedRectangle(Collection pointCollection) {
		// Starts at MAX_VALUE so any point lowers it; an empty collection yields a rectangle at
		// MAX_VALUE with zero size. Every element must be a Point or the cast fails. Example:
		// (2,5),(7,1),(4,9) give corner (2,1), width 5, height 8.
		int coorLeftPosX = Integer.MAX_VALUE;
		int coorLeftPosY = Integer.MAX_VALUE;
		Iterator it = pointCollection.iterator();
		while(it.hasNext()) {
			Point coor = (Point)it.next();
			if (coorLeftPosX > coor.x) {
				coorLeftPosX = coor.x;
			}
			if (coorLeftPosY > coor.y) {
				coorLeftPosY = coor.y;
			}
		}
		int width = 0;
		int height = 0;
		it = pointCollection.iterator();
		while(it.hasNext()) {
			Point coor = (Point)it.next();
			if(coor.x > coorLeftPosX +width ) {
				width = coor.x - coorLeftPosX ;
			}
			if (coor.y > coorLeftPosY + height) {			
				height = coor.y - coorLeftPosY;  
			}
		}
		return new Rectangle(coorLeftPosX, coorLeftPosY, width, height);
	}

	//Point2fの頂点に囲まれた四角形を生成する。
	public static Rectangle2D.Float calculateBoundedRectangle2D(Collection pointCollection) {
		// Same two passes for Point2f; an empty collection gives a corner at Float.MAX_VALUE and
		// zero size.
		float coorLeftPosX = Float.MAX_VALUE;
		float coorLeftPosY = Float.MAX_VALUE;
		Iterator it = pointCollection.iterator();
		while(it.hasNext()) {
			Point2f coor = (Point2f)it.next();
			if (coorLeftPosX > coor.x) {
				coorLeftPosX = coor.x;
			}
			if (coorLeftPosY > coor.y) {
				coorLeftPosY = coor.y;
			}
		}
		float width = 0;
		float height = 0;
		it = pointCollection.iterator();
		while(it.hasNext()) {
			Point2f coor = (Point2f)it.next();
			if(coor.x > coorLeftPosX +width ) {
				width = coor.x - coorLeftPosX ;
			}
			if (coor.y > coorLeftPosY + height) {			
				height = coor.y - coorLeftPosY;  
			}
		}
		return new Rectangle2D.Float(coorLeftPosX, coorLeftPosY, width, height);
	}
	
	//基準がoriginになる相似変換を行う。
	public static void scaleAll(Enumeration pointEnumeration, float scaleOffset) {

      // Consumes the enumeration, which cannot be walked again afterwards.
      while(pointEnumeration.hasMoreElements()) {
        Object coor = pointEnumeration.nextElement();
        scaleOne(coor ,scaleOffset);
      }

    }

    public static void scaleAll(Enumeration pointEnumeration, Object originCoor,  float scaleOffset) {

      while(pointEnumeration.hasMoreElements()) {
        Object coor = pointEnumeration.nextElement();
        scaleOne(coor , originCoor , scaleOffset);
      }

    }

	public static void scaleAll(Collection pointCollection, float scaleOffset) {

	  // Scales through the collection's iterator, changing the elements but not the collection
	  // itself.
	  Iterator it = pointCollection.iterator();
      while(it.hasNext()) {
        Object coor = it.next();
        scaleOne(coor ,scaleOffset);
      }

    }

    public static void scaleAll(Collection pointCollection, Object originCoor,  float scaleOffset) {

      Iterator it = pointCollection.iterator();
	  while(it.hasNext()) {
        Object coor = it.next();
        scaleOne(coor , originCoor , scaleOffset);
      }

    }
	
	/**
	 * Scales about (0,0); for Point the cast truncates toward zero, so (3,-5) times 0.5 becomes
	 * (1,-2).
	 */
	public static void scaleOne(Object coor, float scaleOffset) {
 	  if (coor instanceof Point) {
		Point coorPoint = (Point)coor;
		coorPoint.x =  (int)(coorPoint.x * scaleOffset);
		coorPoint.y =  (int)(coorPoint.y * scaleOffset);
	  } else if (coor instanceof Point2f) {
		Point2f  coorPoint = (Point2f)coor;
		coorPoint.x =  (coorPoint.x * scaleOffset);
		coorPoint.y =  (coorPoint.y * scaleOffset);
	  }
    }

    /**
     * Scales each coordinate's distance from originCoor, which must have the same type as coor or
     * the cast fails. Example: origin (10,10), point (14,6), factor 2 gives (18,2).
     */
    public static void scaleOne(Object coor, Object originCoor,  float scaleOffset) {
 	  if (coor instanceof Point) {
		Point coorPoint = (Point)coor;
		Point originCoorPoint = (Point)originCoor;
		coorPoint.x = (int)(originCoorPoint.x + (coorPoint.x - originCoorPoint.x) * scaleOffset);
		coorPoint.y = (int)(originCoorPoint.y + (coorPoint.y - originCoorPoint.y) * scaleOffset);
	  } else if (coor instanceof Point2f) {
		Point2f  coorPoint = (Point2f)coor;
		Point2f  originCoorPoint = (Point2f)originCoor;
		coorPoint.x = (originCoorPoint.x + (coorPoint.x - originCoorPoint.x) * scaleOffset);
		coorPoint.y = (originCoorPoint.y + (coorPoint.y - originCoorPoint.y) * scaleOffset);
	  }
    }
    
    /**
     * Integer offsets are widened to float for Point2f elements.
     */
    public static void translateAll(Enumeration pointEnumeration, int shiftOffsetX, int shiftOffsetY) {

      while(pointEnumeration.hasMoreElements()) {
        Object coor = pointEnumeration.nextElement();
        translateOne(coor ,shiftOffsetX , shiftOffsetY);
      }

    }

    /**
     * Relative shift: the offsets are added to the current position.
     */
    public static void translateOne(Object coor, int shifttOffsetX, int shiftOffsetY) {
	  if (coor instanceof Point) {
		Point coorPoint = (Point)coor;
		coorPoint.x +=  shifttOffsetX;
		coorPoint.y +=  shiftOffsetY;
	  } else if (coor instanceof Point2f) {
		Point2f  coorPoint = (Point2f)coor;
		coorPoint.x += (float)shifttOffsetX;
		coorPoint.y += (float)shiftOffsetY;
	  }
    }

    /**
     * Absolute placement: the two values replace the coordinates, whatever the parameter names
     * say.
     */
    public static void moveOne(Object coor, int shiftOffsetX, int shiftOffsetY) {
	  if (coor instanceof Point) {
		Point coorPoint = (Point)coor;
		coorPoint.x = shiftOffsetX;
		coorPoint.y = shiftOffsetY;
	  } else if (coor instanceof Point2f) {
		Point2f  coorPoint = (Point2f)coor;
		coorPoint.x = (float)shiftOffsetX;
		coorPoint.y = (float)shiftOffsetY;
	  }
    }

}
