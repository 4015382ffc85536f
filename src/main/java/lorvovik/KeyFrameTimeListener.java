package lorvovik;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

/**
 * Écoute la valeur du jslider qui règle le temps entre deux keyframes.
 */
class KeyFrameTimeListener implements ChangeListener {

    private final VariousParamSettingPanel panel;

    KeyFrameTimeListener(VariousParamSettingPanel panel) {
        this.panel = panel;
    }

    /** Met à jour le label et le paramètre du temps entre keyframes. */
    @Override
    public void stateChanged(ChangeEvent e) {

        panel.timeBetweenLorvovikKeyFrameLabel.setText("" + panel.timeBetweenLorvovikKeyFrame.getValue()
                                                       + Resources.textBundle.getString(decode("")));
        panel.params.setTimeBetweenKeyFrame(panel.timeBetweenLorvovikKeyFrame.getValue());
    }

    /** Déchiffre une chaîne intégrée (XOR avec une clé de période 5). */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
