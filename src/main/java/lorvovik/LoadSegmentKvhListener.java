/*
 * Writes a message produced by unscramble to standard error, then calls the main frame's
 * loadSegmentRelPosFromKvh.
 */
package lorvovik;

class LoadSegmentKvhListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    LoadSegmentKvhListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
    	System.err.println(unscramble(""));
        owner.loadSegmentRelPosFromKvh();
    }
   // Reverses the XOR scrambling of the message strings.
   private static String unscramble(String enscrambled){
      char[] cA = enscrambled.toCharArray();
      int i = 0;
      // The loop starts in the checking state unless the input has one character. Each
      // check-then-XOR round handles one index, and the loop ends when i reaches the length.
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
      // Example: index 9 gives 9 % 5 = 4, the default key 111.
      switch (index % 5) {
         case 0: return 13;
         case 1: return 5;
         case 2: return 86;
         case 3: return 73;
         default: return 111;
      }
   }
}
