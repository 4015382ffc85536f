/*
 * Opens a movie file with a JMF processor, shows the frame at a chosen time, and hands that frame
 * with its time to the main window or the body manager. The constructor starts configuration, then
 * blocks until the controller listener reports prefetch done or an error, or ten seconds pass. The
 * listener drives configure, realize and prefetch in turn, then looks up the grabbing and
 * positioning controls. Afterwards getImage seeks and grabs a frame, prefetchImage records it and
 * updates label and slider, and getImageKeyFrame packages the current image and time.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.control.FrameGrabbingControl;
import javax.media.control.FramePositioningControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * 動画ファイルのウィンドウ。JMF の Processor でコマを取り出し、
 * 選んだコマをメインウィンドウ（またはボディマネージャ）に渡す。
 */
public class MovieFileOpenFrame extends PlayerFrame {

    MainFrame mainFrame;

    /**
     * Set only by the body-manager constructor; whether it is null decides which '>>' button init
     * builds.
     */
    BodyManagerFrame bodyManagerFrame;

    Processor processorCurrent;

    /**
     * Looked up once prefetch completes; getImage returns null while it is null.
     */
    FrameGrabbingControl frameGrab;

    /**
     * Optional: when the processor offers none, getImage seeks by media time instead.
     */
    FramePositioningControl framePositioningControl;

    /**
     * Becomes true on PrefetchCompleteEvent, not on RealizeCompleteEvent, and is written under
     * this window's lock so the waiting constructor wakes.
     */
    private boolean realized = false;

    /**
     * Set by any ControllerErrorEvent so the constructor's wait ends early.
     */
    private boolean failed = false;

    /**
     * Time of the last prefetchImage request, kept even when no image could be grabbed.
     */
    private float currentTime = 0;

    private Image currentImage = null;

    private final JLabel imageLabel = new JLabel();

    /**
     * Positions 0 to 1000 stand for the whole movie length, not for frame numbers.
     */
    private final JSlider slider = new JSlider(0, 1000, 0);

    private final File file;

    /** メインウィンドウ用 */
    public MovieFileOpenFrame(MainFrame mainFrame, File file) throws Exception {
        // Fields are set before init because init reads bodyManagerFrame to choose the button.
        this.mainFrame = mainFrame;
        this.file = file;
        init();
    }

    /** ボディマネージャ用 */
    public MovieFileOpenFrame(MainFrame mainFrame, BodyManagerFrame bodyManagerFrame, File file) throws Exception {
        this.mainFrame = mainFrame;
        this.bodyManagerFrame = bodyManagerFrame;
        this.file = file;
        init();
    }

