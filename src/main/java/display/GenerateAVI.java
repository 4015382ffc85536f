/*
 * Writes rendered frames to an AVI file through JMF. A push data source hands frames one at a time
 * from nextImage to a Processor, and the Processor's output goes to a DataSink. The calling thread
 * blocks on waitSync through configure, realize and the end of writing, and the JMF listener
 * callbacks wake it. Frames stop at the total count, when the images run out, or when the stop
 * flag is set.
 */
package display;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.ImageToBuffer;
import javax.swing.JOptionPane;

/**
 * 3D 表示のコマ（BufferImageArray）を JMF で AVI ファイルに書き出す。
 */
public class GenerateAVI implements ControllerListener, DataSinkListener {

    private BufferImageArray images;
    private URL output;
    private String encoding;
    private int frameRate = 30;
    private BodyTrajManipulatePanel parent;
    private JOptionPane optionPane;
    private int totalFrame;
    /**
     * Volatile because the stop request and the frame pump run on different threads.
     */
    private volatile boolean stopSaving = false;

    /**
     * The lock and monitor that the listener callbacks notify.
     */
    private final Object waitSync = new Object();
    /**
     * stateOK goes false on a resource-unavailable event; fileDone and fileOK are set by the data
     * sink events.
     */
    private boolean stateOK = true;
    private boolean fileDone = false;
    private boolean fileOK = true;

    public void setBufferedImageArray(BufferImageArray images) {
        this.images = images;
    }

