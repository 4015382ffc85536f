package lorvovik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AviFrameRateListener implements ChangeListener {

    private final VariousParamSettingPanel panel;

    AviFrameRateListener(VariousParamSettingPanel panel) {
        this.panel = panel;
    }

    /** stateChanged.
     * controle la valeur du jslider qui gère le fps de la vidéo .avi
     * @param e un ChangeEvent.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        panel.aviFrameRateLabel.setText("" + panel.aviFrameRate.getValue() + decode(""));
        panel.params.setAviFrameRate(panel.aviFrameRate.getValue());
    }

    /** Déchiffre une chaîne intégrée (XOR avec une clé de période 5). */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
