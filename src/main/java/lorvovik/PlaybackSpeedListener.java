/*
 * Keeps the playback speed slider's label and the preview frame rate in OptionParameters in step:
 * each change to animationPlayingSpeed writes the slider's integer value into both.
 */
package lorvovik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PlaybackSpeedListener implements ChangeListener {

    private final VariousParamSettingPanel panel;

    PlaybackSpeedListener(VariousParamSettingPanel panel) {
        this.panel = panel;
    }

    /** stateChanged.
     * @param e un ChangeEvent.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // The label text is the slider's current value followed by the result of decode.
        panel.animationPlayingSpeedLabel.setText("" + panel.animationPlayingSpeed.getValue() + decode(""));
        // The stored value is bounded by the slider's range, 0 to 100 as set up in
        // VariousParamSettingPanel.
        panel.params.setPreviewFramerate(panel.animationPlayingSpeed.getValue()) ;
    }

    /** Déchiffre une chaîne intégrée (XOR avec une clé de période 5). */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Each character is XORed with a key chosen by its index modulo 5, so the key sequence
        // repeats every five characters and applying decode twice returns the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
