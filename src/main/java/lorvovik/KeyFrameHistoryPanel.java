/*
 * Draws each key time of the BodyTraj as a bar on a horizontal track, highlights the selected one
 * and an optional playback line, and lets the mouse select or drag keys. Key times are re-read
 * from bodyTraj on every query through keyTimes, so only the current time, held in
 * CurrentKeyframes, is kept here. Selecting a key passes a clone of its Body2D and the time to the
 * BodyClickPanel held by the coordinate manager, and moves the movie window if one is attached.
 * Tracking steps the movie one frame past the current time and feeds that image to the main panel,
 * which trackButtonAction then turns into a new key.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import display.Body2D;
import display.Body3D;
import display.BodyTraj;

/**
 * キーフレームの一覧。時間軸の上にキーフレームを印で示し、選ばれたキーフレームの
 * 2Dの体を編集画面に渡す。クリックで選択、ドラッグでキーフレームの時刻を動かす。
 * 動画があれば、自動追跡でキーフレームを打つ。
 */
public class KeyFrameHistoryPanel extends JPanel {

    /** 現在のキーフレーム */
    public class CurrentKeyframes {
        /**
         * Time of the selected key, 0 at start. It can also hold a time with no key, since
         * setCurrentTime accepts any value.
         */
        private float current = 0;

        public float getCurrentKeyframe() {
            return current;
        }

        /** このキーフレームだけを選ぶ */
        public void selectKeyframeExclusively(float time) {
            current = time;
            repaint();
        }
    }

    public BodyTraj bodyTraj;

    public Tracking tracking = null;

    public CurrentKeyframes currentKeyframes = new CurrentKeyframes();

    private final Body2DCoordinateManager body2DManager;

    private MovieFileOpenFrame movieFrame = null;

    private StatusPanel statusPanel;

    private JButton skipNextButton;

    private JButton saveOnlyButton;

    private boolean autoTrackingMode = false;

    private boolean manipulateKeyFrame = true;

    /** 再生中に表示している時刻。-1 なら表示しない */
    private float animationDisplayFrame = -1;

    private static final int MARGIN = 10;

    public KeyFrameHistoryPanel(BodyTraj bodyTraj, Body2DCoordinateManager manager) {
        this.bodyTraj = bodyTraj;
        this.body2DManager = manager;
        // Registers this panel with the click panel only if the manager already has one; a panel
        // attached later is not told about this history panel.
        if (manager.getBodyClickPanel() != null) {
            manager.getBodyClickPanel().setKeyFrameHistoryPanel(this);
        }
        setPreferredSize(new Dimension(400, 30));
        setBackground(Color.WHITE);
        MouseAdapter mouse = new MouseAdapter() {
            // Time of the key grabbed on press, or -1 when the press hit no key, which makes the
            // release do nothing.
            private float dragFrom = -1;

            public void mousePressed(MouseEvent e) {
                if (!manipulateKeyFrame) return;
                // nearestKeyframe returns -1 beyond 6 pixels, so a press on the empty track
                // neither selects a key nor starts a drag.
                float t = nearestKeyframe(e.getX());
                if (t >= 0) {
                    setCurrentFrame(t);
                }
                dragFrom = t;
            }

            public void mouseReleased(MouseEvent e) {
                if (!manipulateKeyFrame || dragFrom < 0) return;
                float to = xToTime(e.getX());
                // Moves the key only when the release is more than 2 pixels from the grabbed key,
                // so a plain click just selects.
                if (Math.abs(timeToX(to) - timeToX(dragFrom)) > 2) {
                    moveKeyframe(dragFrom, to);
                }
                dragFrom = -1;
            }
        };
        addMouseListener(mouse);
    }

    // ---------------- キーフレームの時刻 ----------------

    private float[] keyTimes() {
        // A negative frame count is treated as zero. Any exception while reading a time drops all
        // key times, so drawing and lookups see an empty track instead of failing.
        int n = Math.max(bodyTraj.getNumOfFrame(), 0);
        float[] times = new float[n];
        for (int i = 0; i < n; i++) {
            try {
                times[i] = bodyTraj.getKeyFrameTime(i);
            } catch (Exception e) {
                return new float[0];
            }
        }
        return times;
    }

