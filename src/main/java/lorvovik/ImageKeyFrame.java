/*
 * Holds a mutable pair of an image and a time value, kept in package-visible fields and exposed
 * through getters and setters.
 */
package lorvovik;

import java.awt.Image;

public class ImageKeyFrame {

    Image image;
    double time;

    public ImageKeyFrame(Image image, double time) {
        this.image = image;
        this.time = time;
    }

    public Image getImage() {
        return image;
    }

    public double getTime() {
        return time;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setTime(double time) {
        this.time = time;
    }

}
