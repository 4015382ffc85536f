/*
 * Panel that ties a body trajectory editor to a key-frame history view, both working over one
 * shared Body2DCoordinateManager. The constructor builds the trajectory panel and gives the
 * history panel that panel's trajectory and the same manager. It then links the history panel back
 * into the trajectory panel and lays out only the history panel. Finally it seeds the trajectory
 * with a 3D pose computed from the manager's current 2D body. Later body and character updates are
 * forwarded to the trajectory panel.
 */
package lorvovik;

import display.Body;
import display.Body2D;
import display.Body3D;
import display.BodyTrajManipulatePanel;
import display.Calc3D;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ButtonManipulationFrame 
    extends JPanel{

  Body2DCoordinateManager body2DManager;
  BodyTrajManipulatePanel trajPanel;
  KeyFrameHistoryPanel keyFrameHistoryPanel;

  public ButtonManipulationFrame(Body2DCoordinateManager manager) {

    body2DManager = manager;
    trajPanel = new BodyTrajManipulatePanel(body2DManager);
    trajPanel.getBodyTraj().getBody2Ds();

    keyFrameHistoryPanel = new KeyFrameHistoryPanel(trajPanel.getBodyTraj(), body2DManager);
    trajPanel.setHistoryPanel(keyFrameHistoryPanel);

    try {
        jbInit();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    // Runs only after both panels exist and are linked, so the seeded pose reaches a trajectory
    // panel that already knows its history panel.
    trajInit();
  }

  void trajInit() {
    Body body = body2DManager.getBody();
    Body2D body2d = body2DManager.getBody2D();
    Calc3D calc = new Calc3D(body);
    try {
      Body3D body3d = new Body3D(body);
      // Time is set to zero before the 3D calculation so the seeded entry sits at the start; if
      // any step throws, nothing is inserted.
      body2d._time = 0.0;
      calc.calc3d(body2d, body3d, body2d._root_fit);
      trajPanel.insertNewBody3D(body2d, body3d);
  
    } catch(Exception e) {}

  }

  private void jbInit() throws Exception {
    this.setLayout(new BorderLayout());
    add(keyFrameHistoryPanel, BorderLayout.CENTER);
  }

  public void updateBody(Body body)
  {
    trajPanel.updateBody(body);
  }
  public void updateCharacter(Body body)
  {
    trajPanel.updateCharacter(body);
  }

  public BodyTrajManipulatePanel getBodyTrajManipulatePanel()
  {
    return trajPanel;
  }

  public KeyFrameHistoryPanel getKeyFrameHistoryPanel()
  {
    return keyFrameHistoryPanel;
  }

  public BodyTrajManipulatePanel getTrajPanel()
  {
    return trajPanel;
  }


  public void setKeyFrameHistoryPanel(KeyFrameHistoryPanel first)
  {
    keyFrameHistoryPanel = first;
  }

  public void setBodyTrajManipulatePanel(BodyTrajManipulatePanel second)
  {
    trajPanel = second;
  }

  // Decodes a string constant stored XOR-scrambled.
  private static String zkmToString(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 114; break;
        case 1: key = 16; break;
        case 2: key = 14; break;
        case 3: key = 58; break;
        default: key = 76; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
