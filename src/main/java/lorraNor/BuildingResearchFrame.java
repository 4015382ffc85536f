/*
 * Runs a Swing desktop window that shows a 3D human figure driven by a loaded trajectory or BVH
 * motion, beside a panel that draws outline data taken from the 3D view. main prepares resources
 * and the home directory, shows a splash window while init builds the layout and loads a startup
 * trajectory, then closes the splash. The topPoints array holds one 3D wrapper per top segment
 * from SegmentPoint; loadTrj rebuilds it, and update3D and update3DCog advance it, each
 * synchronizing on the array topPoints refers to at the time of the call. ouputDXF asks for one
 * file per bit set in a direction mask, then hands silhouette calculation and DXF writing to a
 * background OutputThread while a modal message dialog waits.
 */
package lorraNor;

import core.FileBvh;
import core.FileTrj;
import core.SegmentPoint;
import core.SegmentPointTop;

import gui2d.TimeSlider;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lorvovik.Environment;
import lorvovik.MiscFileFilter;
import lorvovik.OptionParameters;

import util.CustomFileChooser;
import util.RegistryHome;
import util.Resources;
import util.Utils;

/**
 * Implements ComponentListener only to keep the window at least minSize after the user resizes it.
 */
public class BuildingResearchFrame extends JFrame implements ComponentListener 
{
	private BuildingResearchMenu menu;

	private View3DPanel modelViewPanel;
	private TimeSlider timeSlider;
	private HumanSettingPanel humanSettingPanel;
	private OutlineSettingPanel outlineSettingPanel;
	private OutlineDisplayPanel outline;
	private AnimationSettingPanel anim;
	private CustomFileChooser cfc = null;
	
	/**
	 * Lower bound used by componentResized; for example, a window dragged to 700x500 is enlarged
	 * to 859x626.
	 */
	private Dimension minSize = new Dimension(859, 626);

	public static int a;
	public static int state;

	/**
	 * Starts empty so the reset and startup loops do nothing before the first load; it is always
	 * replaced by a new array, never resized in place.
	 */
	SegmentPointTop3D[] topPoints = new SegmentPointTop3D[0];

	/**
	 * Polygon set applied last; changeHuman compares against it so it rebuilds polygons only when
	 * the chosen character changes.
	 */
	private String prevPolySet = null;
	
	/**
	 * The most recent export thread, target file and wait dialog; OutputThread reads msgDialog
	 * from here to close it when writing ends.
	 */
	OutputThread out = null;
	File file = null;
	MsgDialog	msgDialog = null;
	
	public static void main(String[] args) 
	{
		// Must run first: the frame title, the splash image path and init all read resources and
		// Environment paths set up here.
		setupEnvironment();
		
		BuildingResearchFrame	prg = new BuildingResearchFrame();
		// SplashDialog is an inner class, so it is created through the frame instance; it is shown
		// before init so it stays visible during loading and is disposed only after init has shown
		// the main window.
		SplashDialog	dlg = prg.new SplashDialog();
		
		dlg.show();
		prg.init();
		dlg.dispose();
	}
	
