/*
 * A transparent panel with a labelled key-entry field, a button that pastes clipboard text into
 * it, and a help link. The constructor builds a SeparateField, forwarding the caller's
 * FilledListener, and isFilled, getInstallKey and clear delegate to that field. The nested
 * PasteButton reaches into the panel's clipboard_ and installKey_ to replace the field's text. The
 * mouse handlers open HelpExplore on click and change the cursor of the frame passed to setDialog,
 * which must be called before those handlers run.
 */
package util;

import java.awt.Cursor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public
class InstallKeyPanel extends JPanel implements ClipboardOwner, MouseListener {
    private SeparateField installKey_;  // インストールキー
    /**
     * Captured once in the constructor; PasteButton reads it directly rather than fetching the
     * clipboard on each press.
     */
    private Clipboard clipboard_;
    /**
     * Stays null until setDialog; mouseEntered and mouseExited dereference it and would throw
     * NullPointerException before then.
     */
    private JFrame dialog_;
    private HelpExplore helpExplore;

    public
        InstallKeyPanel( FilledListener filledListener ) {
        clipboard_ = getToolkit().getSystemClipboard();
        // Non-opaque like its inner panels and the paste button, so the parent's background shows
        // through.
        setOpaque(false);

        // インストールキーの設定
        String sepChar = unscramble("");
        installKey_ = new SeparateField( 5, 4, sepChar, filledListener );

        // レイアウト・パネル
        JLabel label = new JLabel( Resources.textBundle.getString(unscramble("")) );
        // Ties the label to the key field for accessibility and mnemonic focus.
        label.setLabelFor( installKey_ );

        JPanel jp2 = new JPanel();
        jp2.setLayout( new TableLayout( 1, 2 ) );
        jp2.setOpaque( false );
        jp2.add( label );
        jp2.add( installKey_ );

        JPanel jp3 = new JPanel();
        jp3.setLayout( new ColumnLayout() );
        jp3.setOpaque( false );
        jp3.add( jp2 );
        // The empty labels take slots in jp3 between the key row, the paste button and the second
        // label.
        jp3.add( new JLabel( "" ) );

        // The panel is passed twice: once as the holder of the field to fill and once as the
        // ClipboardOwner handed to getContents.
        PasteButton pasteButton = new PasteButton( this, this );
        jp3.add( pasteButton );
        jp3.add( new JLabel( "" ) );
        JLabel label2 = new JLabel( Resources.textBundle.getString(unscramble("")) );
        jp3.add(label2);
        add( jp3 );

        helpExplore = new HelpExplore(this);
        // The help address comes from the bundle; HelpExplore.show opens it when the panel is
        // clicked.
        helpExplore.setURL(Resources.textBundle.getString(unscramble("")));
    }

    public
        boolean isFilled() {
        return installKey_.isFilled();
    }

    public
        String getInstallKey() {
        return installKey_.getText();
    }

    public
        void clear() {
        installKey_.clear();
    }

    public
        void lostOwnership( Clipboard clipboard, Transferable transferable ) {
    }

    public
        void setDialog( JFrame dialog ) { dialog_ = dialog; }


    // クリップボードからのペーストボタンクラス
    static
        class PasteButton extends JButton implements ActionListener {
        /**
         * Being nested in InstallKeyPanel, this class may read the panel's private clipboard_ and
         * installKey_.
         */
        private final InstallKeyPanel keyPanel;
        ClipboardOwner owner_;
        public
            PasteButton( InstallKeyPanel keyPanel,
                         ClipboardOwner owner ) {
            // The unqualified unscramble call resolves to the nested class's own method, so it
            // uses the key cycle 65, 5, 1, 29, 61, not the outer one.
            super( Resources.textBundle.getString(unscramble("")) );
            this.keyPanel = keyPanel;
            setOpaque( false );
            owner_ = owner;
            addActionListener( this );
        }
        public
            void actionPerformed(ActionEvent e) {
            // getContents returns null when the clipboard is empty, and the press is then ignored.
            Transferable data = keyPanel.clipboard_.getContents( owner_ );
            if( data == null ) return;
            try {
                // getTransferData throws when the contents are not text; the catch returns and
                // leaves the field untouched. Otherwise setText replaces the whole field.
                Object text =
                    data.getTransferData( DataFlavor.stringFlavor );
                keyPanel.installKey_.setText((String)text);
            } catch(Exception ex) {
                return;
            }
        }

        // 難読化された文字列を復号する
        private static String unscramble(String text) {
            char[] textChars = text.toCharArray();
            int i = 0;
            while (i < textChars.length) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 61;
                    break;
                }
                // Each character is XORed with the key for its position modulo 5; position 6 gives
                // 6 % 5 = 1 and key 5.
                textChars[i] ^= key;
                i++;
            }
            return new String(textChars);
        }
    }

    //ヘルプサポート
    public void mouseClicked(MouseEvent e) {
        // Any click on a component using this listener opens the help target; press and release
        // are ignored.
        helpExplore.show();
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        // The cursor is changed on the frame from setDialog, not on this panel, so it covers the
        // whole window while the pointer is inside.
        dialog_.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent e) {
        dialog_.setCursor(Cursor.getDefaultCursor());
    }

    // 難読化された文字列を復号する
    private static String unscramble(String text) {
        char[] textChars = text.toCharArray();
        int i = 0;
        while (i < textChars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 55;
                break;
            case 1:
                key = 96;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 18;
                break;
            default:
                key = 66;
                break;
            }
            // Same position-modulo-5 XOR as the nested version, with the outer cycle 55, 96, 85,
            // 18, 66.
            textChars[i] ^= key;
            i++;
        }
        return new String(textChars);
    }

}
