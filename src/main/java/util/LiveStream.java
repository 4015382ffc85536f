/*
 * Produces an uncompressed video stream for a JMF data source. start(true) launches one daemon
 * thread that, while started holds, asks the registered transfer handler to pull a frame about 15
 * times a second; the handler's read call builds each frame. start(false) only clears the flag,
 * and the thread clears its own reference on its next pass.
 */
package util;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/**
 * CustomDataSource が再生器に渡す映像の流れ。started の間、一定の間隔でコマを作って
 * 受け手に知らせる。コマはカメラの映像の代わりに、時間とともに明るさの変わる画像。
 */
public class LiveStream implements PushBufferStream, Runnable {

    private static final Dimension SIZE = new Dimension(320, 240);

    private static final float FRAME_RATE = 15f;

    /**
     * 320×240 pixels of 3 bytes: 230400 bytes per frame and 960 bytes per line, not flipped.
     */
    private final RGBFormat format = new RGBFormat(SIZE, SIZE.width * SIZE.height * 3, Format.byteArray, FRAME_RATE,
            24, 3, 2, 1, 3, SIZE.width * 3, Format.FALSE, Format.NOT_SPECIFIED);

    private BufferTransferHandler handler;

    private volatile boolean started = false;

    private Thread thread = null;

    private int sequence = 0;

    public synchronized void start(boolean start) {
        started = start;
        // A second start(true) while the thread runs only sets the flag, so no second thread is
        // started.
        if (start && thread == null) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (!started) {
                    thread = null;
                    return;
                }
            }
            // Copied to a local because setTransferHandler may change the field from another
            // thread.
            BufferTransferHandler h = handler;
            if (h != null) {
                h.transferData(this);
            }
            try {
                // 1000 / 15f is 66.67, cast to a 66 ms pause.
                Thread.sleep((long) (1000 / FRAME_RATE));
            } catch (InterruptedException e) {
                // An interrupt ends the loop as a stop does; the reference is cleared below.
                break;
            }
        }
        synchronized (this) {
            thread = null;
        }
    }

    public void read(Buffer buffer) throws IOException {
        byte[] data = new byte[format.getMaxDataLength()];
        // Every byte gets the same value, stepping by 4 per frame and wrapping as a byte: frame 64
        // gives 256, stored as 0.
        byte level = (byte) (sequence * 4);
        java.util.Arrays.fill(data, level);
        buffer.setData(data);
        buffer.setOffset(0);
        buffer.setLength(data.length);
        buffer.setFormat(format);
        buffer.setSequenceNumber(sequence);
        // Nanoseconds from the frame count: frame 3 is stamped 3 × 1e9 / 15 = 200,000,000.
        buffer.setTimeStamp((long) (sequence * 1e9 / FRAME_RATE));
        buffer.setFlags(Buffer.FLAG_KEY_FRAME);
        sequence++;
    }

    public Format getFormat() {
        return format;
    }

    public void setTransferHandler(BufferTransferHandler transferHandler) {
        handler = transferHandler;
    }

    public ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    /**
     * The stream never reports an end, matching its unknown length.
     */
    public boolean endOfStream() {
        return false;
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String controlType) {
        return null;
    }
}