	private static void setupEnvironment() 
	{
		//ベースリソースの設定
		Resources.setTextResource(decodeString(""));
		
		try {
			// A failure here is only printed, so the default look and feel stays in use.
			UIManager.setLookAndFeel(decodeString(""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String homeDir = new RegistryHome(decodeString("")).getHomeDir();
		
		String lastDir = homeDir;
		// Without a home directory nothing can be loaded, so the user sees an error and the
		// program exits with status 0; later code can rely on Environment having a home set.
		if( homeDir == null ){
			JOptionPane.showMessageDialog(null,
					Resources.textBundle.getString(decodeString("")),
					Resources.textBundle.getString(decodeString("")) + decodeString(""),
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		Environment.setLorvovikHome(homeDir);
		// The first open or save dialog therefore starts in the home directory.
		lastDir = homeDir;
		Environment.setLastAccessDir(lastDir);
	}


	public BuildingResearchFrame() 
	{
		// Only sets the title; every component field stays null until init runs, so init must be
		// called before any other method.
		super(decodeString(""));
	}

	public void init() 
	{
		setIconImage();

		// Makes popup menus heavyweight so they can appear above heavyweight components in the
		// window.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		
		//メニューバーの設定
		menu = new BuildingResearchMenu(this);
		setJMenuBar(menu);

		//コンテントペインの設定
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		//メインパネルの設定
		Container mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		c.add(mainPanel, BorderLayout.CENTER);
		
		//3D画面パネルの設定
		modelViewPanel = new View3DPanel(this);
		modelViewPanel.setPreferredSize(new Dimension(360, 270));
		
		//等値線パネル
		outline = new OutlineDisplayPanel();
		outline.setPreferredSize(new Dimension(360, 270));


		//3Dと等値線画面の分割ペイン
		JSplitPane contentsPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, modelViewPanel, outline);
		//これをメインペイン上に追加
		mainPanel.add(contentsPanel, BorderLayout.CENTER);
		
		// Places the divider 400 pixels from the left edge, giving the 3D view most of the initial
		// width.
		contentsPanel.setDividerLocation(400);

		modelViewPanel.setMinimumSize(new Dimension(200, 150));
		outline.setMinimumSize(new Dimension(200, 150));
		

		//アニメーター・スライダー設定パネル
		Container animPanel = new JPanel (new BorderLayout());
		//アニメーション・スライダーバー
		timeSlider = new TimeSlider(OptionParameters.getInstance());
		timeSlider.setBuildingResearchFrame(this);
		timeSlider.setFloatable(false);
		animPanel.add(timeSlider, BorderLayout.NORTH);
		
		anim = new AnimationSettingPanel(this);
		animPanel.add(anim, BorderLayout.CENTER);
		mainPanel.add(animPanel, BorderLayout.SOUTH);
		
		//右半分の設定パネル
		Container rightPanel = new JPanel ();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.LINE_AXIS));
		//身体計測パネル
		humanSettingPanel = new HumanSettingPanel(this);
		rightPanel.add(humanSettingPanel);
		
		//等値線パネル
		outlineSettingPanel = new OutlineSettingPanel(this);
		// The outline settings sit at the east side of the bottom animation panel, not in the
		// right-hand settings panel.
		animPanel.add(outlineSettingPanel, BorderLayout.EAST);
		
		//ロゴパネル
		JPanel	logoPanel = new JPanel();
		logoPanel.setBorder(BorderFactory.createEmptyBorder(5, 4, 0, 7));
		logoPanel.setLayout(new BorderLayout());
		JLabel oxbLogo = new JLabel();
		oxbLogo.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decodeString("")));
		oxbLogo.setSize(new Dimension(348, 130));
		logoPanel.add(oxbLogo, BorderLayout.CENTER);
		logoPanel.setPreferredSize(new Dimension(356, 135));
		logoPanel.setMaximumSize(new Dimension(356, 135));

		rightPanel.add(Box.createHorizontalStrut(-3));
		rightPanel.add(logoPanel);
		rightPanel.add(Box.createHorizontalStrut(-4));
		c.add(rightPanel, BorderLayout.EAST);
		
		Environment.SHADING_MODE = 1;

		// Must come after timeSlider and anim exist, because loadTrj resets their time range;
		// passing false keeps the last-access directory at home.
		loadTrj(new File(Environment.LORVOVIK_HOME + decodeString("")), false);
		prevPolySet = decodeString("");
		// Index 0 assumes the startup file produced at least one top segment; the default height
		// of 158.0 is then echoed into the settings panel.
		SegmentPoint.getTopSegments()[0].setHeight(158.0);
		humanSettingPanel.setHumanHeightText(SegmentPoint.getTopSegments()[ 0 ].getHeight());
		
		SwingUtilities.updateComponentTreeUI( this );

		for( int history = 0; history < topPoints.length; history++ ) {
			// At startup every loaded figure has cogOff and cogTrailOff applied.
			topPoints[ history ].cogOff();
			topPoints[ history ].cogTrailOff();
		}
		// Initial View Settings
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Dimension	dispSize = Toolkit.getDefaultToolkit().getScreenSize();

        setSize(700, 620);
		// pack replaces the 700x620 size with the preferred layout size, and the result is centred
		// on the screen.
		pack();

		setLocation((dispSize.width - getSize().width) / 2, (dispSize.height - getSize().height) / 2);
		
		setVisible(true);
		// Registered after the window is shown, so the minimum-size rule applies only to later
		// resizes.
		addComponentListener(this);

		// One chooser serves all exports, so each save dialog reopens in the folder used last.
		cfc = new CustomFileChooser(Environment.getLastAccessDir());
		cfc.setDialogType(JFileChooser.SAVE_DIALOG);
		cfc.setFileFilter(MiscFileFilter.createDxfFilter());
	}

