package lorvovik;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.net.URL;

/**
 * Diese Klasse ist ein Canvas zur Darstellung von Image Objekten.
 */

public class ImageArea extends Canvas
        {
/**
 * Das zu zeichnende Image.
 */
private Image image = null;

private Insets insetsBorder = new Insets(6, 6, 6, 6);

/**
 * Konstruiere ein neues ImageArea Canvas.
 *
 * @param image
 *            Das darzustellende Image.
 */
public ImageArea(Image image)
        {
        this.image = image;
        }

/**
 * Setze das zu zeichnende Image.
 *
 * @param image
 *            Das darzustellende Image.
 */
public void setImage(Image image)
        {
        this.image = image;
        }

/**
 * Setze den Rand des Canvas.
 *
 * @param left
 *            Linker Rand.
 * @param top
 *            Oberer Rand.
 * @param right
 *            Rechter Rand.
 * @param bottom
 *            Unterer Rand.
 */
public void setInsets(int left, int top, int right, int bottom)
        {
        insetsBorder.left = left;
        insetsBorder.top = top;
        insetsBorder.right = right;
        insetsBorder.bottom = bottom;
        }

/**
 * Die Methode paint zeichnet das Image.
 *
 * @param g
 *            Das Graphics Object zum Zeichnen in den Canvas.
 */
public void paint(Graphics g)
        {

        // Berechne den verwendbaren Platz innerhalb des Canvas.
        Dimension area = super.getSize();
        area.width -= insetsBorder.left + insetsBorder.right;
        area.height -= insetsBorder.top + insetsBorder.bottom;
        // Zeichne das Image.
        g.drawImage(image, insetsBorder.left, insetsBorder.top, area.width,
                area.height, this);
        }

/**
 * Die Methode getPreferredSize liefert die bevorzugte Größe des Canvas
 * zurück. Dies ist die Image Größe zuzüglich der definierten Ränder.
 *
 * @return Bevorzugte Größe.
 */
public Dimension getPreferredSize()
        {
        Dimension d = null;

        if (image == null) {
            d = new Dimension(0, 0);

            } else {
            d = new Dimension(image.getWidth(this), image.getHeight(this));
            }

        d.width += insetsBorder.left + insetsBorder.right;
        d.height += insetsBorder.top + insetsBorder.bottom;

        return d;
        }

/**
 * Laden eines Images definiert durch einen Ressourcenpfad.
 *
 * @param strLocation
 *            Ort des zu ladenen Images.
 *
 * @return Image Objekt, im Fehlerfall null.
 */
public static Image loadImage(String strLocation)
        {

        Image image = null;

        // Benutze das Defaulttoolkit.
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        if (strLocation == null) return null;

        if (!strLocation.startsWith(unscramble(""))) strLocation = unscramble("") + strLocation;

        try

        {

            Class cls = Class.forName(unscramble(""));
            URL url = cls.getResource(strLocation);
            if (url == null) return null;
            Object urlContents = url.getContent();
            if (urlContents instanceof ImageProducer) {
                image = toolkit.createImage((ImageProducer) urlContents);

                } else if (urlContents instanceof BufferedInputStream) {
                BufferedInputStream bis = (BufferedInputStream) urlContents;
                int nSize = bis.available();
                byte[] buffer = new byte[nSize];
                bis.read(buffer);
                image = toolkit.createImage(buffer);
                }

            } catch (Exception e) {
            }

        return image;
        }

/**
 * Diese Methode lädt ein Image Objekt und wenn gewünscht
 * blockiert sie bis das Image geladen ist.
 *
 * @param strLocation
 *            Ort des zu ladenden Images.
 * @param oberserver
 *            Observer für das Laden.
 * @param wait
 *            true, wenn auf das Laden gewartet werden soll.
 *
 * @return Das ImageObject.
 */
public static Image loadImage(String strLocation, Component oberserver,
        boolean wait)
        {

        Image image = loadImage(strLocation);

        // Wenn Wartezustand, dann warte bis das Image geladen ist.
        if (image != null && wait) {
            MediaTracker tracker = new MediaTracker(oberserver);
            tracker.addImage(image, 1001);
            try {
                tracker.waitForID(1001);

                } catch (Exception e) {

                }
            }

        return image;
        }

// XORs each character with a key cycling over five values
private static String unscramble(String str) { char[] cs = str.toCharArray(); int len = cs.length; for (int i = 0, x; i<len;) { do{x = cs[i]; x ^= ((i%5)==0? '[': ((i%5)==1? '4': ((i%5)==2? 'X': ((i%5)==3? 0x34: 0x73)))); cs[i] = (char) x; i++; if (len != 0) break; else i = len;}while(true); } return new String(cs); }

}