    private void init() throws Exception {
        setTitle(file.getName());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(imageLabel, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(slider, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        if (bodyManagerFrame == null) {
            JButton toMain = new JButton(">>");
            toMain.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ImageKeyFrame imageKeyFrame = getImageKeyFrame();
                    // Moves the main window's time slider to the time of the frame last grabbed
                    // here.
                    mainFrame.getMainPanel().getTimeSlider().setActiveTime(imageKeyFrame.getTime(), true);
                    mainFrame.show();
                    mainFrame.repaint();
                }
            });
            buttons.add(toMain);
        } else {
            JButton toBodyManager = new JButton(">>");
            toBodyManager.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    bodyManagerFrame.getBodyPanelFront().setImageKeyFrame(getImageKeyFrame());
                    bodyManagerFrame.show();
                    bodyManagerFrame.repaint();
                }
            });
            buttons.add(toBodyManager);
        }
        south.add(buttons, BorderLayout.EAST);
        getContentPane().add(south, BorderLayout.SOUTH);
        slider.addChangeListener(e -> {
            // Only user drags seek; the setValue in prefetchImage does not mark the value as
            // adjusting, so it does not loop back here. Example: a 20 s movie with the slider at
            // 250 seeks to 20 × 250 / 1000 = 5 s.
            if (slider.getValueIsAdjusting()) {
                setTime((float) (getMovieLength() * slider.getValue() / slider.getMaximum()));
            }
        });
        imageLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Any click on the image leaves full-screen mode.
                setFullScreen(false);
            }
        });
        imageLabel.setPreferredSize(new Dimension(320, 240));

        processorCurrent = Manager.createProcessor(new MediaLocator(file.toURI().toURL()));
        processorCurrent.addControllerListener(new ControllerListener() {
            public void controllerUpdate(ControllerEvent event) {
                // Errors only set the flag; the constructor then closes the processor and throws.
                if (event instanceof ControllerErrorEvent) {
                    synchronized (MovieFileOpenFrame.this) {
                        failed = true;
                        MovieFileOpenFrame.this.notifyAll();
                    }
                }
                if ((event instanceof ConfigureCompleteEvent)) {
                    // A null content descriptor makes the processor render its tracks itself
                    // rather than produce an output data source, so it can serve as a Player.
                    processorCurrent.setContentDescriptor(null);
                    TrackControl[] trackControls = processorCurrent.getTrackControls();
                    for (int i = 0; i < trackControls.length; i++) {
                        if ((trackControls[i].getFormat() instanceof VideoFormat)) {
                            trackControls[i].setEnabled(true);
                            // Stored as seconds per frame: 25 fps gives 0.04.
                            frameRate = 1.0F / ((VideoFormat) trackControls[i].getFormat()).getFrameRate();
                            // A rate of 1 fps or less, zero or negative lands outside this range,
                            // and 1/30 s is used instead.
                            if ((frameRate <= 0.0F) || (frameRate >= 1.0F))
                                frameRate = 0.033333335F;
                        } else {
                            trackControls[i].setEnabled(false);
                        }
                    }
                    // Each completion event starts the next step: configure, then realize, then
                    // prefetch.
                    processorCurrent.realize();
                }
                if ((event instanceof RealizeCompleteEvent))
                    processorCurrent.prefetch();
                if ((event instanceof PrefetchCompleteEvent)) {
                    // Controls from any earlier prefetch are dropped before the new ones are
                    // looked up.
                    frameGrab = null;
                    framePositioningControl = null;
                    System.gc();
                    frameGrab = ((FrameGrabbingControl) processorCurrent.getControl(FrameGrabbingControl.class.getName()));
                    framePositioningControl = ((FramePositioningControl) processorCurrent.getControl(FramePositioningControl.class.getName()));
                    synchronized (MovieFileOpenFrame.this) {
                        realized = true;
                        MovieFileOpenFrame.this.notifyAll();
                    }
                    try {
                        // Shows the frame at the trajectory's first key frame time; if that lookup
                        // or the grab throws, the window just has no initial image.
                        float keyFrameTime = mainFrame.getMainPanel().getBodyTrajManipulatePanel().getBodyTraj().getKeyFrameTime(0);
                        prefetchImage(keyFrameTime, true);
                    } catch (Exception e) {
                    }
                }
            }
        });
        processorCurrent.configure();
        // wait(100) releases this lock so the listener can set realized or failed; the loop polls
        // every 100 ms until either is set or the 10000 ms deadline passes.
        synchronized (this) {
            long end = System.currentTimeMillis() + 10000;
            while (!realized && !failed && System.currentTimeMillis() < end) {
                wait(100);
            }
        }
        // A timeout and an error end the same way: the processor is closed and construction fails.
        if (!realized) {
            processorCurrent.close();
            throw new Exception("JMF cannot play " + file);
        }
        pack();
    }

    public Player getPlayer() {
        return processorCurrent;
    }

    public boolean isIsRealized() {
        return realized;
    }

    /** 動画の長さ（秒） */
    public double getMovieLength() {
        // Zero before the processor exists; otherwise the duration JMF reports, in seconds.
        return processorCurrent == null ? 0 : processorCurrent.getDuration().getSeconds();
    }

    /** 時刻 t のコマの画像 */
    public synchronized Image getImage(float t) {
        if (!realized || frameGrab == null) {
            return null;
        }
        // Frame-accurate seek when possible: the time is mapped to a frame number first.
        if (framePositioningControl != null) {
            framePositioningControl.seek(framePositioningControl.mapTimeToFrame(new Time((double) t)));
        } else {
            processorCurrent.setMediaTime(new Time((double) t));
        }
        Buffer buffer = frameGrab.grabFrame();
        // A missing frame or one without a format gives null instead of an image.
        if (buffer == null || buffer.getFormat() == null) {
            return null;
        }
        return new BufferToImage((VideoFormat) buffer.getFormat()).createImage(buffer);
    }

    /** 時刻 t のコマを取り出し、show ならウィンドウに表示する */
    public synchronized void prefetchImage(float t, boolean show) {
        // Time and image are updated together under this lock so getImageKeyFrame sees a matching
        // pair.
        currentTime = t;
        final Image image = getImage(t);
        currentImage = image;
        if (show && image != null) {
            // Label and slider are changed on the Swing event thread, since this also runs from
            // the JMF listener.
            SwingUtilities.invokeLater(() -> {
                imageLabel.setIcon(new ImageIcon(image));
                double length = getMovieLength();
                // Skipped at zero length to avoid dividing by it; t = 5 in a 20 s movie puts the
                // slider at 250.
                if (length > 0) {
                    slider.setValue((int) (slider.getMaximum() * t / length));
                }
            });
        }
    }

    public void setTime(float t) {
        prefetchImage(t, true);
    }

    public synchronized ImageKeyFrame getImageKeyFrame() {
        return new ImageKeyFrame(currentImage, currentTime);
    }

    public ImageKeyFrame getImageKeyFrame(double t) {
        prefetchImage((float) t, true);
        return getImageKeyFrame();
    }

    public ImageKeyFrame getImageKeyFrame(float t) {
        return getImageKeyFrame((double) t);
    }

    /** 全画面表示。画像をクリックすると戻る */
    public void setFullScreen(boolean full) {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Without full-screen support the call does nothing.
        if (device.isFullScreenSupported()) {
            device.setFullScreenWindow(full ? this : null);
        }
    }

    public void dispose() {
        // JMF resources are released before the window itself is disposed.
        if (processorCurrent != null) {
            processorCurrent.close();
        }
        super.dispose();
    }
}
