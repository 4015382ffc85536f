/*
 * Button listener that forwards each action event to jButton1_actionPerformed, which collects the
 * options and hides the dialog.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionChooser$1
  implements ActionListener
{
  private final OptionChooser this$0;

  OptionChooser$1(OptionChooser chooser)
  {
    this.this$0 = chooser; } 
  public void actionPerformed(ActionEvent event) { this.this$0.jButton1_actionPerformed(event); }

}
