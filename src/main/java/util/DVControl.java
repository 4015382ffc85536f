/*
 * Static front end to a native DV device library. It keeps its own connected and started flags,
 * which change only through the wrapper methods: initialiseDV and freeDV update connected, and
 * startDV and stopDV update started. rewDV and ffDV read started to choose between the play-mode
 * and plain wind calls. Native methods called directly, such as stepForward or seekATN, leave both
 * flags unchanged.
 */
package util;

public class DVControl
{
    static boolean connected;
    static boolean started;
    /**
     * Public timecode fields; only the static initialiser here assigns them, setting each to 0.
     */
    public static int t_hr;
    public static int t_min;
    public static int t_sec;
    public static int t_fr;
    public static int t_tn;
    
    static {
        System.loadLibrary("");
        DVControl.connected = false;
        DVControl.started = false;
        DVControl.t_hr = 0;
        DVControl.t_min = 0;
        DVControl.t_sec = 0;
        DVControl.t_fr = 0;
        DVControl.t_tn = 0;
    }
    
    public static boolean initialiseDV() throws DVException {
        try {
            // connected mirrors the native result, so a false return also leaves the class
            // disconnected.
            DVControl.connected = initDV();
            return DVControl.connected;
        }
        catch (DVException ex) {
            // Cleared before rethrowing, so isConnected reports false after a failed
            // initialisation.
            DVControl.connected = false;
            throw ex;
        }
    }
    
    public static void freeDV() {
        closeDV();
        DVControl.connected = false;
    }
    
    public static void startDV() {
        start();
        DVControl.started = true;
    }
    
    public static void stopDV() {
        stop();
        DVControl.started = false;
    }
    
    public static void rewDV() {
        // While started, playRewind is used; with Resources.flag false the method returns there,
        // otherwise it falls through and rewind also runs.
        if (DVControl.started) {
            playRewind();
            if (!Resources.flag) {
                return;
            }
        }
        rewind();
    }
    
    public static void ffDV() {
        // Same choice as rewDV: playFF while started, fastforward when stopped, and both when
        // started with Resources.flag true.
        if (DVControl.started) {
            playFF();
            if (!Resources.flag) {
                return;
            }
        }
        fastforward();
    }
    
    public static boolean isConnected() {
        return DVControl.connected;
    }
    
    public static boolean isStarted() {
        return DVControl.started;
    }
    
    /**
     * Package-private natives; code outside this package reaches the device only through the
     * public wrappers, convert and getEncoders.
     */
    static native boolean initDV() throws DVException;
    
    static native void closeDV();
    
    static native void start();
    
    static native void stop();
    
    static native void stepForward();
    
    static native void stepBackward();
    
    static native void rewind();
    
    static native void fastforward();
    
    static native void playRewind();
    
    static native void playFF();
    
    static native void getTimecode();
    
    static native void seekATN(final int atn);
    
    static native void startRec(final String fileName) throws DVException;
    
    static native void stopRec() throws DVException;
    
    public static native void convert(final String source, final String target) throws DVException;
    
    public static native String[] getEncoders();
}
