/*
 * Holds one key frame: a list of point coordinates, its time, a fixed segment index and that
 * segment's 3D coordinate.
 */
package lorvovik;

import java.util.ArrayList;

import javax.vecmath.Point3f;

public class DataKeyFrame{

  ArrayList pointCoordinates;
  double time;
  int fixSegment;
  Point3f fixCoordinate;


  public DataKeyFrame(ArrayList pointCoordinates, double time, int fixSegment, Point3f fixCoordinate ) {
      // The references are stored as given and the getters return them directly, so changes the
      // caller makes show up in the key frame.
      this.pointCoordinates = pointCoordinates;
      this.time = time;
      this.fixSegment = fixSegment;
      this.fixCoordinate = fixCoordinate;

  }

  public Point3f getFixCoordinate(){
    return fixCoordinate;
  }

  public int getFixSegment(){
    return fixSegment;
  }

  public ArrayList getPointCoordinates(){
    return pointCoordinates;
  }

  public double getTime(){
    return time;
  }

  public String toString(){
    // The text covers time, segment and points but not fixCoordinate; a null point list throws
    // here.
    return zkmToString("") + time + zkmToString("") + fixSegment + zkmToString("") + pointCoordinates.toString() ;
  }

  // Decodes a string constant stored XOR-scrambled.
  private static String zkmToString(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 121; break;
        case 1: key = 112; break;
        case 2: key = 44; break;
        case 3: key = 104; break;
        default: key = 121; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
