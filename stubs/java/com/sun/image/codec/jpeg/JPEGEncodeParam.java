/*
 * Stand-in for com.sun.image.codec.jpeg (see JPEGCodec): the encoding quality.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
