/*
 * Builds the dialog on the Swing thread, checks that the number field's panel sits in the centre
 * and the OK button's panel in the south of its BorderLayout, then shows it, types 2.5 and fires
 * OK, expecting that value and a hidden dialog.
 */
package display;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class ChangeValueDialogTest extends TestCase {

    public void testDialogWithHiddenLayoutPositionsOpensAndTakesTheValue() throws Exception {
        Frame owner = new Frame();
        final ChangeValueDialog[] dlg = new ChangeValueDialog[1];
        SwingUtilities.invokeAndWait(() -> dlg[0] = new ChangeValueDialog(owner, "value", 1.0));
        BorderLayout layout = (BorderLayout) dlg[0].getLayout();
        assertSame(dlg[0].tfNumber.getParent(), layout.getLayoutComponent(BorderLayout.CENTER));
        assertSame(dlg[0].btOK.getParent(), layout.getLayoutComponent(BorderLayout.SOUTH));

        SwingUtilities.invokeLater(() -> dlg[0].setVisible(true));
        // Polls at most 100 times 50 ms, about 5 s, for the dialog to appear.
        for (int i = 0; i < 100 && !dlg[0].isShowing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(dlg[0].isShowing());
        SwingUtilities.invokeAndWait(() -> {
            dlg[0].tfNumber.setText("2.5");
            // The action is fired directly with the OK button as source instead of a real click.
            dlg[0].actionPerformed(new ActionEvent(dlg[0].btOK, ActionEvent.ACTION_PERFORMED, ""));
        });
        assertEquals(2.5, dlg[0].getValue(), 0);
        assertFalse(dlg[0].isShowing());
        owner.dispose();
    }
}