	private void setIconImage() 
	{
		Image iconImg = null;
		// If the icon cannot be read the error is printed and the window keeps its default icon.
		try {
			iconImg = ImageIO.read(new File(Environment.LORVOVIK_ICON + decodeString("")));
			setIconImage(iconImg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTrj(File trjFile, boolean changeDir) 
	{
		// Order matters: clear loader state, destroy the old 3D wrappers, clear the segment list,
		// load, then build new wrappers from the new segments.
		FileTrj.getInstance().resetAll();
		resetSegmentPoint3D();
		SegmentPoint.clearTopSegments();
		FileTrj.getInstance().load(trjFile);
		createSegmentPoint3D();
		SegmentPointTop	 curTrj = SegmentPoint.getTopSegments()[0];

		timeSlider.setActiveTime(0.0D, true);
		double	maxTime = curTrj.getMaxTime();
		// A zero-length trajectory would give the slider an empty range, so it falls back to 0 to
		// 2.5.
		if(maxTime == 0){
			maxTime = 2.5D;
		}
		timeSlider.changeRange(0.0D, maxTime);
		anim.updateRange();

		if (changeDir) {
			Environment.setLastAccessDir(trjFile);
		}

		System.gc();
	}

	public void createSegmentPoint3D() 
	{
		// The new array is assigned inside the lock held on the old one, so an update already
		// running on the old array finishes first.
		synchronized (topPoints) {
			SegmentPointTop[] source = SegmentPoint.getTopSegments();
			
			topPoints = new SegmentPointTop3D[source.length];
			for (int i = 0; i < source.length; i++) {
				topPoints[i] = new SegmentPointTop3D(source[i], modelViewPanel.getSceneBranchGroup());
			}
		}
	}

	public void resetSegmentPoint3D() 
	{
		synchronized (topPoints) {
			for (int i = 0; i < topPoints.length; i++) {
				topPoints[i].destruct();
			}
			// An empty array makes update3D and update3DCog no-ops until createSegmentPoint3D runs
			// again.
			topPoints = new SegmentPointTop3D[0];
			repaint();
		}
	}

	public void update3D(double time) 
	{
		synchronized (topPoints) {
			for (int i = 0; i < topPoints.length; i++) {
				// Moves every figure to the given time and repaints once after the loop.
				topPoints[i].update(time);
			}
			repaint();
		}
	}

	public void update3DCog(double time) 
	{
		synchronized (topPoints) {
			for (int i = 0; i < topPoints.length; i++) {
				// Same walk as update3D, but calls updateCog on each figure.
				topPoints[i].updateCog(time);
			}
			repaint();
		}
	}

	protected void importBvh() 
	{
		CustomFileChooser chooser = new CustomFileChooser(Environment.getLastAccessDir());
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileFilter(MiscFileFilter.createBVHFilter());
		int result = chooser.showOpenDialog(this);

		// Cancelling the dialog returns with the current motion, slider and outline untouched.
		if (result != JFileChooser.APPROVE_OPTION)
			return;
		
		File selectedFile = chooser.getSelectedFile();

		//アニメーションが再生状態だったら停止
		if( anim.isPlaying() ) {
			anim.stopMovie();
			anim.playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decodeString("")));
			anim.playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decodeString("")));
		}
		