    private int indexOf(float time) {
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            // Matches by exact float equality, so callers should pass times taken from keyTimes or
            // the current key rather than recomputed ones.
            if (times[i] == time) return i;
        }
        return -1;
    }

    public float getCurrentFrame() {
        return currentKeyframes.getCurrentKeyframe();
    }

    /** t より前のキーフレームの時刻。無ければ -1 */
    public float findingThePreviousKeyFrame(float t) {
        float prev = -1;
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            // Scans in index order and keeps the last time below t, giving -1 when none is below;
            // callers treat any negative result as no key.
            if (times[i] < t) prev = times[i];
        }
        return prev;
    }

    private float findingTheNextKeyFrame(float t) {
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            // Returns the first time above t in index order, or -1 when there is none.
            if (times[i] > t) return times[i];
        }
        return -1;
    }

    /** 時刻を選び、その時刻の2Dの体を編集画面に渡す */
    public void setCurrentFrame(float t) {
        // The time is set first, so the status label and the red bar move even when no key exists
        // at t.
        setCurrentTime(t);
        Body2D key = bodyTraj.getBody2Dat(t);
        if (key != null && body2DManager.getBodyClickPanel() != null) {
            // The click panel gets the result of getClone, not the object stored in bodyTraj.
            body2DManager.getBodyClickPanel()._setBody2D(key.getClone());
        }
        if (movieFrame != null) {
            movieFrame.setTime(t);
        }
        if (body2DManager.getBodyClickPanel() != null) {
            body2DManager.getBodyClickPanel().updateTime(t);
            body2DManager.getBodyClickPanel().repaint();
        }
    }

    /** 体は変えずに時刻だけを選ぶ */
    public void setCurrentTime(float t) {
        currentKeyframes.selectKeyframeExclusively(t);
        if (statusPanel != null) {
            statusPanel.setTimeLabel(t);
        }
        repaint();
    }

    /** 前のキーフレームへ。withBody なら体も読み込む */
    public void selectPrevKeyframe(boolean withBody) {
        float t = findingThePreviousKeyFrame(getCurrentFrame());
        if (t < 0) return;
        if (withBody) setCurrentFrame(t); else setCurrentTime(t);
    }

    /** 次のキーフレームへ。withBody なら体も読み込む */
    public void selectNextKeyframe(boolean withBody) {
        float t = findingTheNextKeyFrame(getCurrentFrame());
        if (t < 0) return;
        if (withBody) setCurrentFrame(t); else setCurrentTime(t);
    }

    /** キーフレームの時刻を、その2Dの体ごと from から to に移す */
    public void moveKeyframe(float from, float to) {
        int i = indexOf(from);
        // Refuses when from is not a key or to is already taken, so a drag never gives two keys
        // the same time.
        if (i < 0 || indexOf(to) >= 0) return;
        bodyTraj.changeKeyFrameTime(i, to);
        // After changeKeyFrameTime, Body2Ds is looked up by a Float of the new time, and that
        // pose's own time is set to match.
        Body2D key = (Body2D) bodyTraj.getBody2Ds().get(new Float(to));
        if (key != null) key.setTime(to);
        setCurrentTime(to);
    }

    public void insertKeyFrame(Body2D body2d, Body3D body3d) {
        bodyTraj.insertKeyFrame(body2d, body3d);
        setCurrentTime((float) body2d.getTime());
    }

    /** 選ばれているキーフレームを消す。最後の1つは残す */
    public void deleteKeyFrame() {
        float t = getCurrentFrame();
        // Nothing happens when the current time is not a key or only one key exists.
        if (indexOf(t) < 0 || bodyTraj.getNumOfFrame() <= 1) return;
        bodyTraj.deleteKeyFrameAt(t);
        float prev = findingThePreviousKeyFrame(t);
        // Picks the previous key, else the next, else time 0. Deleting key 0 from keys 0, 1 and 2
        // finds no previous key and selects 1.
        setCurrentFrame(prev >= 0 ? prev : Math.max(findingTheNextKeyFrame(t), 0));
    }

    /** 編集画面の縮尺を全てのキーフレームに当てる */
    public void scaleKeyFrames() {
        // Reads the scale from the coordinate manager's current pose and writes it into each key's
        // Body2D, then calls resetAllBody2dFromRotation on bodyTraj.
        double scale = body2DManager.getCurrentScale();
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            Body2D key = bodyTraj.getBody2Dat(times[i]);
            if (key != null) key.setScale(scale);
        }
        bodyTraj.resetAllBody2dFromRotation();
        repaint();
    }

    public void setCurrentAnimationDisplayFrame(float t) {
        animationDisplayFrame = t;
    }

    /** 再生中に表示しているキーフレーム番号。負なら表示しない */
    public void setCurrentAnimationDisplayFrame(int frame) {
        float[] times = keyTimes();
        // An index outside the key list, including any negative one, sets -1, so paintComponent
        // draws no playback line.
        animationDisplayFrame = frame >= 0 && frame < times.length ? times[frame] : -1;
    }

    public void enableManipulateKeyFrame(boolean enable) {
        manipulateKeyFrame = enable;
        if (skipNextButton != null) skipNextButton.setEnabled(enable);
        if (saveOnlyButton != null) saveOnlyButton.setEnabled(enable);
    }

    public void reinit() {
        tracking = null;
        animationDisplayFrame = -1;
        setCurrentTime(0);
    }

    // ---------------- 追跡 ----------------

    public boolean isAutoTrackingMode() {
        return autoTrackingMode;
    }

    public void setAutoTrackingMode(boolean mode) {
        autoTrackingMode = mode;
    }

    /** 動画の次のコマへ進み、前のキーフレームの画像からマーカーを追跡する。次のコマが無ければ false */
    public boolean tracking() {
        if (movieFrame == null) {
            throw new IllegalStateException("no movie");
        }
        // Adds movieFrame.frameRate to the current time to get the next movie position. With
        // current 1.0 and frameRate 0.5 the next is 1.5; anything past getMovieLength ends
        // tracking with false.
        float next = getCurrentFrame() + movieFrame.frameRate;
        if (next > movieFrame.getMovieLength()) return false;
        boolean mode = autoTrackingMode;
        // Forces auto tracking on for the setImageKeyFrame call and restores the caller's mode in
        // finally, even when that call throws.
        autoTrackingMode = true;
        try {
            body2DManager.getBodyClickPanel().getMainPanel().setImageKeyFrame(movieFrame.getImageKeyFrame(next));
        } finally {
            autoTrackingMode = mode;
        }
        return true;
    }

    /** 追跡して、その結果をキーフレームとして打つ */
    public void trackButtonAction() {
        // A key is added only after tracking reached a new movie position.
        if (!tracking()) return;
        body2DManager.getBodyClickPanel().getMainPanel().addKeyframe();
    }

    public MovieFileOpenFrame getMovieFrame() {
        return movieFrame;
    }

    void setMovieFrame(MovieFileOpenFrame frame) {
        movieFrame = frame;
    }

    public void setStatusPanel(StatusPanel statusPanel) {
        this.statusPanel = statusPanel;
    }

    public void setSkipNextButton(JButton button) {
        skipNextButton = button;
    }

    public void setSaveOnlyButton(JButton button) {
        saveOnlyButton = button;
    }

    // ---------------- 描画 ----------------

    private float maxTime() {
        float[] times = keyTimes();
        // Takes the last key time as the track's end and extends it to the movie length. It never
        // lets it fall below 1, so the pixel conversions never divide by zero.
        float max = times.length == 0 ? 0 : times[times.length - 1];
        if (movieFrame != null) max = Math.max(max, (float) movieFrame.getMovieLength());
        return Math.max(max, 1);
    }

    private int timeToX(float t) {
        // With width 420, MARGIN 10 and maxTime 4, time 2 maps to 10 + 400 * 2 / 4 = 210.
        return MARGIN + (int) ((getWidth() - 2 * MARGIN) * t / maxTime());
    }

    private float xToTime(int x) {
        // Inverse of timeToX, clamped at time 0 for clicks in the left margin and guarded against
        // a panel narrower than both margins.
        return Math.max(0, (x - MARGIN) * maxTime() / Math.max(getWidth() - 2 * MARGIN, 1));
    }

    private float nearestKeyframe(int x) {
        float best = -1;
        // Only keys within 6 pixels count. Because of <=, a later key at the same distance
        // replaces an earlier one.
        int bestDx = 6;
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            int dx = Math.abs(timeToX(times[i]) - x);
            if (dx <= bestDx) {
                bestDx = dx;
                best = times[i];
            }
        }
        return best;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int h = getHeight();
        g.setColor(Color.GRAY);
        g.drawLine(MARGIN, h / 2, getWidth() - MARGIN, h / 2);
        float[] times = keyTimes();
        for (int i = 0; i < times.length; i++) {
            int x = timeToX(times[i]);
            // The selected key is drawn red, matched by exact time equality, and every other key
            // blue.
            g.setColor(times[i] == getCurrentFrame() ? Color.RED : Color.BLUE);
            g.fillRect(x - 2, 4, 5, h - 8);
        }
        if (animationDisplayFrame >= 0) {
            int x = timeToX(animationDisplayFrame);
            g.setColor(Color.GREEN.darker());
            g.drawLine(x, 0, x, h);
        }
    }
}
