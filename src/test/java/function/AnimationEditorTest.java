/*
 * Drives the singleton FunctionCurveFrame and DopeSheetFrame on the Swing thread with BezierCurve
 * data. Curves are added, keys are selected and moved through the control panel or by synthetic
 * mouse events, and results are checked through the curve's own values and key count. Both frames
 * come from getInstance and outlive each test, so every test that adds curves first calls
 * removeAllCurve. Work that opens a modal dialog goes through invokeLater, so the test thread
 * stays free to answer it with util.Gui.
 */
package function;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import util.Resources;

/** Function curves and dope sheet: curves shown, edited through ControlPanel, applied and reset. */
public class AnimationEditorTest extends TestCase {

    /**
     * Reads the arguments as (time, value) pairs and adds one BezierPoint per pair, then calls
     * updateCurve(true) once after all are in; an odd count would read past the array's end.
     */
    private static BezierCurve curve(double... keys) {
        BezierCurve c = new BezierCurve();
        for (int i = 0; i < keys.length; i += 2) {
            c.addPoint(new BezierPoint(keys[i], keys[i + 1]));
        }
        c.updateCurve(true);
        return c;
    }

    /**
     * Finds the dope line whose node's data is this very curve object, compared by identity;
     * returns null if no line holds it.
     */
    private static DopeSheetPanel.DopeLine lineOf(DopeSheetPanel panel, BezierCurve c) {
        for (Object o : panel.dopeLines.values()) {
            if (((DopeSheetPanel.DopeLine) o).node.data == c) return (DopeSheetPanel.DopeLine) o;
        }
        return null;
    }

    /**
     * Loads the text bundle for Environment.lang before each test, whatever test ran before.
     */
    protected void setUp() {
        Resources.setTextResource(lorvovik.Environment.lang);
    }

    public void testFunctionCurveEditedAppliedAndReset() throws Exception {
        FunctionCurveFrame frame = FunctionCurveFrame.getInstance();
        BezierCurve rotX = curve(0, 0, 1, 30, 2, 10);
        SwingUtilities.invokeAndWait(() -> {
            frame.removeAllCurve();
            frame.addCurve("Hips", "X", rotX, Color.red);
            // The same curve under the same segment and axis is added twice, yet the panel keeps
            // it only once.
            frame.addCurve("Hips", "X", rotX, Color.red);
        });
        assertEquals(1, frame.graphPanel.curves.size());

        // select the curve's keys, then the key at t=1 alone, and give it another value
        SwingUtilities.invokeAndWait(() -> frame.graphPanel.setSelectedCurve(frame.graphPanel.getCurve(0)));
        // Selecting the curve selects all three of its keys.
        assertEquals(3, frame.graphPanel.getSelectedKeys().length);
        SwingUtilities.invokeAndWait(() -> {
            // Narrows the selection to the key at time 1, then moves it to (1.5, 45) through the
            // control panel.
            frame.graphPanel.selectedKeys.clear();
            frame.graphPanel.selectedKeys.add(rotX.getPoint(1));
            frame.ctrlPanel.setActivePointTimeVal(1.5f, 45f);
        });
        assertEquals(45.0, rotX.calcValueTime(1.5), 1e-6);
        // getPoint looks a key up by time, so after the move no key is left at 1.
        assertNull(rotX.getPoint(1));

        // reset goes back to the last applied curve; apply keeps the edit
        SwingUtilities.invokeAndWait(() -> frame.ctrlPanel.resetButton.doClick());
        // Reset returns the curve to how it was last applied, here as added, with 30 at time 1.
        assertEquals(30.0, rotX.calcValueTime(1), 1e-6);
        // The key at time 1 is set to 50 and applied before the reset, so the reset now keeps 50.
        SwingUtilities.invokeAndWait(() -> {
            frame.graphPanel.selectedKeys.add(rotX.getPoint(1));
            frame.ctrlPanel.setActivePointTimeVal(1f, 50f);
            frame.ctrlPanel.applyButton.doClick();
            frame.ctrlPanel.resetButton.doClick();
        });
        assertEquals(50.0, rotX.calcValueTime(1), 1e-6);

        // the spline button on the only key of a curve keeps that key
        BezierCurve lone = curve(0, 5);
        // A one-key curve is added, and its only key is selected before the spline button is
        // pressed.
        SwingUtilities.invokeAndWait(() -> {
            frame.addCurve("Hips", "Y", lone, Color.green);
            frame.graphPanel.selectedKeys.clear();
            frame.graphPanel.selectedKeys.add(lone.getPoint(0));
            frame.ctrlPanel.splineButton.doClick();
        });
        // The spline button leaves the lone key in place: the count is still one.
        assertEquals(1, lone.getNumKeyframe());
    }

