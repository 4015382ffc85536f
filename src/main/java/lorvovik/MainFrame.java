/*
 * Starts the application and hosts the main window. main loads text resources, the look and feel
 * and the install directory, records the licence state in Environment, then builds the frame. The
 * constructor creates MainPanel and wires its BodyClickPanel, trajectory panel, body manager, the
 * 3D frame and the manual tracking window to each other and to this frame before the menus are
 * built. Menu listeners call back into the public methods here, which pick files through
 * chooseFile and hand them to the trajectory, movie, import and export code. An open movie window
 * is held here and shared with the time slider and the key frame history panel, and
 * deleteMovieFileOpenFrame detaches it from both.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.vecmath.Vector3d;

import display.Body;
import display.BodyTraj;
import display.CharacterStudioExport;
import display.Frame3D;
import display.IK;
import display.LWSFrameRateDialog;
import display.LightwaveExport;
import util.CustomFileChooser;
import util.DVApp;
import util.HelpExplore;
import util.LorvovikChart;
import util.LorvovikLogin;
import util.PhoenicsObjectWriter;
import util.RegistryHome;
import util.Resources;

/**
 * メインウィンドウ。起動時に環境と認証を整え、MainPanel を持ち、メニューから各機能を呼ぶ。
 */
public class MainFrame extends JFrame {

    public static boolean a;
    public static boolean guard;

    MainPanel mainPanel;
    MainFrame mainFrame = this;
    DVApp dvapp;
    JRadioButtonMenuItem normalItem;
    JRadioButtonMenuItem extraItem;
    HelpExplore helpCmd;

    private MovieFileOpenFrame movieFileOpenFrame = null;
    /**
     * One manual tracking window for the frame's lifetime, created with the frame and wired to the
     * click panel, trajectory and history panel in the constructor.
     */
    private final ManualTrackingControlFrame mtControlFrame = new ManualTrackingControlFrame();
    /**
     * Every item given a Ctrl shortcut, so setAcceleratorsEnabled can strip and restore them all
     * together.
     */
    private final List<JMenuItem> acceleratedItems = new ArrayList<JMenuItem>();
    /**
     * Client property key under which each accelerated item keeps its own KeyStroke while the live
     * accelerator is cleared.
     */
    private static final String ACCELERATOR = "accelerator";

