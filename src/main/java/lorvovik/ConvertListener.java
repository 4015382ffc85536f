/*
 * Runs a file conversion through DVControl. It prints each non-null encoder name to standard
 * output, then asks for input and output files through InOutSelectDialog and passes them to
 * convert. On a DVException it shows an error dialog whose message and title come from the
 * resource bundle, and then frees DV resources with freeDV.
 */
package lorvovik;

import javax.swing.JOptionPane;

import util.DVControl;
import util.DVException;
import util.InOutSelectDialog;
import util.Resources;

class ConvertListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    ConvertListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
       String[] encoders = DVControl.getEncoders();

     // Null slots in the encoder array are skipped rather than printed.
     for (int i = 0; i < encoders.length;){
         if( encoders[i] != null )
             System.out.println( encoders[i] );
        i++;
     }

        InOutSelectDialog d = new InOutSelectDialog( owner.mainFrame );
        d.show();
        // Any status other than OK_OPTION returns before the conversion starts.
        if (d.getStatus() != InOutSelectDialog.OK_OPTION) return;

        try {
            DVControl.convert( d.getInFile(), d.getOutFile() );
        } catch( DVException ex ) {
            JOptionPane.showMessageDialog(owner.mainFrame,
                                           Resources.textBundle.getString(unscramble("")),
                                           Resources.textBundle.getString(unscramble("")),
                                           JOptionPane.ERROR_MESSAGE);
            // The DV release happens here only on the failure path.
            DVControl.freeDV();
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
      // Example: index 8 gives 8 % 5 = 3, key 16.
      switch (index % 5) {
         case 0: return 97;
         case 1: return 31;
         case 2: return 121;
         case 3: return 16;
         default: return 117;
      }
   }
}