    /** 書き出し先と、使う映像の形式（その符号化名で始まる文字列。空なら AVI で使える最初のもの） */
    public void init(URL output, String encoding) {
        this.output = output;
        this.encoding = encoding;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setParent(BodyTrajManipulatePanel parent) {
        this.parent = parent;
    }

    public void setOptionPane(JOptionPane pane) {
        optionPane = pane;
    }

    public void setTotalFrame(int totalFrame) {
        this.totalFrame = totalFrame;
    }

    public void setStopSavingFlag(boolean stop) {
        stopSaving = stop;
    }

    /** AVI に書ける映像の形式 */
    public Format[] getSupportedFormats() {
        Processor p = null;
        try {
            // A 16×16 source with no owner starts no frame thread; it exists only to ask which
            // formats the AVI container accepts.
            p = Manager.createProcessor(new ImageDataSource(new Dimension(16, 16), null));
            p.addControllerListener(this);
            p.configure();
            if (!waitForState(p, Processor.Configured)) return new Format[0];
            p.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.MSVIDEO));
            return p.getTrackControls()[0].getSupportedFormats();
        } catch (Exception e) {
            e.printStackTrace();
            return new Format[0];
        } finally {
            if (p != null) p.close();
        }
    }

    /** 全てのコマを書き出す。中止されたらそこで止める */
    public boolean generate() {
        ImageDataSource source = null;
        Processor p = null;
        try {
            // With an owner, the stream starts its pump thread here.
            source = new ImageDataSource(new Dimension(images.getWidth(), images.getHeight()), this);
            p = Manager.createProcessor(source);
            p.addControllerListener(this);
            p.configure();
            if (!waitForState(p, Processor.Configured)) return false;
            p.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.MSVIDEO));
            TrackControl tc = p.getTrackControls()[0];
            Format[] formats = tc.getSupportedFormats();
            if (formats.length == 0) return false;
            Format chosen = formats[0];
            for (int i = 0; i < formats.length; i++) {
                // A format matches when the encoding string starts with that format's encoding
                // name, ignoring case; the last match wins, and formats[0] is used when nothing
                // matches or the string is empty.
                if (encoding != null && encoding.length() > 0 && encoding.regionMatches(true, 0, formats[i].getEncoding(), 0, formats[i].getEncoding().length())) {
                    chosen = formats[i];
                }
            }
            tc.setFormat(chosen);
            p.realize();
            if (!waitForState(p, Processor.Realized)) return false;
            DataSink sink = Manager.createDataSink(p.getDataOutput(), new MediaLocator(output));
            sink.addDataSinkListener(this);
            sink.open();
            p.start();
            sink.start();
            // Blocks until the sink reports end of stream or an error.
            waitForFileDone();
            sink.close();
            // A stopped run counts as failed even though the file was closed.
            return fileOK && !stopSaving;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Ending the stream also ends its pump thread, whatever way generate exits.
            if (source != null) source.streams[0].ended = true;
            if (p != null) {
                p.removeControllerListener(this);
                p.close();
            }
        }
    }

    private boolean waitForState(Processor p, int state) {
        // Waits until the processor reaches the state or a resource error arrives; an interrupt
        // gives false.
        synchronized (waitSync) {
            try {
                while (p.getState() < state && stateOK) waitSync.wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return stateOK;
    }

    private void waitForFileDone() {
        // An interrupt ends the wait early and writing continues as if done.
        synchronized (waitSync) {
            try {
                while (!fileDone) waitSync.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void controllerUpdate(ControllerEvent evt) {
        if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent) {
            synchronized (waitSync) {
                waitSync.notifyAll();
            }
        } else if (evt instanceof ResourceUnavailableEvent) {
            synchronized (waitSync) {
                stateOK = false;
                waitSync.notifyAll();
            }
        } else if (evt instanceof EndOfMediaEvent) {
            // At end of media the processor is stopped; the sink then reports end of stream.
            evt.getSourceController().stop();
        }
    }

    public void dataSinkUpdate(DataSinkEvent evt) {
        if (evt instanceof EndOfStreamEvent || evt instanceof javax.media.datasink.DataSinkErrorEvent) {
            synchronized (waitSync) {
                // An error still sets fileDone so generate stops waiting, but it makes the result
                // false.
                if (evt instanceof javax.media.datasink.DataSinkErrorEvent) fileOK = false;
                fileDone = true;
                waitSync.notifyAll();
            }
        }
    }

    /** 次のコマ。無くなったか中止されたら null */
    BufferedImage nextImage(int index) {
        // Returns null once stopped, at totalFrame, or when no images remain, which ends the
        // stream.
        if (stopSaving || index >= totalFrame || !images.isRemained()) return null;
        BufferedImage image = images.getCurrentBufferImage();
        images.next();
        if (optionPane != null) {
            // Progress is shown with a 1-based index, for example "3 / 100" for index 2.
            optionPane.setMessage((index + 1) + " / " + totalFrame);
        }
        return image;
    }

    int getFrameRate() {
        return frameRate;
    }

    /** コマを1本の映像として渡すデータソース */
    static class ImageDataSource extends PushBufferDataSource {
        private final ImageSourceStream[] streams;

        ImageDataSource(Dimension size, GenerateAVI owner) {
            streams = new ImageSourceStream[] {new ImageSourceStream(size, owner)};
        }

        public void setLocator(MediaLocator source) {
        }

        public MediaLocator getLocator() {
            return null;
        }

        public String getContentType() {
            return ContentDescriptor.RAW;
        }

        public void connect() {
        }

        public void disconnect() {
        }

        public void start() {
        }

        public void stop() {
        }

        public PushBufferStream[] getStreams() {
            return streams;
        }

        public Time getDuration() {
            return DURATION_UNKNOWN;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }

    static class ImageSourceStream implements PushBufferStream, Runnable {
        private final GenerateAVI owner;
        private final VideoFormat format;
        private javax.media.protocol.BufferTransferHandler handler;
        private int index = 0;
        private volatile boolean ended = false;

        ImageSourceStream(Dimension size, GenerateAVI owner) {
            this.owner = owner;
            float rate = owner == null ? 30 : owner.getFrameRate();
            // 32-bit packed RGB in an int array, one int per pixel, so the largest frame is width
            // × height ints.
            format = (VideoFormat) new javax.media.format.RGBFormat(size, size.width * size.height, Format.intArray, rate,
                    32, 0x00FF0000, 0x0000FF00, 0x000000FF);
            if (owner != null) {
                new Thread(this).start();
            }
        }

        public void read(Buffer buf) throws IOException {
            // After the end, every read returns end of media again and does not call nextImage.
            BufferedImage image = ended ? null : owner.nextImage(index);
            if (image == null) {
                ended = true;
                buf.setEOM(true);
                buf.setOffset(0);
                buf.setLength(0);
                return;
            }
            Buffer b = ImageToBuffer.createBuffer(image, format.getFrameRate());
            buf.copy(b);
            buf.setSequenceNumber(index);
            // Timestamps are in nanoseconds: at 30 fps, index 3 gives 100,000,000.
            buf.setTimeStamp((long) (index * (1e9 / format.getFrameRate())));
            // Every frame is marked as a key frame.
            buf.setFlags(buf.getFlags() | Buffer.FLAG_KEY_FRAME);
            index++;
        }

        /** 受け手にコマを1つずつ取りに来させる */
        public void run() {
            // Polls about every 5 ms; each transferData call leads the processor to call read for
            // one frame.
            while (!ended) {
                javax.media.protocol.BufferTransferHandler h = handler;
                if (h != null) {
                    h.transferData(this);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public Format getFormat() {
            return format;
        }

        public void setTransferHandler(javax.media.protocol.BufferTransferHandler transferHandler) {
            handler = transferHandler;
        }

        public ContentDescriptor getContentDescriptor() {
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        public long getContentLength() {
            return 0;
        }

        public boolean endOfStream() {
            return ended;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }
}
