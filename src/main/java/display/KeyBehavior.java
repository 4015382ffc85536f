/*
 * Turns key presses on the Java 3D canvas into editor commands. Ctrl+Z and Ctrl+R call undo and
 * redo on the main frame's panel, and letter keys pressed without Ctrl select tool and
 * axis-restriction buttons in refFrame3D. initialize arms a key-press wakeup, and processStimulus
 * must re-arm it after each batch of events. setMainFrame must be called for undo and redo to
 * work.
 */
package display;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Node;
import javax.media.j3d.NodeReferenceTable;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnAWTEvent;

import lorvovik.MainFrame;

public class KeyBehavior extends Behavior {
	private WakeupOnAWTEvent kpress = null;
	private TransformGroup trans = null;
	private MainFrame refMainFrame = null;
	private Frame3D refFrame3D = null;

	public KeyBehavior(TransformGroup trans) {
		this.trans = trans;
	}
	
	public KeyBehavior(TransformGroup trans, Frame3D refFrame3D) {
		this.trans = trans;
		this.refFrame3D = refFrame3D;
	}

	public void setMainFrame(MainFrame mainFrame) {
		this.refMainFrame = mainFrame;
	}

	public void initialize() {
		// 401 is the AWT id for a key press, so releases and typed events never wake this
		// behavior.
		this.kpress = new WakeupOnAWTEvent(401);
		wakeupOn(this.kpress);
	}

	public void processStimulus(Enumeration criteria) {
		while (criteria.hasMoreElements()) {
			WakeupOnAWTEvent event = (WakeupOnAWTEvent) criteria
					.nextElement();
			AWTEvent[] events = event.getAWTEvent();
			for (int i = 0; i < events.length; i++) {
				if (events[i] instanceof KeyEvent) {
					KeyEvent e = (KeyEvent) events[i]; 
					// Undo and redo are checked before the Ctrl filter below, so Ctrl+R triggers
					// redo while skipping the R tool shortcut.
					this.processUndo(e);
					this.processRedo(e);
					int keyCode = e.getKeyCode();
					// Tool shortcuts only apply when Ctrl is not held
					if ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
						continue;
					}
					// Relies on refFrame3D, which only the two-argument constructor sets.
					switch (keyCode) {
						case KeyEvent.VK_T: {
							refFrame3D._tbGTrans.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_R: {
							refFrame3D._tbTrans.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_F: {
							refFrame3D._tbFJoint.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_W: {
							refFrame3D._tbJoint.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_E: {
							refFrame3D._tbIK.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_Q: {
							refFrame3D._tbCamera.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_S: {
							refFrame3D._restrictYButton.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_A: {
							refFrame3D._restrictXButton.setSelected(true);
							break;
						}
						
						case KeyEvent.VK_D: {
							refFrame3D._restrictZButton.setSelected(true);
							break;
						}
					}
				}
			}
		}
		// A Java 3D behavior fires once per wakeupOn call, so re-registering here keeps it
		// listening for later presses.
		wakeupOn(this.kpress);
	}

	public Node cloneNodeComponent(boolean forceDuplicate) {
		// Only trans is passed to the clone, so refFrame3D and refMainFrame stay null in the copy.
		KeyBehavior keyBehavior = new KeyBehavior(this.trans);
		keyBehavior.duplicateNode(this, forceDuplicate);
		return keyBehavior;
	}

	public void duplicateNode(Node originalNode, boolean forceDuplicate) {
		super.duplicateNode(originalNode, forceDuplicate);
	}

	public void updateNodeReference(NodeReferenceTable referenceTable) {
		// Points trans at the matching node of the newly cloned scene graph, not the original one.
		super.updateNodeReferences(referenceTable);
		this.trans = (TransformGroup) referenceTable
				.getNewObjectReference(this.trans);
	}

	private void processUndo(KeyEvent e) {
		int modifier = e.getModifiers();
		int keyState = e.getKeyCode();

		if ((keyState == KeyEvent.VK_Z)
				&& ((modifier & KeyEvent.CTRL_MASK) != 0)) {
			// Until setMainFrame has been called, Ctrl+Z is silently ignored.
			if (this.refMainFrame == null) {
				return;
			} else {
				this.refMainFrame.getMainPanel().undo();
			}
		}
	}

	private void processRedo(KeyEvent e) {
		int modifier = e.getModifiers();
		int keyState = e.getKeyCode();

		if ((keyState == KeyEvent.VK_R)
				&& ((modifier & KeyEvent.CTRL_MASK) != 0)) {
			if (this.refMainFrame == null) {
				return;
			} else {
				this.refMainFrame.getMainPanel().redo();
			}
		}
	}

}
