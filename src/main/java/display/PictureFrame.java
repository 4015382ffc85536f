/*
 * An AWT window that shows an image with a caption line below it ending in the seconds value
 * passed to setImage.
 */
package display;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

class PictureFrame extends Frame {
    Image img;
    double sec;

    int width;
    int height;

    /**
     * The window is the image plus 10 pixels of width and 50 of height. AWT returns -1 for a
     * dimension that is not yet known, so the image should be loaded first.
     */
    public void setImage(Image img, double sec) {
        this.img = img;
        this.sec = sec;

        width = this.img.getWidth(this);
        height = this.img.getHeight(this);

        setSize(width + 10, height + 50);
        setVisible(true);

        repaint();
    }


    public void paint(Graphics g) {

        g.drawImage(img, 5, 20, this);


        // The caption baseline sits 20 pixels under the image, inside the 50-pixel margin.
        g.drawString(unscramble("") + sec, 5, height + 40);
    }

    // Decodes an XOR-encoded string literal
    private static String unscramble(String s) {
        // Same position-cycled scheme as the other decoder, with its own five keys.
        char[] chars = s.toCharArray();
        for (int i = 0; (i < chars.length); i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