    public void testFunctionCurvePanelDragsASelectedKeyAndDeletesIt() throws Exception {
        FunctionCurveFrame frame = FunctionCurveFrame.getInstance();
        BezierCurve c = curve(0, 0, 1, 10, 2, 0);
        // The cast gives access to toX, toY and the mouse handlers used below.
        FunctionCurvePanel panel = (FunctionCurvePanel) frame.graphPanel;
        SwingUtilities.invokeAndWait(() -> {
            frame.removeAllCurve();
            frame.addCurve("Chest", "Y", c, Color.green);
            frame.setVisible(true);
            // The size is set before showAll, so toX and toY below map data onto a 400×300 panel.
            panel.setSize(400, 300);
            panel.showAll();
        });
        SwingUtilities.invokeAndWait(() -> {
            // Presses on the key at (1, 10) and drags 20 pixels up; the drag leaves only that key
            // selected and raises its value above 10.
            java.awt.Point key = new java.awt.Point(panel.toX(1), panel.toY(10));
            panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, key.x, key.y, 1, false));
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, key.x, key.y - 20, 1, false));
        });
        assertEquals(1, panel.getSelectedKeys().length);
        assertTrue(c.getPoint(1).value > 10);
        // two of the three keys selected: deleting them would leave one, so it is refused
        MouseEvent ctrlAtFirstKey = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, java.awt.event.InputEvent.CTRL_DOWN_MASK, panel.toX(0), panel.toY(0), 1, false);
        // A Ctrl press on the key at (0, 0) adds it to the selection.
        SwingUtilities.invokeAndWait(() -> panel.mousePressed(ctrlAtFirstKey));
        assertEquals(2, panel.getSelectedKeys().length);
        // Uses invokeLater because deleting two of three keys brings up a dialog, which would
        // block invokeAndWait. Gui.answer closes it with OK, and all three keys stay.
        SwingUtilities.invokeLater(panel::deleteSelectedPoint);
        util.Gui.answer(javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.OK_OPTION);
        assertEquals(3, c.getNumKeyframe());
        // A second Ctrl press on the first key takes it out of the selection, so only the dragged
        // key is deleted and two keys remain.
        SwingUtilities.invokeAndWait(() -> panel.mousePressed(ctrlAtFirstKey));
        SwingUtilities.invokeAndWait(panel::deleteSelectedPoint);
        assertEquals(2, c.getNumKeyframe());
    }

    public void testDopeSheetMovesAndDeletesKeys() throws Exception {
        DopeSheetFrame frame = DopeSheetFrame.getInstance();
        DopeSheetPanel panel = (DopeSheetPanel) frame.graphPanel;
        BezierCurve c = curve(0, 0, 1, 10, 2, 0, 3, 5);
        SwingUtilities.invokeAndWait(() -> {
            frame.removeAllCurve();
            frame.addCurve("Neck", "Z", c, Color.blue);
            frame.setVisible(true);
        });
        // Pauses for the shown frame, then paints the panel at once before its key rectangles are
        // read.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight()));
        DopeSheetPanel.DopeLine line = lineOf(panel, c);
        java.awt.Rectangle key = (java.awt.Rectangle) line.dopeKeys.get(1);
        // Points one pixel inside the rectangle of key 1 (time 1); dx is half a second in pixels.
        int x = key.x + 1, y = key.y + 1, dx = (int) panel.xDotPerSec / 2;
        SwingUtilities.invokeAndWait(() -> {
            panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false));
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x + dx, y, 1, false));
        });
        // Dragged by half a second, the key moves from time 1 to about 1.5: no key stays at 1, and
        // four keys remain.
        assertNull(c.getPoint(1));
        assertEquals(4, c.getNumKeyframe());
        assertEquals(1.5, c.getCtrlPoints()[1].knot, 0.05);
        // The moved key is still selected, so deleting it leaves three.
        SwingUtilities.invokeAndWait(panel::deleteSelectedPoint);
        assertEquals(3, c.getNumKeyframe());

        // two selected keys near the pointer move once, by the drag
        BezierCurve two = curve(0, 0, 1, 10, 1.5, 5, 4, 0);
        SwingUtilities.invokeAndWait(() -> {
            frame.removeAllCurve();
            frame.addCurve("Neck", "Y", two, Color.blue);
            panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        });
        DopeSheetPanel.DopeLine twoLine = lineOf(panel, two);
        // k1 and k2 are the rectangles of the keys at 1 and 1.5.
        java.awt.Rectangle k1 = (java.awt.Rectangle) twoLine.dopeKeys.get(1), k2 = (java.awt.Rectangle) twoLine.dopeKeys.get(2);
        int quarter = (int) panel.xDotPerSec / 4;
        SwingUtilities.invokeAndWait(() -> {
            // Presses k1, Ctrl-presses k2, then drags from k2 by a quarter second. Both keys shift
            // by 0.25, from 1 to 1.25 and from 1.5 to 1.75, each moved just once.
            panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, k1.x + 1, k1.y + 1, 1, false));
            panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK, k2.x + 1, k2.y + 1, 1, false));
            panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, k2.x + 1 + quarter, k2.y + 1, 1, false));
        });
        assertEquals(1.25, two.getCtrlPoints()[1].knot, 0.05);
        assertEquals(1.75, two.getCtrlPoints()[2].knot, 0.05);

        // a nine-second curve: its key at eight seconds stands on the grid line of eight seconds
        BezierCurve nine = curve(0, 0, 8, 5, 9, 0);
        SwingUtilities.invokeAndWait(() -> {
            frame.addCurve("Neck", "X", nine, Color.red);
            panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        });
        line = lineOf(panel, nine);
        // The key's time of eight seconds is written as 8000 here. Divided by columnUnit it counts
        // the grid columns before the key, and times columnWidth it gives the pixel offset from
        // origin.x.
        assertEquals(panel.origin.x + 8000 / panel.columnUnit * panel.columnWidth, ((java.awt.Rectangle) line.dopeKeys.get(1)).x);
    }

    /**
     * setPlayTime on each frame sets its graph panel's playTime to exactly 0.75.
     */
    public void testPlayTimeFollowsTheAnimation() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            FunctionCurveFrame.getInstance().setPlayTime(0.75f);
            DopeSheetFrame.getInstance().setPlayTime(0.75f);
        });
        assertEquals(0.75f, FunctionCurveFrame.getInstance().graphPanel.playTime, 0);
        assertEquals(0.75f, DopeSheetFrame.getInstance().graphPanel.playTime, 0);
    }
}