		// Passing null clears the outline panel, since the old outline no longer matches the new
		// motion.
		outline.update((ArrayList[])null);	//消去
		FileBvh.getInstance().loadMotion(selectedFile);		//読み込み
		timeSlider.setActiveTime(0.0D, true);		//スライダーの値を0.0(最小値)に変更
		// Unlike loadTrj, the 3D wrappers are not rebuilt here, and the slider range comes
		// straight from the first top segment with no fallback for a maximum time of zero.
		timeSlider.changeRange(0.0D, SegmentPoint.getTopSegments()[0].getMaxTime());	//スライダーの運用範囲を最小値・最大値にあわせる
		anim.updateRange();

		System.gc();

		Environment.setLastAccessDir(selectedFile);
	}

	protected void changeHuman() 
	{
		SegmentPointTop	 curTrj = SegmentPoint.getTopSegments()[0];

		String set=humanSettingPanel.getCharacter();
		
		String type=humanSettingPanel.getHumanBodyType();

		// The character directory is built from the home directory, the character folder and the
		// chosen set name.
		String cd=Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR+set+"";	//通常はKROPS_HOME
		// ボディファイル名は体型によって切り換える
		String body = decodeString("");
		// The body file name depends on the selected body type; a type matching neither test keeps
		// the default name.
		if( decodeString("").equals(type) )	body = decodeString("");
		if( decodeString("").equals(type) )	body = decodeString("");
		String kvh= cd + body + "" + decodeString("");

		// The renderer is stopped while polygons and body data change, and it is restarted on both
		// the failure and the success path.
		modelViewPanel.stopRenderer();
		try{
			File f = new File(kvh);
		  // Polygons are rebuilt only when the set differs from prevPolySet, which init seeds so
		  // the first call compares against the startup set.
		  if (!(set).equals(prevPolySet)) {
			curTrj.setPolySet(set);
			topPoints[0].updatePolygon();
		  }
		  curTrj.setBodyType(cd,type);
		  curTrj.updateRelPosWithKvh(f, true);
		}catch(Exception e){
			System.err.println(decodeString(""));
			modelViewPanel.startRenderer();
			return;
		}

		//身長の変更
		double height = humanSettingPanel.getHumanHeight();
		// A height of zero or less is not applied to the figure; it is only written back to the
		// panel text.
		if (height <= 0.0D) {
			humanSettingPanel.setHumanHeightText(height);
		} else {
			curTrj.setHeight(height);
		}
		
		// Rescales the body for both a new and an unchanged height.
		topPoints[0].updateBodyScale();

		prevPolySet = new String(set);
		modelViewPanel.startRenderer();
	}

	public void showOutline(boolean service, int dir) 
	{
    	// The panel is put into painting mode before it receives the new silhouette arrays.
    	outline.setPainting();
		outline.update(modelViewPanel.getSilouette(service, true, dir, humanSettingPanel.getHumanHeight()));
		outline.repaint();
	}

  /**
   * modelViewPanal（View3DPanel）に対して、シルエット交差を計算させて、その配列を返す。
   */
	public ArrayList[] getSilouette(boolean service, int layer) 
	{
		// Passes false where showOutline passes true; OutputThread calls this from its own thread.
		return modelViewPanel.getSilouette(service, false, layer, humanSettingPanel.getHumanHeight());
	}
	
	/**
	 * dir is a bit mask: 0x1, 0x10 and 0x100 each get their own save dialog and export thread, so
	 * 0x11 asks for two files in turn.
	 */
	public void ouputDXF(boolean service, int dir) 
	{
		file = null;
		if((dir & 1) != 0){
			cfc.setDialogTitle(decodeString(""));

			int ret2;

			ret2 = cfc.showSaveDialog(this);
			// A result of 0 is APPROVE_OPTION; cancelling skips only this bit and moves on to the
			// next.
			if (ret2 == 0) {
				file = cfc.getSelectedFile();
				String ext = Utils.getExtension(file);
				String filename = null;
				// A name without the expected extension gets it appended, so "plan" becomes
				// "plan." plus the extension, while a name already ending in it is kept.
				if ((ext == null) || (!ext.equals(decodeString(""))))
					filename = file.getAbsolutePath() + "." + decodeString("");
				else {
					filename = file.getAbsolutePath();
				}
				file = new File(filename);
				if (file.exists()) {
					int n = JOptionPane.showConfirmDialog(this, 
							file.getName()
							+ Resources.textBundle
							.getString(decodeString("")),
							Resources.textBundle.getString(decodeString("")),
								JOptionPane.YES_NO_OPTION);
					// Refusing to overwrite returns from the whole method, so any later bits in
					// dir are skipped too.
					if (n != 0)return;
				}

			msgDialog = new MsgDialog(this, decodeString(""));
			out = new OutputThread(this, service, 1, file); 
			out.start();
			
			// The dialog is modal, so this blocks until the export thread disposes it, which makes
			// the exports run one after another.
			msgDialog.show();
		 }			
		}

		if((dir & 0x10) != 0){
			cfc.setDialogTitle(decodeString("")); 

			int ret2 = cfc.showSaveDialog(this);

			if (ret2 == 0) {
				file = cfc.getSelectedFile();
				String ext = Utils.getExtension(file);
				String filename = null;
				if ((ext == null) || (!ext.equals(decodeString(""))))
					filename = file.getAbsolutePath() + "." + decodeString("");
				else {
					filename = file.getAbsolutePath();
				}
				file = new File(filename);

				if (file.exists()) {
					int n = JOptionPane.showConfirmDialog(this, 
							file.getName()
							+ Resources.textBundle
							.getString(decodeString("")),
								Resources.textBundle.getString(decodeString("")),
								JOptionPane.YES_NO_OPTION);
					if (n != 0) return;
				}

					// For this bit and 0x100 an empty file is created before the thread starts;
					// the 0x1 branch does not do this.
					try {file.createNewFile();} catch (Exception e) {e.printStackTrace();}	
					
					msgDialog = new MsgDialog(this, decodeString(""));
					out = new OutputThread(this, service, 0x10, file); 
					out.start();
					
					msgDialog.show();		 
			 }			
			}
			
		 // The last bit returns on cancel instead of falling through, since nothing follows it.
		 if ((dir & 0x100) == 0) return;
		 
		 cfc.setDialogTitle(decodeString(""));

		 int ret2 = cfc.showSaveDialog(this);
		 if (ret2 == 0);
		 else
			return;
			
		 file = cfc.getSelectedFile();
		 String ext = Utils.getExtension(file);
		 String filename = null;
		 if (((ext == null) || (!ext.equals(decodeString("")))) )
			 filename = file.getAbsolutePath() + "." + decodeString("");
		 else {
			 filename = file.getAbsolutePath();
		 }
		 
		 file = new File(filename);
		 
		 if (file.exists()) {
			 int n = JOptionPane.showConfirmDialog(this, 
					 file.getName()
                     + Resources.textBundle.getString(decodeString("")),
                     Resources.textBundle.getString(decodeString("")),
                     JOptionPane.YES_NO_OPTION);
			 
			 if (n != 0) return;
		 }
			
			 try {file.createNewFile();} catch (Exception e) {e.printStackTrace();}					 
				 
		 msgDialog = new MsgDialog(this, decodeString(""));
		 out = new OutputThread(this, service, 0x100, file); 
		 out.start();
		 		 
		 msgDialog.show();		 
	}

	public TimeSlider getSlider() 
	{
		return timeSlider;
	}

	public void togglePlane(int plane, boolean newPlane) 
	{
		// 0 switches the XY plane, 1 the XZ plane, and any other value the YZ plane.
		if (plane == 0)
			modelViewPanel.switchXY(newPlane);
		else if (plane == 1)
			modelViewPanel.switchXZ(newPlane);
		else
			modelViewPanel.switchYZ(newPlane);
	}

	public void toggleAxis(boolean newAxis) 
	{
		modelViewPanel.switchAxis(newAxis);
	}

	public void setPerspective(boolean perspective) 
	{
		// Projection policy 0 is used for perspective and 1 otherwise.
		if (perspective)
			modelViewPanel.changeProjectionPolicy(0);
		else
			modelViewPanel.changeProjectionPolicy(1);
	}

	public void changeCameraView(int view) 
	{
		// Values outside 0 to 4 leave the camera unchanged.
		switch (view) {
		case 0:
			modelViewPanel.frontCamera();
			break;
		case 1:
			modelViewPanel.leftCamera();
			break;
		case 2:
			modelViewPanel.rightCamera();
			break;
		case 3:
			modelViewPanel.topCamera();
			break;
		case 4:
			modelViewPanel.centerCamera();
		}
	}

	public void changeGridScale() 
	{
		// The scale is shown multiplied by 1000 as a whole number, so 0.25 appears as 250.
		int newValue = (int) (modelViewPanel.getGridScale() * 1000.0F);
		boolean verify = false;
		
		String str = null;

		// Prompts again until a positive integer is entered or the user cancels; after a rejected
		// number the prompt shows that number, after unparsable text the previous value.
		do {
			str = JOptionPane.showInputDialog(this, 
					decodeString(""),
					"" + newValue);
			if (str == null) {
				break;
			}
			try {
				newValue = Integer.parseInt(str);
				if (newValue > 0)
					verify = true;
				else
					JOptionPane.showMessageDialog(this, decodeString(""), decodeString(""), JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(this, decodeString(""), decodeString(""), JOptionPane.ERROR_MESSAGE);
			}
		}while (!verify);
		
		if (str != null){
			// Cancel leaves the scale unchanged; an entry of 500 sets the scale to 0.5.
			modelViewPanel.changeScale(newValue / 1000.0F);
		}
	}

	public double getCurrentTime() 
	{
		// The time comes from the animation panel's text field, so non-numeric text there throws
		// NumberFormatException.
		return Double.parseDouble(anim.timeField.getText());
	}

	public void componentResized(ComponentEvent evt) 
	{
		Dimension	dispSize;
		boolean		resize = false;
		int			newWidth = getWidth();
		int			newHeight = getHeight();
		
		// Width and height are clamped separately; 1000x500 becomes 1000x626 and the window is
		// recentred.
		if (newHeight < minSize.height) {
			newHeight = minSize.height;
			resize = true;
		}
		if (newWidth < minSize.width) {
			newWidth = minSize.width;
			resize = true;
		}

		if (!resize)
			return;

		// This setSize fires another resize event, which passes both checks and returns without
		// acting.
		setSize(newWidth, newHeight);
		dispSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((dispSize.width - getSize().width) / 2, (dispSize.height - getSize().height) / 2);
	}

	public void componentMoved(ComponentEvent evt) 
	{
	}

	public void componentShown(ComponentEvent evt) 
	{
	}

	public void componentHidden(ComponentEvent evt) 
	{
	}
	
	/**
	 * An undecorated frame holding one image, centred on the screen during startup.
	 */
	class SplashDialog extends JFrame
	{
		public SplashDialog()
		{
			init();
		}
		
		private void init()
		{
			JLabel splashImage;

			splashImage = new JLabel();
			splashImage.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decodeString("")));
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(splashImage, BorderLayout.CENTER);

			setUndecorated(true);
			// pack runs before centring so getWidth and getHeight hold the real image size.
			pack();
			
			Dimension	dispSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((dispSize.width - getWidth()) / 2, (dispSize.height - getHeight()) / 2);
		}

		//復号化
		private static String decodeString(String enc)
		{
			// Each character is XORed with one of five fixed values, chosen by the character's
			// index modulo 5, so the key repeats every five characters.
			char[]	ret = enc.toCharArray();
			
			boolean	loop = ret.length == 1;
			for(int l = 0; l < ret.length || loop; l++) {
				loop = false;
				
				switch(l % 5){
					case 0:	ret[l] ^= 0x36;	break;
					case 1:	ret[l] ^= 0x51;	break;
					case 2:	ret[l] ^= 0x43;	break;
					case 3:	ret[l] ^= 0x36;	break;
					case 4:	ret[l] ^= 0x4b;	break;
				}
			}	
			
			return new String(ret);
		}
	}
	
	/**
	 * Modal and without a working close button, so it ends only when OutputThread disposes it.
	 */
	class MsgDialog extends JDialog
	{
		String msg = null;
		
		public MsgDialog(JFrame parent, String msg)
		{
			super(parent);
			this.msg = msg;
			setModal(true);
			init();
		}
		
		public void init()
		{
			setSize(new Dimension(150, 100));

			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
			
			JPanel innerCenterPanel = new JPanel();
			
			JLabel msgLabel = new JLabel(msg);
			
			innerCenterPanel.setLayout(new BoxLayout(innerCenterPanel, BoxLayout.LINE_AXIS));
			
			Font font = msgLabel.getFont();
			Font derived = font.deriveFont(30);
			msgLabel.setFont(derived);
			
			innerCenterPanel.add(Box.createHorizontalGlue());
			innerCenterPanel.add(msgLabel);
			innerCenterPanel.add(Box.createHorizontalGlue());
			
			getContentPane().add(Box.createVerticalGlue());
			getContentPane().add(innerCenterPanel);
			getContentPane().add(Box.createVerticalGlue());

			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
		
		/**
		 * Recentres on every call, because the dialog size is set in init rather than by pack.
		 */
		public void show()
		{
			Dimension	dispSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((dispSize.width - getWidth()) / 2, (dispSize.height - getHeight()) / 2);
			
			super.show();
		}
	}

	/**
	 * Static, so it reaches the frame only through owner; dir holds the single bit for one export
	 * and service2 is the target file.
	 */
	static class OutputThread extends Thread
	{
		private final BuildingResearchFrame owner;
		boolean service = false;
		int dir = 0;
		File service2;
		
		public OutputThread(BuildingResearchFrame owner, boolean service, int dir, File service2) 
		{
			this.owner = owner;
			this.service = false;
			this.dir = 0;
			
			this.service = service;
			this.dir = dir;
			this.service2 = service2;
		}
		public void run() {
			// The silhouette is computed on this background thread with dir as the layer argument,
			// keeping the window responsive.
			ArrayList[] list = owner.getSilouette(service, dir);

			// Bit 0x1 writes list element 0, 0x10 element 1 and 0x100 element 2 to the same target
			// file.
			if((dir & 1) != 0) 
				owner.modelViewPanel.writeDXF(service2.getAbsolutePath(), list[0]);
			
			if((dir & 0x10) != 0)
				owner.modelViewPanel.writeDXF(service2.getAbsolutePath(), list[1]);
			
			if((dir & 0x100) != 0) 
				owner.modelViewPanel.writeDXF(service2.getAbsolutePath(), list[2]);

			if (owner.msgDialog != null) {
				// Disposal is passed to the Swing event thread, which Swing requires for component
				// changes; it ends the caller's modal wait.
				SwingUtilities.invokeLater(owner.msgDialog::dispose);
			}
		}
	}

	//復号化
	private static String decodeString(String enc)
	{
		// Same repeating five-value XOR as the splash version but with different values; all the
		// frame's text passes through it.
		char[]	ret = enc.toCharArray();
		
		boolean	loop = ret.length == 1;
		for(int l = 0; l < ret.length || loop; l++) {
			loop = false;
			
			switch(l % 5){
				case 0:	ret[l] ^= 0x14;	break;
				case 1:	ret[l] ^= 0x66;	break;
				case 2:	ret[l] ^= 0x0e;	break;
				case 3:	ret[l] ^= 0x5f;	break;
				case 4:	ret[l] ^= 0x57;	break;
			}
		}	
		
		return new String(ret);
	}
}
