/*
 * Stand-in for com.sun.image.codec.jpeg, which the JDK no longer has: the members that
 * util.Utils calls, handing on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
