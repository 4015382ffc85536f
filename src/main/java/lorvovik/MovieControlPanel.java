/*
 * Shows back and forward buttons beside a position slider. Each press sets a direction and calls
 * update, which moves the time by TIME_STEP, clamps it, loads the matching key frame into the
 * click panel, runs tracking on its image and moves the slider to match. The manager, movie frame
 * and tracking must be set before any press, since update uses all three.
 */
package lorvovik;

import display.BodyTraj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class MovieControlPanel extends JPanel{
	JPanel controlPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JSlider slider = new JSlider(0, 10000, 0);
	JButton forwardb = new JButton();
	JButton backb = new JButton();
	Icon forward = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
	Icon back =    new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

	/**
	 * These are the direction values stored in what: forward is true and back is false.
	 */
	boolean FORWARD = true;
	boolean BACK    = false;

	Body2DCoordinateManager manager;

	boolean what;

	MovieFileOpenFrame movieFrame;
	BodyTraj bodyTraj;

	Tracking tracking;

	float TIME_STEP = 0.2f;


	/**
	 * Exceptions from building the layout are printed rather than thrown, so construction still
	 * returns a panel.
	 */
	public MovieControlPanel() {
		try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);

		backb.setPreferredSize(new Dimension(back.getIconWidth(), back.getIconHeight()));
		backb.setIcon(back);
		backb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backb_actionPerformed(e);
			}
		});

		forwardb.setPreferredSize(new Dimension(forward.getIconWidth(), forward.getIconHeight()));
		forwardb.setIcon(forward);
		forwardb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				forwardb_actionPerformed(e);
			}
		});

		controlPanel.add(backb, null);
		controlPanel.add(forwardb, null);

		this.add(controlPanel, BorderLayout.WEST);
		this.add(slider, BorderLayout.CENTER);
	}

	void backb_actionPerformed(ActionEvent e) {
		what = BACK;
		this.update();
	}

	void forwardb_actionPerformed(ActionEvent e) {
		what = FORWARD;
		this.update();
	}

	private void update(){
    // The flag is read once so that every check below sees the same value.
    final boolean flag = MainFrame.a;
		BodyClickPanel panel = manager.getBodyClickPanel();
		float time = (float)panel.getTime();
		float maxTime = (float)this.movieFrame.getMovieLength();
   	// With the flag clear, back subtracts one step and forward adds one; with the flag set, the
   	// step is always added. For example, with the flag clear, time 0.1 stepped back gives -0.1,
   	// which the next check resets to 0.
   	if(!flag && what == BACK)
			time -= TIME_STEP;
    if(flag || what == FORWARD)
      time += TIME_STEP;
		 if(!flag && time < 0)
			time = 0;
		// Without the flag this caps time at the movie length; with the flag set, any time above
		// zero becomes the movie length.
		if(flag ? !(time <= 0) : time > maxTime)
			time = maxTime;

    ImageKeyFrame kf = this.movieFrame.getImageKeyFrame(time);
    panel.setImageKeyFrame(kf);
    panel.resetZoom();

    tracking.track(kf.getImage());
    panel.repaint();
    panel.updatePolygonBody();

		int max = slider.getMaximum();
		int min = slider.getMinimum();
    // Time maps linearly onto the slider range: time 5 of length 10 on a 0 to 10000 slider gives
    // 5000.
    slider.setValue(min + (int)((max - min)*(time/maxTime)));
    slider.repaint();

  }

	public Tracking getTracking() {
		return tracking;
	}

	public void setTracking(Tracking tracking) {
		this.tracking = tracking;
	}

	public MovieFileOpenFrame getMovieFrame() {
		return movieFrame;
	}

	public void setMovieFrame(MovieFileOpenFrame movieFrame) {
		this.movieFrame = movieFrame;
	}

	public Body2DCoordinateManager getManager() {
		return manager;
	}

	public void setManager(Body2DCoordinateManager manager) {
		this.manager = manager;
	}

  // Decodes an obfuscated string literal; strings of length zero or one
  // are decoded once before the bounds check.
  private static String zkmToString(String s) {
    char[] s1 = s.toCharArray();
    boolean check = s1.length != 1;
    for (int i = 0; true; i++) {
      if (check && i >= s1.length) {
        return new String(s1);
      }
      check = true;
      s1[i] = (char) (s1[i] ^ ((i % 5) == 0 ? 45 : (i % 5) == 1 ? 61 : (i % 5) == 2 ? 1 : (i % 5) == 3 ? 127 : 88));
    }
  }
}