    /** 起動: 文字資源、見た目、インストール先、認証、メインウィンドウ */
    public static void main(String[] args) {
        // Text resources are loaded first because every dialog and label below reads
        // Resources.textBundle.
        Resources.setTextResource(Environment.lang);
        try {
            // A look-and-feel failure is only printed, and start-up continues with the default
            // look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String homeDir = new RegistryHome(Environment.ROOT).getHomeDir();
        // Without an install directory the user sees an error and the program exits with status 0.
        if (homeDir == null) {
            JOptionPane.showMessageDialog(null, Resources.textBundle.getString("no_home"), Resources.textBundle.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        Environment.setLorvovikHome(homeDir);
        Environment.setLastAccessDir(homeDir);
        // Licence flags are set before the frame exists, because createMenuBar reads
        // Environment.demo once to enable or disable the save items.
        login(new LorvovikLogin());

        MainFrame frame = new MainFrame();
        frame.setVisible(true);
    }

    /** 認証の結果を Environment に: 製品版、試用版、どちらでもなければデモ版 */
    static void login(LorvovikLogin login) {
        // There are three exclusive outcomes. Registered needs activation and a valid install key.
        // Trial needs activation, no valid install key and a non-negative verifyTrialKey result.
        // Demo is everything else. Because && short-circuits, verifyTrialKey runs only for an
        // activated, unregistered user. An activated user whose trial check returns 0 is trial,
        // and a failed login always ends as demo.
        boolean activated = login.login();
        Environment.registered = activated && login.verifyInstallKey();
        Environment.trial = activated && !Environment.registered && login.verifyTrialKey() >= 0;
        Environment.demo = !Environment.registered && !Environment.trial;
    }

    public MainFrame() {
        // The close button alone does nothing; closing goes through WindowCloseListener.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));
        helpCmd = new HelpExplore(this, Environment.defaultRoot);

        // Order matters: MainPanel must exist before its click panel, trajectory panel and body
        // manager are fetched and wired. The menus are built only after all wiring.
        mainPanel = new MainPanel();
        mainPanel.setMainFrame(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        BodyClickPanel bodyClickPanel = mainPanel.getBody2DManipulationPanel().getBodyClickPanel();
        bodyClickPanel.setMainFrame(this);
        bodyClickPanel.setMainPanel(mainPanel);
        bodyClickPanel.setMTControlFrame(mtControlFrame);
        // The segment name table maps each segment name of the current body to itself, and is
        // empty when there is no body.
        bodyClickPanel.setSegmentNameTable(segmentNames(mainPanel.body2DManager.getBody()));
        mainPanel.getTimeSlider().setBodyClickPanel(bodyClickPanel);

        display.BodyTrajManipulatePanel trajPanel = mainPanel.getBodyTrajManipulatePanel();
        trajPanel.setMainFrame(this);
        trajPanel.setButtons();
        trajPanel.loadCharacters();
        Frame3D.getInstance().setMainFrame(this);

        BodyManagerFrame bodyManagerFrame = mainPanel.getBodyManagerFrame();
        bodyManagerFrame.setMainFrame(this);
        bodyManagerFrame.frame3d = Frame3D.getInstance();

        mtControlFrame.setBodyClickPanel(bodyClickPanel);
        mtControlFrame.setBodyTraj(trajPanel.getBodyTraj());
        mtControlFrame.setKeyFrameHistoryPanel(mainPanel.bframe.getKeyFrameHistoryPanel());

        setJMenuBar(createMenuBar());
        if (Environment.enableMaxConnection) {
            mainPanel.initializeMaxProxy();
        }
        // The current project is reset to none after the menus exist, and pack sizes the window
        // last.
        Environment.setCurrentProj(null, this);
        pack();
    }

    private static Map segmentNames(Body body) {
        Map names = new HashMap();
        if (body != null) {
            for (Enumeration e = body._segmentTable.keys(); e.hasMoreElements();) {
                Object name = e.nextElement();
                names.put(name, name);
            }
        }
        return names;
    }

    private JMenuItem item(JMenu menu, String key, ActionListener l) {
        JMenuItem item = new JMenuItem(Resources.textBundle.getString(key));
        item.addActionListener(l);
        menu.add(item);
        return item;
    }

    /**
     * Adds a Ctrl shortcut, keeps the same KeyStroke as a client property and records the item, so
     * the shortcut can later be removed and restored.
     */
    private JMenuItem item(JMenu menu, String key, ActionListener l, int keyCode) {
        JMenuItem item = item(menu, key, l);
        item.setAccelerator(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK));
        item.putClientProperty(ACCELERATOR, item.getAccelerator());
        acceleratedItems.add(item);
        return item;
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu(Resources.textBundle.getString("menu_file"));
        item(file, "menu_new", new NewMenuItemListener(this), KeyEvent.VK_N);
        item(file, "menu_open", new OpenTrjListener(this), KeyEvent.VK_O);
        // a demo saves nothing, as on the toolbar
        item(file, "menu_save", e -> saveTrj(false), KeyEvent.VK_S).setEnabled(!Environment.demo);
        item(file, "menu_save_as", e -> saveTrj(true)).setEnabled(!Environment.demo);
        file.addSeparator();
        item(file, "menu_open_movie", new OpenMovieListener(this), KeyEvent.VK_M);
        item(file, "menu_open_dv", new OpenDvListener(this));
        item(file, "menu_convert", new ConvertListener(this));
        file.addSeparator();
        item(file, "menu_load_bvh", new LoadBvhListener(this));
        item(file, "menu_load_kvh", new LoadSegmentKvhListener(this));
        // The BVH export items follow the same rule as save: disabled for a demo, decided once
        // when the menu is built.
        item(file, "menu_save_bvh", this::saveBVH_actionPerformed).setEnabled(!Environment.demo);
        item(file, "menu_save_bvh2", new SaveBvh2Listener(this)).setEnabled(!Environment.demo);
        item(file, "menu_export_lws", new ExportLwsListener(this));
        item(file, "menu_export_maya", new ExportMayaListener(this));
        item(file, "menu_phoenics", new PhoenicsListener(this));
        file.addSeparator();
        item(file, "menu_exit", new TerminateMenuItemListener(this), KeyEvent.VK_Q);
        bar.add(file);

        JMenu edit = new JMenu(Resources.textBundle.getString("menu_edit"));
        item(edit, "menu_options", new OptionSettingMenuItemListener(this));
        item(edit, "menu_bvh_keyframes", new BvhKeyframeNumListener(this));
        item(edit, "menu_reset", new ResetListener(this));
        item(edit, "menu_reset_measure", new ResetMeasureListener(this));
        item(edit, "menu_reset_body", new ResetBodyListener(this));
        item(edit, "menu_move_hand", new MoveHandListener(this));
        bar.add(edit);

        JMenu window = new JMenu(Resources.textBundle.getString("menu_window"));
        item(window, "menu_body_manager", new BodyManagerListener(this));
        item(window, "menu_3d", new PolygonFrameListener(this));
        item(window, "menu_function_curve", new FunctionCurveListener());
        item(window, "menu_dope_sheet", new DopeSheetListener());
        item(window, "menu_chart", new ChartListener(this));
        bar.add(window);

        JMenu mode = new JMenu(Resources.textBundle.getString("menu_mode"));
        // Each radio item starts selected according to Environment.mode at build time; later
        // changes go through the two listeners.
        normalItem = new JRadioButtonMenuItem(Resources.textBundle.getString("menu_normal"), Environment.mode == Environment.NORMAL_MODE);
        normalItem.addActionListener(new NormalItemListener(this));
        extraItem = new JRadioButtonMenuItem(Resources.textBundle.getString("menu_extra"), Environment.mode == Environment.EXTRA_MODE);
        extraItem.addActionListener(new ExtraItemListener(this));
        mode.add(normalItem);
        mode.add(extraItem);
        bar.add(mode);

        JMenu bodyType = new JMenu(Resources.textBundle.getString("menu_body_type"));
        item(bodyType, "menu_body_type_empty", new BodyTypeEmptyListener(this));
        item(bodyType, "menu_body_type_one", new BodyTypeOneListener(this));
        item(bodyType, "menu_body_type_two", new BodyTypeTwoListener(this));
        bar.add(bodyType);

        JMenu help = new JMenu(Resources.textBundle.getString("menu_help"));
        item(help, "menu_help_contents", new HelpListener(this), KeyEvent.VK_H);
        bar.add(help);
        return bar;
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }

    // ---------------- プロジェクト ----------------

    public void newMenuItem_actionPerformed(ActionEvent e) {
        // Any open movie window is closed before the trajectory is reset, and the current project
        // is cleared afterwards.
        deleteMovieFileOpenFrame();
        mainPanel.newTrj();
        Environment.setCurrentProj(null, this);
    }

    private File chooseFile(javax.swing.filechooser.FileFilter filter, boolean save) {
        // Opens in the last used directory and records the chosen file only on approval. Cancel or
        // close returns null, and every caller here treats null as do nothing.
        CustomFileChooser chooser = new CustomFileChooser(Environment.getLastAccessDir());
        chooser.setFileFilter(filter);
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Environment.setLastAccessDir(chooser.getSelectedFile());
        return chooser.getSelectedFile();
    }

    public void openTrj() {
        File file = chooseFile(MiscFileFilter.createTrjFilter(), false);
        if (file != null) {
            // The skeleton in the file is rebuilt before BodyTrajFileReader reads the trajectory
            // into the existing BodyTraj.
            loadCoreModel(file);
            BodyTrajFileReader.read(this, mainPanel.getBodyTrajManipulatePanel().getBodyTraj(), file);
        }
    }

    /** プロジェクトの骨格 (core) を読み込み、3D と 2D の骨格を作り直す (BuildingResearchFrame.loadTrj と同じ手順) */
    private void loadCoreModel(File file) {
        // Resets run before the load, and the 3D points are rebuilt before the 2D ones, each side
        // cleared before it is recreated.
        core.FileTrj.getInstance().resetAll();
        Frame3D.getInstance().resetSegmentPoint3D();
        core.SegmentPoint.clearTopSegments();
        core.FileTrj.getInstance().load(file);
        Frame3D.getInstance().createSegmentPoint3D();
        BodyClickPanel bodyClickPanel = mainPanel.getBody2DManipulationPanel().getBodyClickPanel();
        bodyClickPanel.resetSegmentPoint2D();
        bodyClickPanel.createSegmentPoint2D();
    }

    /** saveAs なら名前を聞き、そうでなければ今のプロジェクトに書く */
    public void saveTrj(boolean saveAs) {
        BodyTrajFileWriter.write(this, mainPanel.getBodyTrajManipulatePanel().getBodyTraj(), saveAs ? null : Environment.getCurrentProj());
    }

    public Body updateBody(String bodyFile) {
        Body body = mainPanel.updateBody(bodyFile);
        // Refreshes the click panel's segment name table from the new body so it matches what
        // MainPanel now uses.
        mainPanel.getBody2DManipulationPanel().getBodyClickPanel().setSegmentNameTable(segmentNames(body));
        return body;
    }

    // ---------------- 動画 ----------------

    public void openMovieMenuItem_actionPerformed(ActionEvent e) {
        File file = chooseFile(MiscFileFilter.createMovieFilter(), false);
        if (file != null) {
            createMovieFileOpenFrame(file);
        }
    }

    public void createMovieFileOpenFrame(File file) {
        // The previous movie window is disposed first, so if opening fails the field stays null
        // and no movie is attached.
        deleteMovieFileOpenFrame();
        try {
            movieFileOpenFrame = new MovieFileOpenFrame(this, file);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), Resources.textBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The slider, the history panel and the movie file in Environment are updated only after
        // the window was built.
        Environment.setMovieFile(file);
        mainPanel.getTimeSlider().setMovieFileOpenFrame(movieFileOpenFrame);
        mainPanel.bframe.getKeyFrameHistoryPanel().setMovieFrame(movieFileOpenFrame);
        // The slider range runs from 0 to the movie length but at least 0.1, so a zero-length
        // movie still gives a non-empty range.
        mainPanel.getTimeSlider().changeRange(0.0D, Math.max(movieFileOpenFrame.getMovieLength(), 0.1));
        movieFileOpenFrame.setVisible(true);
    }

    public void createMovieFileOpenFrame(BodyManagerFrame bodyManagerFrame) {
        File file = chooseFile(MiscFileFilter.createMovieFilter(), false);
        if (file == null) {
            return;
        }
        try {
            // This window goes to the body manager and is not kept in movieFileOpenFrame, so the
            // slider and history panel do not see it.
            new MovieFileOpenFrame(this, bodyManagerFrame, file).setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), Resources.textBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void deleteMovieFileOpenFrame() {
        if (movieFileOpenFrame != null) {
            // Detaches the slider and history panel after disposing, so neither keeps the closed
            // movie window.
            movieFileOpenFrame.dispose();
            movieFileOpenFrame = null;
            mainPanel.getTimeSlider().setMovieFileOpenFrame(null);
            mainPanel.bframe.getKeyFrameHistoryPanel().setMovieFrame(null);
        }
    }

    public boolean isMovieFileOpenFrame() {
        return movieFileOpenFrame != null;
    }

    public void showManualTrackingControlFrame() {
        mtControlFrame.show();
    }

    public void hideManualTrackingControlFrame() {
        mtControlFrame.setVisible(false);
    }

    // ---------------- 再生中のキー操作 ----------------

    public void enableAllAccelerators() {
        setAcceleratorsEnabled(true);
    }

    public void disableAllAccelerators() {
        setAcceleratorsEnabled(false);
    }

    private void setAcceleratorsEnabled(boolean enabled) {
        for (JMenuItem item : acceleratedItems) {
            // On enable each item gets back the stroke saved under ACCELERATOR. On disable, null
            // removes the shortcut while the menu item itself stays usable.
            item.setAccelerator(enabled ? (KeyStroke) item.getClientProperty(ACCELERATOR) : null);
        }
    }

    /** Environment.mode が変わったあと */
    public void changeNormalExtraMode() {
        mainPanel.changeNormalExtraMode();
        Frame3D.getInstance().changeNormalExtraMode();
    }

    // ---------------- 読み込み・書き出し ----------------

    private BodyTraj bodyTraj() {
        return mainPanel.getBodyTrajManipulatePanel().getBodyTraj();
    }

    public void loadBVHMotion_actionPerformed(ActionEvent e) {
        File file = chooseFile(MiscFileFilter.createBVHFilter(), false);
        if (file != null) {
            // Redraws the timeline afterwards, since it reads key times from the trajectory on
            // every paint.
            bodyTraj().loadBVH(mainPanel.parser, mainPanel.getBodyTrajManipulatePanel().getPolygonBody(), file.getAbsolutePath());
            mainPanel.bframe.getKeyFrameHistoryPanel().repaint();
        }
    }

    public void saveBVH_actionPerformed(ActionEvent e) {
        File file = chooseFile(MiscFileFilter.createBVHFilter(), true);
        if (file != null) {
            // The number of key frames written comes from Environment.getNumOfBVHKeyframe.
            CharacterStudioExport.saveBVH(file.getAbsolutePath(), bodyTraj(), Environment.getNumOfBVHKeyframe());
        }
    }

    public void saveBVH2_actionPerformed(ActionEvent e) {
        File file = chooseFile(MiscFileFilter.createBVHFilter(), true);
        if (file != null) {
            PhoenicsObjectWriter.writeBVH(file.getAbsolutePath(), bodyTraj(), new Vector3d(), "", Environment.getNumOfBVHKeyframe());
        }
    }

    public void bvhKeyframeNumItem_actionPerformed(ActionEvent e) {
        new SetBVHKeyframeNumDialog(this).setVisible(true);
    }

    public void exportLWS_actionPerformed(ActionEvent e) {
        LWSFrameRateDialog dialog = new LWSFrameRateDialog(this, Resources.textBundle.getString("menu_export_lws"), true);
        // Cancelling the rate dialog ends the export before any file is chosen.
        if (dialog.showDialog() != LWSFrameRateDialog.OK_OPTION) {
            return;
        }
        File file = chooseFile(MiscFileFilter.createSingleTypeFileFilter("lws"), true);
        if (file != null) {
            // The rate picked in the dialog is passed to the export.
            LightwaveExport.saveLWS3(file.getAbsolutePath(), bodyTraj(), dialog.getSelecteRate());
        }
    }

    public void exportMaya_actionPerformed(ActionEvent e) {
        File file = chooseFile(MiscFileFilter.createSingleTypeFileFilter("ma"), true);
        if (file != null) {
            LightwaveExport.saveMAYA(file.getAbsolutePath(), bodyTraj());
        }
    }

    /** KVH ファイルの体節の相対位置を、読み込まれている骨格に取り込む */
    public void loadSegmentRelPosFromKvh() {
        File file = chooseFile(MiscFileFilter.createKVHFilter(), false);
        // Nothing happens on cancel or when no top segment is loaded. Only the first top segment
        // reads the file.
        if (file == null || core.SegmentPoint.getTopSegments().length == 0) {
            return;
        }
        try {
            core.SegmentPoint.getTopSegments()[0].updateRelPosWithKvh(file, false);
            // The 3D view is refreshed at the slider's active time. Any failure is printed and
            // shown as an error dialog.
            Frame3D.getInstance().update3D(mainPanel.getTimeSlider().getActiveTime());
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), Resources.textBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** キーフレームのオイラー角のグラフ */
    public void chart_actionPerformed(ActionEvent e) {
        // The instance from LorvovikChart.getInstance is reused and pointed at the current
        // trajectory each time the chart is opened.
        LorvovikChart chart = LorvovikChart.getInstance();
        chart.setBodyTraj(bodyTraj());
        chart.setVisible(true);
    }

    public void optionSettingMenuItem_actionPerformed(ActionEvent e) {
        new OptionChooser(mainPanel.getOptionParameters()).show(this);
    }

    /** 表示の拡大をもとに戻す */
    public void resetMenuItem_actionPerformed(ActionEvent e) {
        mainPanel.resetZoom();
    }

    /** 物差しの位置をもとに戻す */
    public void resetMeasureMenuItem_actionPerformed(ActionEvent e) {
        mainPanel.getBody2DManipulationPanel().getBodyClickPanel().reinitScaleBarPos();
    }

    /** 2D の体を初期姿勢に戻す */
    public void resetBodyMenuItem_actionPerformed(ActionEvent e) {
        mainPanel.getBody2DManipulationPanel().getBodyClickPanel().resetBody2D();
    }

    /** 手を前腕に合わせるかを切り替える */
    public void moveHand_actionPerformed(ActionEvent e) {
        IK.invertFitHand();
    }

    // ---------------- 終了 ----------------

    public void terminateMenuItem_actionPerformed(ActionEvent e) {
        processSystemTerminate();
    }

    public void processSystemTerminate() {
        int n = JOptionPane.showConfirmDialog(this, Resources.textBundle.getString("confirm_exit"),
                Resources.textBundle.getString("menu_exit"), JOptionPane.YES_NO_OPTION);
        // Anything but Yes, including closing the dialog, cancels the exit.
        if (n != JOptionPane.YES_OPTION) {
            return;
        }
        // Cleanup runs in order: MainPanel first, then the DV application when dvapp is set, then
        // the window, before the JVM exits with status 0.
        mainPanel.clean();
        if (dvapp != null) {
            dvapp.closeDVApp();
        }
        dispose();
        System.exit(0);
    }
}
