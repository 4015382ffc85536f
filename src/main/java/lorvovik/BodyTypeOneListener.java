/*
 * Sets the first top segment's body type to the string returned by unscramble, then has the first
 * top 3D point of the polygon body's frame update its body scale.
 */
package lorvovik;

import core.SegmentPoint;

class BodyTypeOneListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    BodyTypeOneListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        SegmentPoint[] sp = SegmentPoint.getTopSegments();
        sp[0].setBodyType(unscramble(""));

        display.Frame3D f = owner.mainPanel.getBodyTrajManipulatePanel().getPolygonBody().getFrame3D();
        gui3d.SegmentPointTop3D _sp[] = f.getTopPoints();
        _sp[0].updateBodyScale();
    }
   // Reverses the XOR scrambling of the body type strings.
   private static String unscramble(String enscrambled){
      char[] cA = enscrambled.toCharArray();
      int i = 0;
      // Two states alternate. In the true state, i is checked against the length and the method
      // returns once it is done. In the false state, cA[i] is XORed with keyAt(i) and i advances.
      // Starting in the false state for one-character input still handles every index exactly
      // once.
      boolean wasUnscrambled = cA.length != 1;
      while(true) {
         if (wasUnscrambled){
            if (i < cA.length) {
	           wasUnscrambled = false;
	        } 
	        else {
	           return new String(cA);
            }
         } 
	     else {
            cA[i] = (char)(cA[i] ^ keyAt(i));
			i++;
			wasUnscrambled = true;
	     }
      }
   }
   // XOR key, cycling every five characters.
   private static int keyAt(int index){
      // Example: index 7 gives 7 % 5 = 2, key 62.
      switch (index % 5) {
         case 0: return 33;
         case 1: return 100;
         case 2: return 62;
         case 3: return 43;
         default: return 79;
      }
   }
}
