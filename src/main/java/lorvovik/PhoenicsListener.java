/*
 * Opens a new PhoenicsSettingDialog on the main frame when the body trajectory's t0() differs from
 * tf(). Otherwise it shows an error dialog with bundle texts, parented to null. The unscramble
 * helper here uses an outer and an inner loop and XORs one character per outer pass.
 */
package lorvovik;

import display.BodyTraj;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import util.Resources;

class PhoenicsListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    PhoenicsListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent e)
    {
        BodyTraj trj = owner.mainPanel.getBodyTrajManipulatePanel().getBodyTraj();
        if (trj.t0()!=trj.tf())
            (new PhoenicsSettingDialog(owner.mainFrame)).show();
	else
		JOptionPane.showMessageDialog(null, Resources.textBundle.getString(unscramble("")), Resources.textBundle.getString(unscramble("")), JOptionPane.ERROR_MESSAGE);
    }
   // Reverses the XOR scrambling of the resource key strings.
   private static String unscramble(String enscrambled){
      char[] cA = enscrambled.toCharArray();
     int i = 0;
     boolean wasUnscrambled = cA.length != 1;
     while(true) {
        // worker aliases cA and idx copies i, so the XOR writes the same slot that keyAt(i) is
        // computed for.
        char[] worker = cA;
        int idx = i;
        while (true) {
           if (wasUnscrambled){
               if (i < cA.length) {
                  wasUnscrambled = false;
               } else {
                  return new String(cA);
               }
           } else {
              worker[idx] = (char)(worker[idx] ^ keyAt(i));
              i++;
              wasUnscrambled = true;
              // The break leaves only the inner loop; the outer loop re-enters it with a fresh
              // idx, and the next inner pass checks the bound.
              break;
           }
        }
     }
   }
   // XOR key, cycling every five characters.
   private static int keyAt(int index){
      // Example: index 3 gives key 16, and index 13 gives 13 % 5 = 3, also key 16.
      switch (index % 5) {
         case 0: return 9;
         case 1: return 30;
         case 2: return 64;
         case 3: return 16;
         default: return 24;
      }
   }
}
