/*
 * Supplies JMF with a push-buffer source holding one live stream, tracked by a connected flag and
 * a started flag. connect() must come before start(), and getStreams() must run before start() or
 * stop() reaches the stream, because only getStreams() creates the LiveStream those methods drive.
 * stop() and disconnect() reverse start() and connect(), and disconnect() stops a running stream
 * first.
 */
package util;

import javax.media.protocol.ContentDescriptor;
import java.io.IOException;

import javax.media.Duration;
import javax.media.Time;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class CustomDataSource extends PushBufferDataSource
{
    protected boolean connected;
    /**
     * Nothing in this class assigns it after the constructor, so getDuration reports
     * DURATION_UNKNOWN.
     */
    protected Time duration;
    protected LiveStream stream;
    protected LiveStream[] streams;
    protected boolean started;
    /**
     * With the empty array set here, getControl finds no match and returns null for any name.
     */
    protected Object[] controls;
    protected String contentType;
    
    public CustomDataSource() {
        this.controls = new Object[0];
        this.started = false;
        // Declares raw, unformatted content.
        this.contentType = ContentDescriptor.RAW;
        this.connected = false;
        this.duration = Duration.DURATION_UNKNOWN;
        this.streams = null;
        this.stream = null;
    }
    
    public String getContentType() {
        final boolean a = Resources.flag;
        String contentType = this.contentType;
        if (a) {
            return contentType;
        }
        // When not connected, a message goes to System.err and null is returned; when
        // Resources.flag is true, the field is returned without this check.
        if (!this.connected) {
            System.err.println(decodeString(""));
            return null;
        }
        contentType = this.contentType;
        return contentType;
    }
    
    public void connect() throws IOException {
        final boolean a = Resources.flag;
        boolean connected = this.connected;
        if (!a) {
            // Connecting twice is harmless: the flag is simply left true.
            if (connected) {
                return;
            }
        }
        this.connected = true;
    }
    
    public void disconnect() {
        try {
            if (!Resources.flag) {
                if (this.started) {
                    this.stop();
                }
            }
        }
        catch (IOException ex) {}
        this.connected = false;
    }
    
    public void start() throws IOException {
        final boolean a = Resources.flag;
        boolean connected = this.connected;
        if (!a) {
            if (!connected) {
                // Throws an unchecked Error, not the declared IOException, when start() comes
                // before connect().
                throw new Error(decodeString(""));
            }
            connected = this.started;
        }
        // An already started source returns here, so the stream is started once per stop/start
        // cycle.
        if (connected) {
            return;
        }
        this.started = true;
        this.stream.start(true);
    }
    
    public void stop() throws IOException {
        final boolean a = Resources.flag;
        boolean connected = this.connected;
        if (!a) {
            // stop() on a source that is not connected or not started returns without touching the
            // stream.
            if (!connected) {
                return;
            }
            connected = this.started;
        }
        if (!connected) {
            return;
        }
        this.started = false;
        this.stream.start(false);
    }
    
    public Object[] getControls() {
        return this.controls;
    }
    
    public Object getControl(final String name) {
        final boolean a = Resources.flag;
        try {
            // name must be a fully qualified class name; a lookup failure is caught below and
            // gives null.
            final Class<?> forName = Class.forName(name);
            final Object[] controls = this.getControls();
            int i = 0;
            while (i < controls.length) {
                if (!a) {
                    if (forName.isInstance(controls[i])) {
                        return controls[i];
                    }
                    ++i;
                    continue;
                }
                // When Resources.flag is true and there is at least one control, the Class object
                // itself is returned instead of a control.
                return forName;
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public Time getDuration() {
        return this.duration;
    }
    
    public PushBufferStream[] getStreams() {
        if (!Resources.flag) {
            // Created once: the same LiveStream is stored in both streams and stream, so start()
            // and stop() drive the stream that consumers receive, and later calls return the same
            // array.
            if (this.streams == null) {
                this.streams = new LiveStream[1];
                this.stream = (this.streams[0] = new LiveStream());
            }
        }
        return this.streams;
    }
    
    // Reverses the XOR obfuscation applied to string constants.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int beginIndex = 0;
        while (beginIndex < length) {
            final char c = charArray[beginIndex];
            char c2 = '\0';
            // Key repeats every five positions; index 3 gives '\n', and remainder 4 uses the
            // default 'b'.
            switch (beginIndex % 5) {
                default: {
                    c2 = 'b';
                    break;
                }
                case 0: {
                    c2 = '7';
                    break;
                }
                case 1: {
                    c2 = ',';
                    break;
                }
                case 2: {
                    c2 = 'u';
                    break;
                }
                case 3: {
                    c2 = '\n';
                    break;
                }
            }
            charArray[beginIndex] = (char)(c ^ c2);
            ++beginIndex;
        }
        return new String(charArray);
    }
}
