/*
 * Opens DV through the DVApp returned by getDVApp. It stores that DVApp on the main frame, passes
 * it the main frame, opens DV and shows it. On a DVException the stack trace is printed and the
 * exception message is compared with four unscrambled strings; each match shows an error dialog
 * whose message and title are bundle texts. Whatever the message, DV resources are then freed with
 * freeDV and the DVApp is hidden.
 */
package lorvovik;

import javax.swing.JOptionPane;

import util.DVApp;
import util.DVControl;
import util.DVException;
import util.Resources;

class OpenDvListener implements java.awt.event.ActionListener
{

    private final MainFrame owner;

    OpenDvListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        try {
            // The result is stored in the owner's field, so the main frame keeps the reference
            // after this call returns.
            owner.dvapp = DVApp.getDVApp();
            owner.dvapp.setMainFrame( owner.mainFrame );
            owner.dvapp.openDV();
            owner.dvapp.show();
        } catch( DVException ex ) {
            ex.printStackTrace();
           // These are separate if statements, not else-if, so every comparison runs, and a
           // message that matches none of them produces no dialog.
           if (ex.getMessage().equals(unscramble(""))) {
               JOptionPane.showMessageDialog(owner.mainFrame,
                                             Resources.textBundle.getString(unscramble("")),
                                             Resources.textBundle.getString(unscramble("")),
                                             JOptionPane.ERROR_MESSAGE);
           }
           if (ex.getMessage().equals(unscramble(""))) {
               JOptionPane.showMessageDialog(owner.mainFrame,
                                             Resources.textBundle.getString(unscramble("")),
                                             Resources.textBundle.getString(unscramble("")),
                                             JOptionPane.ERROR_MESSAGE);
          }
          if (ex.getMessage().equals(unscramble(""))) {
               JOptionPane.showMessageDialog(owner.mainFrame,
                                             Resources.textBundle.getString(unscramble("")),
                                             Resources.textBundle.getString(unscramble("")),
                                             JOptionPane.ERROR_MESSAGE);
          }
          if (ex.getMessage().equals(unscramble(""))) {
              JOptionPane.showMessageDialog(owner.mainFrame,
                                            Resources.textBundle.getString(unscramble("")),
                                            Resources.textBundle.getString(unscramble("")),
                                            JOptionPane.ERROR_MESSAGE);
         }
         // Cleanup runs after the message checks on every failure path, whether or not a dialog
         // was shown.
         DVControl.freeDV();
         owner.dvapp.hide();
      }
   }
   // Reverses the XOR scrambling of the resource key strings.
   private static String unscramble(String enscrambled){
      char[] chArr = enscrambled.toCharArray();
      int i = 0;
      while (i < chArr.length) {
         chArr[i] = (char)(chArr[i] ^ keyAt(i));
         i++;
      }
      return new String(chArr);
   }
   // XOR key, cycling every five characters.
   private static int keyAt(int index){
      // Example: index 10 gives 10 % 5 = 0, key 105.
      switch (index % 5) {
         case 0: return 105;
         case 1: return 120;
         case 2: return 50;
         case 3: return 37;
         default: return 84;
      }
   }
}
