/*
 * A Swing window that drives a DV deck through DVControl, shows its live picture in the left view
 * and replays the last recording in the right view. openDV connects the deck, builds the live
 * player over a CustomDataSource and starts a TimecodeThread that polls getTimecode. The record
 * button toggles recording into a temporary file, after which a second player is built over that
 * file. The save button copies that file to a chosen name, and import hands it to a MainFrame.
 * controllerUpdate receives the events of both players and swaps their visual components in and
 * out. closeDVApp has to run before disposal so that threads and players stop, the deck is freed
 * and an unsaved recording is deleted.
 */
package util;

import core.SegmentPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaHandler;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MiscFileFilter;

/**
 * The frame is also the ControllerListener of both players, so every JMF event for the live and
 * the clip player ends up in controllerUpdate.
 */
public class DVApp extends JFrame implements ControllerListener {

    /**
     * Shared instance set by getDVApp or main; CopyThread, DVRemoved and several listeners
     * dereference it, so it must be set before they run.
     */
    static DVApp dvapp = null;
    MainFrame mainFrame = null;
    /**
     * Live player fed by the deck; controllerUpdate nulls it on close or error, and the record
     * handler's wait loop depends on that.
     */
    Player player = null;
    /**
     * Player for the recorded temporary file; controllerUpdate nulls it when it closes, which the
     * save handler and closeDVApp wait for.
     */
    Player moviePlayer = null;
    JPanel mainPanel = null;
    JPanel displayPanel = null;
    JPanel displayPanel2 = null;
    JPanel subPanel = null;
    JPanel buttonPanel = null, buttonPanel2 = null, timePanel = null;
    /**
     * Black placeholder shown in the right view while no clip is loaded; controllerUpdate swaps it
     * with visualComponent2 and back.
     */
    JPanel blackPanel = null;
    JPanel importPanel = null;
    Component visualComponent = null;
    Component visualComponent2 = null;
    File movieFile = null;
    DataSource dataSourceCurrent = null;
    TimecodeThread tcThread = null;
    MovieTimeThread mtThread = null;
    /**
     * True between starting and stopping a recording; getTimecode measures the recorded length
     * only while it is set, and closeDVApp stops an ongoing recording when it is set.
     */
    boolean isRec = false;

    JMenuBar menuBar;
    JMenu fileMenu;
    JMenuItem openFileItem, initDVItem, saveItem;
    JButton playButton = new JButton();
    JButton stopButton = new JButton();
    JButton rwButton = new JButton();
    JButton ffButton = new JButton();
    JButton recButton = new JButton();
    JButton fileChooseButton = new JButton();
    JButton playButton2 = new JButton();
    JButton stopButton2 = new JButton();
    JButton closeButton = new JButton();
    JButton importButton = new JButton();

    Icon playIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon stopIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon ffIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon revIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon recOffIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon recOnIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));

    Icon playDisIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon stopDisIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon ffDisIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));
    Icon revDisIcon = new ImageIcon(Environment.LORVOVIK_ICON+decodeString(""));

    JTextField hrField = new JTextField(""), minField = new JTextField(""),
    secField = new JTextField(""), frField = new JTextField(""),
    tnField = new JTextField(""), fileNameField = new JTextField(decodeString(""));

    JLabel timecodeLabel = new JLabel(decodeString("")), movieTimeLabel = new JLabel(decodeString("")),
    sep1 = new JLabel(decodeString("")), sep2 = new JLabel(""), sep3 = new JLabel("");
    JLabel fileNameLabel = new JLabel(), importLabel = new JLabel();

    /**
     * tmpFile is the file the current recording is written to, or null once it has been saved or
     * nothing has been recorded; lastSavedFile is the file that import later passes to MainFrame.
     */
    File tmpFile = null, lastSavedFile = null;

    /**
     * Default and minimum size of each view, a 4:3 area that the resize handler never goes below.
     */
    Dimension defaultViewSize = new Dimension(360, 270);
    /**
     * recmin, recsec and recfr hold the tape time at which the recording started; MAX_TIME is the
     * recording limit in seconds that getTimecode enforces.
     */
    int recsec = 0, recfr = 0, recmin = 0, MAX_TIME = 8;

    /**
     * Set by play and stop, cleared by rewind and fast forward; getTimecode only re-enables the
     * record button while this is true, and closeDVApp also stops the deck while it is false.
     */
    boolean stopFast = false;
    int direction = 0; //0: rewind, 1: forward
    MDialog mdlg = new MDialog(this);

    CustomFileChooser fc = new CustomFileChooser();
    /**
     * Recorded length so far in seconds and frames; both zero tells getTimecode to capture the
     * start point on its next poll.
     */
    int elap_sec = 0, elap_fr = 0;

    /**
     * Copies the temporary recording to the chosen file, deletes the source, records the target as
     * lastSavedFile and hides the progress dialog. MDialog.start calls run directly, so the copy
     * runs on the caller's thread.
     */
    static class CopyThread extends Thread {

        private final DVApp owner;
        File tmpFile = null, f = null;
        int sleeptime = 50;

        public CopyThread(DVApp owner){
            super();
            this.owner=owner;
        }
        public CopyThread(DVApp owner, int i){
            super();
            this.owner=owner;
            sleeptime = i;
        }
        public CopyThread(DVApp owner, File f1, File f2){
            super();
            this.owner=owner;
            tmpFile = f1;
            f = f2;
        }

        public void run(){
            ((JFrame)dvapp).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try{
                int i = 0;
                FileInputStream fis = new FileInputStream(tmpFile);
                FileOutputStream fos = new FileOutputStream(f);
                byte[] buf = new byte[1024];
                // read returns -1 at end of file, which ends the loop; each chunk of up to 1024
                // bytes is written as read.
                while((i = fis.read(buf)) > 0){
                    fos.write(buf, 0, i);
                }
                fis.close(); fos.close();
                // The source is deleted only after both streams are closed and every byte was
                // written.
                tmpFile.delete();
                owner.lastSavedFile = f;
                // With tmpFile cleared, closeDVApp no longer deletes the recording, and the save
                // button shows its message instead of saving until a new recording exists.
                dvapp.tmpFile = null;
                owner.importButton.setEnabled(true);
                if(owner.mdlg != null)
                    owner.mdlg.hide();
            }catch(Exception e){
                // On failure the source is kept and the frame's tmpFile is unchanged, so the user
                // can try saving again.
                e.printStackTrace();
                if(owner.mdlg != null)
                    owner.mdlg.hide();
                owner.mbox(e.getMessage());
            }finally{
                tmpFile = null;
                ((JFrame)dvapp).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

        }
    }

    /**
     * Calls getTimecode every sleeptime milliseconds, 33 by default, until quit is set. quitted
     * turns true only after the loop ends, and closeDVApp waits on it before going on.
     */
    static class TimecodeThread extends Thread {
        private final DVApp owner;
        public boolean quit, quitted;
        int sleeptime = 33;
        public TimecodeThread(DVApp owner){
            super();
            this.owner=owner;
            quit = quitted = false;
        }
        public TimecodeThread(DVApp owner, int i){
            super();
            this.owner=owner;
            quit = quitted = false;
            sleeptime = i;
        }
        public void run(){
            quit = quitted = false;
            while(!quit){
                try{
                    owner.getTimecode();
                    Thread.sleep(sleeptime);
                }catch(Exception e){}
            }
            quitted = true;
        }
    }

    /**
     * Refreshes the clip time label through getMovieTime every sleeptime milliseconds until quit
     * is set, then resets the label and sets quitted.
     */
    static class MovieTimeThread extends Thread {

        private final DVApp owner;
        public boolean quit, quitted;
        int sleeptime = 100;
        public MovieTimeThread(DVApp owner0){
            super();
            this.owner=owner0;
            quit = quitted = false;
        }
        public MovieTimeThread(DVApp owner0, int i){
            super();
            this.owner=owner0;
            quit = quitted = false;
            sleeptime = i;
        }
        public void run(){
            quit = quitted = false;
            while(!quit){
                try{
                    owner.getMovieTime();
                    Thread.sleep(sleeptime);
                }catch(Exception e){}
            }
            owner.movieTimeLabel.setText(decodeString(""));
            quitted = true;
            System.out.println(decodeString(""));
        }

        // XOR-decodes the obfuscated string constants of this class
        private static String decodeString(String s){
            char[] c = s.toCharArray(); int l = c.length;
            int i = 0;
            while (i < l) {
                c[i] = (char)((int)(c[i])^(i%5 == 0 ? 29 : i%5 == 1 ? 84 : i%5 == 2 ? 35 : i%5 == 3 ? 89 : 81));
                i++;
            }
            return new String(c);
        }
    }

    public DVApp(){
        super();
        init();
        if(SegmentPoint.a) Resources.flag = !Resources.flag;
    }
    /**
     * Builds the window. The left view holds the live picture with the transport buttons and
     * timecode label, the right view holds the clip with its own buttons and time label, and the
     * bottom holds the import and close buttons. It also wires every listener.
     */
    void init(){
        BufferedImage iconImage = null;
        try{
            iconImage = ImageIO.read(new File(Environment.LORVOVIK_ICON+decodeString("")));
        }catch(Exception e){e.printStackTrace();}
        if(iconImage != null)
            super.setIconImage(iconImage);
        super.setTitle(Resources.textBundle.getString(decodeString("")));
        super.setSize(new Dimension(500, 500));
        this.setLocation(50, 50);
        // The maximized size is the screen width minus 20 by half of that; for a 1920-pixel screen
        // this gives 1900 by 950.
        int swidth = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth()-20;
        int sheight = 3*swidth/6;
        this.setMaximizedBounds(new Rectangle(0, 0, swidth, sheight));

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.LINE_AXIS));
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        displayPanel = new JPanel(new BorderLayout());
        displayPanel.setPreferredSize(defaultViewSize);
        displayPanel.setMaximumSize(defaultViewSize);
        TitledBorder disPanelBorder = BorderFactory.createTitledBorder(Resources.textBundle.getString(decodeString("")));
        displayPanel.setBorder(disPanelBorder);
        displayPanel2 = new JPanel(new BorderLayout());
        // The right view takes the same preferred and maximum size as the left one, so both stay
        // equal.
        displayPanel2.setPreferredSize(displayPanel.getPreferredSize());
        displayPanel2.setMaximumSize(displayPanel.getPreferredSize());
        TitledBorder disPanelBorder2 = BorderFactory.createTitledBorder(Resources.textBundle.getString(decodeString("")));
        mainPanel.add(displayPanel);
        displayPanel2.setBorder(disPanelBorder2);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(displayPanel2);

        blackPanel = new JPanel();
        blackPanel.setLayout(new BorderLayout());
        blackPanel.setBackground(Color.BLACK);
        displayPanel2.add(blackPanel, BorderLayout.CENTER);

        subPanel = new JPanel(new BorderLayout());
        getContentPane().add(subPanel, BorderLayout.SOUTH);
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));
        displayPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel2 = new JPanel();
        buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.LINE_AXIS));
        buttonPanel2.setBorder(BorderFactory.createEmptyBorder(2, 0, 1, 0));
        displayPanel2.add(buttonPanel2, BorderLayout.SOUTH);
        timePanel = new JPanel();
        timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.LINE_AXIS));
        timePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        fileNameLabel.setText(Resources.textBundle.getString(decodeString("")));

        Dimension sizeBut = new Dimension(24,24);
        rwButton.setPreferredSize(sizeBut); playButton.setPreferredSize(sizeBut);
        stopButton.setPreferredSize(sizeBut); ffButton.setPreferredSize(sizeBut);
        recButton.setPreferredSize(sizeBut);
        rwButton.setIcon(revIcon); rwButton.setDisabledIcon(revDisIcon);
        playButton.setIcon(playIcon); playButton.setDisabledIcon(playDisIcon);
        stopButton.setIcon(stopIcon); stopButton.setDisabledIcon(stopDisIcon);
        ffButton.setIcon(ffIcon); ffButton.setDisabledIcon(ffDisIcon);
        recButton.setIcon(recOffIcon);
        rwButton.setMaximumSize(sizeBut); playButton.setMaximumSize(sizeBut);
        stopButton.setMaximumSize(sizeBut); ffButton.setMaximumSize(sizeBut);
        recButton.setMaximumSize(sizeBut);


        // Buttons run rewind, stop, play, fast forward, record; the glue pushes the timecode label
        // to the right edge.
        buttonPanel.add(rwButton); buttonPanel.add(stopButton); buttonPanel.add(playButton);
        buttonPanel.add(ffButton); buttonPanel.add(recButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(timecodeLabel);
        playButton2.setPreferredSize(sizeBut); stopButton2.setPreferredSize(sizeBut);
        playButton2.setMaximumSize(sizeBut); stopButton2.setMaximumSize(sizeBut);
        playButton2.setIcon(playIcon); stopButton2.setIcon(stopIcon);
        playButton2.setDisabledIcon(playDisIcon); stopButton2.setDisabledIcon(stopDisIcon);
        // The clip buttons stay disabled until a recording has been loaded into moviePlayer.
        playButton2.setEnabled(false); stopButton2.setEnabled(false);

        buttonPanel2.add(stopButton2); buttonPanel2.add(playButton2);
        buttonPanel2.add(Box.createHorizontalGlue());
        buttonPanel2.add(movieTimeLabel);
        buttonPanel2.add(Box.createHorizontalStrut(10));
        buttonPanel2.add(fileChooseButton);
        fileChooseButton.setText(Resources.textBundle.getString(decodeString("")));
        closeButton.setText(Resources.textBundle.getString(decodeString("")));
        // closeDVApp runs before dispose, so threads, players and the deck are released and an
        // unsaved recording is removed.
        closeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                dvapp.closeDVApp();
                dvapp.dispose();
            }
        });
        importButton.setText(Resources.textBundle.getString(decodeString("")));
        // Import closes the window like the close button, then opens the last saved file in
        // MainFrame; without a saved file or MainFrame it only closes.
        importButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                dvapp.closeDVApp();
                dvapp.dispose();
                if(mainFrame!=null){
                    if(lastSavedFile==null)
                        return;
                    mainFrame.createMovieFileOpenFrame(lastSavedFile);
                }
            }
        });

        importLabel.setText(Resources.textBundle.getString(decodeString("")));
        TitledBorder importPanelBorder = BorderFactory.createTitledBorder(Resources.textBundle.getString(decodeString("")));
        importPanel = new JPanel();
        importPanel.setBorder(importPanelBorder);

        importPanel.setLayout(new BoxLayout(importPanel, BoxLayout.LINE_AXIS));
        importPanel.add(importLabel);
        importPanel.add(Box.createHorizontalGlue());
        importPanel.add(importButton);
        // Import is enabled only once a recording has been saved, by CopyThread or by the save
        // handler.
        importButton.setEnabled(false);
        subPanel.add(importPanel, BorderLayout.CENTER);

        Container bcont2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bcont2.add(closeButton);
        subPanel.add(bcont2, BorderLayout.SOUTH);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(MiscFileFilter.createAviFilter());

        // Play is ignored without a deck connection; when there is no live player, openMovie
        // builds one. Setting stopFast lets getTimecode re-enable recording once the tape settles.
        playButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DVControl.isConnected()){
                    if(player != null) player.start();
                    else{
                        openMovie();
                    }
                    DVControl.startDV();
                    stopFast = true;
                }
            }
        });
        // Stop halts the deck and the live player; stopFast lets getTimecode re-enable the record
        // button after a wind.
        stopButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DVControl.isConnected()){
                    DVControl.stopDV();
                    player.stop();
                    stopFast = true;
                }
            }
        });
        // Rewind sets direction 0 and disables recording; the record button stays disabled until
        // play or stop sets stopFast and getTimecode sees the tape settle.
        rwButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DVControl.isConnected()){
                    stopFast = false;
                    direction = 0;
                    DVControl.rewDV();
                    if(player != null) player.start();
                    recButton.setEnabled(false);
                }
            }
        });
        // Fast forward works like rewind with direction 1, which getTimecode uses to pick its
        // settle test.
        ffButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DVControl.isConnected()){
                    stopFast = false;
                    direction = 1;
                    DVControl.ffDV();
                    if(player != null) player.start();
                    recButton.setEnabled(false);
                }
            }
        });
        // Toggles recording. Stopping also closes and rebuilds the live player and loads the new
        // file into the clip player. Starting discards the previous unsaved recording and records
        // into a fresh file name.
        recButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(!DVControl.isConnected())
                    return;
                if(isRec){
                    try{
                        DVControl.stopRec();
                        player.stop();
                        player.close();
                        // wait until the closed event has released the live player
                        while(player != null){
                            try{
                                Thread.sleep(200);
                                System.out.println(decodeString(""));
                            }catch(Exception e){}
                        }
                        // The live player is rebuilt only after the old one is fully closed, so
                        // the two never share the data source.
                        openMovie();
                        recButton.setIcon(recOffIcon);
                        playButton.setEnabled(true);
                        stopButton.setEnabled(true);
                        ffButton.setEnabled(true);
                        rwButton.setEnabled(true);
                        isRec = false;
                        elap_sec = 0;
                        elap_fr = 0;
                        // With no clip player, a new one is created for the file; otherwise the
                        // existing one is stopped, given the file as a new data source and
                        // realized again. In both cases controllerUpdate puts the picture in the
                        // right view once it is realized.
                        if(moviePlayer == null){
                            try{
                                if(tmpFile == null)
                                    return;
                                // File.toURL gives the file URL that Manager.createPlayer needs
                                // for a file source.
                                final URL url = tmpFile.toURL();
                                moviePlayer = Manager.createPlayer(url);
                                moviePlayer.addControllerListener(dvapp);
                                moviePlayer.realize();
                                playButton2.setEnabled(true);
                                stopButton2.setEnabled(true);
                                fc.setSelectedFile(tmpFile);
                            }catch(Exception e){e.printStackTrace();}
                            return;
                        }
                        try{
                            moviePlayer.stop();
                            if(tmpFile == null) return;
                            final URL url = tmpFile.toURL();
                            ((MediaHandler)moviePlayer)
                                .setSource(Manager.createDataSource(url));
                            moviePlayer.realize();
                            fc.setSelectedFile(tmpFile);
                        }catch(Exception e){e.printStackTrace();}
                    }catch(DVException dve){}
                    return;
                }
                try{
                    // The previous recording is deleted unless it is the file last saved, which
                    // must survive for import.
                    if(tmpFile != null){
                        if(moviePlayer != null){
                            moviePlayer.stop();
                            moviePlayer.close();
                        }
                        playButton2.setEnabled(false);
                        stopButton2.setEnabled(false);
                        int same = tmpFile.equals(lastSavedFile) ? 1 : 0;
                        if(same == 0) tmpFile.delete();
                    }
                    // Starts from a fixed name in the last access directory and appends 1, 2, and
                    // so on until the name is free, so an existing file is never recorded over.
                    tmpFile = new File(Environment.getLastAccessDir()+decodeString(""));
                    int i = 1;
                    // pick a file name that does not exist yet
                    while(tmpFile.exists()){
                        tmpFile = new File(Environment.getLastAccessDir()+decodeString("")+i+decodeString(""));
                        i++;
                    }
                    // tcThread must exist here, which holds only after openDV has run.
                    tcThread.sleeptime = 33;
                    // If startRec throws, the handler returns before isRec or the buttons change,
                    // but tmpFile already holds the new name.
                    DVControl.startRec(tmpFile.getAbsolutePath());
                    recButton.setIcon(recOnIcon);
                    isRec = true;
                    playButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    ffButton.setEnabled(false);
                    rwButton.setEnabled(false);
                    player.start();
                }catch(DVException dve){
                    return;
                }
            }

            // XOR-decodes the obfuscated string constants of this listener
            private String decodeString(String s){
                char[] c = s.toCharArray(); int l = c.length;
                int i = 0;
                while (i < l) {
                    c[i] = (char)((int)(c[i])^(i%5 == 0 ? 64 : i%5 == 1 ? 40 : i%5 == 2 ? 100 : i%5 == 3 ? 72 : 63));
                    i++;
                }
                return new String(c);
            }
        });
        // Saves the current recording under a chosen name, or shows a message when there is none.
        // A name without the expected extension gets it appended, and an existing target needs
        // confirmation. Copying through MDialog happens only when the target path differs from the
        // temporary file.
        fileChooseButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(tmpFile != null) {
                    int i = 0;
                    if(fc.showSaveDialog(dvapp) != JFileChooser.APPROVE_OPTION) return;
                    File selecFile = fc.getSelectedFile();
                    String m = selecFile.getAbsolutePath();
                    System.out.println(Utils.getExtension(selecFile));
                    // No extension, or a different one, appends the fixed suffix, so "clip" and
                    // "clip.mov" both gain it.
                    if(Utils.getExtension(selecFile) == null)
                        selecFile = new File(m+decodeString(""));
                    else if(!Utils.getExtension(selecFile).equals(decodeString("")))
                        selecFile = new File(m+decodeString(""));
                    // Only a different existing file asks for confirmation; the first option,
                    // index 0, proceeds and i becomes 1 to mark the overwrite, while any other
                    // answer cancels.
                    if(!selecFile.getAbsolutePath().equals(tmpFile.getAbsolutePath())){
                        if(selecFile.exists()){
                            i = JOptionPane.showConfirmDialog(dvapp, selecFile
                                .getName()+" "+Resources.textBundle.getString(decodeString("")),
                                    Resources.textBundle.getString(decodeString("")), JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                            if(i != 0) return;
                            i = 1;
                        }
                    }
                    // The clip player is closed and the loop waits until controllerUpdate nulls
                    // it, so the file is released before it is copied or deleted.
                    if(moviePlayer != null){
                        moviePlayer.stop();
                        moviePlayer.close();
                    }
                    try{
                        while(moviePlayer != null) Thread.sleep(50);
                    }catch(InterruptedException ie){}
                    dvapp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    playButton2.setEnabled(false);
                    stopButton2.setEnabled(false);
                    // the user agreed to overwrite the existing file
                    if(i != 0){
                        // The old target is deleted first so the copy writes a fresh file.
                        String tmpFileName = selecFile.getAbsolutePath();
                        selecFile.delete();
                        selecFile = new File(tmpFileName);
                    }
                    // For a different path MDialog copies the file synchronously; CopyThread sets
                    // lastSavedFile, enables import and resets the cursor.
                    if(!selecFile.getAbsolutePath().equals(tmpFile.getAbsolutePath())) {
                        mdlg.show();
                        mdlg.pack();
                        mdlg.p();
                        mdlg.start(tmpFile, selecFile); return;

                    }
                    // Same path as the temporary file: the recording is already in place, so it is
                    // only marked as saved, and clearing tmpFile keeps closeDVApp from deleting
                    // it.
                    lastSavedFile = selecFile;
                    tmpFile = null;
                    importButton.setEnabled(true);

                    DVApp.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return;
                }
                mbox(Resources.textBundle.getString(decodeString("")));
            }

            // XOR-decodes the obfuscated string constants of this listener
            private String decodeString(String s){
                char[] c = s.toCharArray(); int l = c.length;
                int i = 0;
                while (i < l) {
                    c[i] = (char)((int)(c[i])^(i%5 == 0 ? 117 : i%5 == 1 ? 6 : i%5 == 2 ? 122 : i%5 == 3 ? 74 : 19));
                    i++;
                }
                return new String(c);
            }
        });
        // Restarts the clip from time zero unless it is already playing. Any previous
        // MovieTimeThread is told to quit before a new one starts, so only one thread updates the
        // time label.
        playButton2.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(moviePlayer == null){
                    return;
                }
                if(moviePlayer.getState() == Controller.Started){
                    return;
                }
                moviePlayer.setMediaTime(new Time(0));
                moviePlayer.start();
                if(mtThread != null){
                    mtThread.quit = true;
                    mtThread = null;
                }
                mtThread = new MovieTimeThread(DVApp.this);
                mtThread.start();
            }
        });
        // Stops the clip and its time label thread; the label is reset by that thread when its
        // loop ends.
        stopButton2.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(moviePlayer == null) return;
                moviePlayer.stop();
                if(mtThread == null) return;
                mtThread.quit = true;
                mtThread = null;
            }
        });
        // Seeks the tape to the absolute track number typed, but only while connected and not
        // started. A non-numeric entry makes Integer.parseInt throw before any seek.
        tnField.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if(DVControl.isStarted()) return;
                if(!DVControl.isConnected()) return;
                int atn_count = Integer.parseInt(tnField.getText());
                DVControl.seekATN(atn_count);
                // The timecode label is refreshed at once instead of waiting for the next poll.
                getTimecode();
            }
        });

        addWindowListener(new WindowAdapter(){
            public void windowClosing(final WindowEvent e){
                closeDVApp();
            }
        });

        // Resizes both views to equal 4:3 areas that fit the main panel, never below
        // defaultViewSize, and forwards the resize to the players' visual components.
        addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                Dimension panelSize = mainPanel.getSize();
                int panelWidth = panelSize.width, panelHeight = panelSize.height;
                Dimension newSize = new Dimension();
                // keep the 4:3 aspect ratio of both views
                if(3 * panelWidth > 8 * panelHeight){
                    newSize.width = (int)(panelHeight/3.*4.);
                    newSize.height = panelHeight;
                }else{
                    newSize.width = panelWidth/2;
                    newSize.height = (int)(3*panelWidth/8.);
                }
                boolean bool = false;
                // Below the default width both views fall back to 360x270, and pack later grows
                // the window to fit them.
                if(newSize.width < defaultViewSize.width){
                    bool = true;
                    newSize = defaultViewSize;
                }
                displayPanel.setPreferredSize(newSize);
                displayPanel2.setPreferredSize(newSize);
                displayPanel.setMaximumSize(newSize);
                displayPanel2.setMaximumSize(newSize);
                displayPanel.invalidate();
                displayPanel2.invalidate();
                mainPanel.invalidate();
                mainPanel.doLayout();
                displayPanel.doLayout();
                displayPanel2.doLayout();
                buttonPanel.doLayout();
                buttonPanel2.doLayout();
                if(bool) dvapp.pack();
                // The visual components get a synthetic resize event so their content follows the
                // new view size.
                if(visualComponent != null)
                    visualComponent.dispatchEvent(new ComponentEvent(dvapp, ComponentEvent.COMPONENT_RESIZED));
                if(visualComponent2 != null)
                    visualComponent2.dispatchEvent(new ComponentEvent(dvapp, ComponentEvent.COMPONENT_RESIZED));
            }
            public void componentMoved(ComponentEvent e){
                super.componentMoved(e);
                if(visualComponent2 == null) return;
                visualComponent2.dispatchEvent(new ComponentEvent(dvapp, ComponentEvent.COMPONENT_MOVED));
            }
        });
        pack();
        if(Resources.flag) SegmentPoint.a = !SegmentPoint.a;
    }

    /**
     * Closes any live player, then builds a new one over a fresh CustomDataSource. realize is
     * asynchronous, so the picture appears only when controllerUpdate gets RealizeCompleteEvent;
     * any exception is shown with mbox.
     */
    void openMovie(){
        try{
            if(player != null){
                player.stop();
                player.close();
                player = null;
            }
            dataSourceCurrent = new CustomDataSource();
            dataSourceCurrent.connect();
            player = Manager.createPlayer(dataSourceCurrent);
            player.addControllerListener(this);
            player.realize();
        }catch(Exception e){
            mbox(e.getMessage());
        }
    }
    void mbox(String s){
        JOptionPane.showMessageDialog(this, s, Resources.textBundle.getString(decodeString("")), JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Events are matched by source against the current fields, so events from a player that has
     * already been replaced are ignored. For each player, realize shows the picture, end of media
     * loops from zero, an error nulls the field and shows the message, and close removes the
     * picture and nulls the field.
     */
    public void controllerUpdate(ControllerEvent e){
        if(e.getSource() == player){
            if(player == null)
                return;
            // After realize, the picture goes into the left view, the window is packed, and the
            // player is set to time zero, started and stopped.
            if(e instanceof RealizeCompleteEvent){
                try{
                    Thread.sleep(100);
                }catch(Exception ex){}
                if((visualComponent = player.getVisualComponent()) != null){
                    displayPanel.add(visualComponent, BorderLayout.CENTER);
                }
                pack();
                player.setMediaTime(new Time(0));
                player.start();
                player.stop();
            }else if(e instanceof EndOfMediaEvent){
                player.setMediaTime(new Time(0));
                player.start();
            }else if(e instanceof ControllerErrorEvent){
                player = null;
                mbox(((ControllerErrorEvent)e).getMessage());
            }else if(e instanceof ControllerClosedEvent){
                if(visualComponent != null)
                    displayPanel.remove(visualComponent);
                player = null;
                System.out.println(decodeString(""));
            }
        }
        if(e.getSource() == moviePlayer){
            if(moviePlayer == null)
                return;
            if(e instanceof RealizeCompleteEvent){
                try{
                    Thread.sleep(100);
                }catch(Exception ex){}
                // The placeholder is swapped for the clip picture, which takes the placeholder's
                // current size so the right view keeps its layout.
                if((visualComponent2 = moviePlayer.getVisualComponent()) != null){
                    displayPanel2.remove(blackPanel);
                    Dimension compSize = blackPanel.getSize();
                    visualComponent2.setSize(compSize);
                    displayPanel2.add(visualComponent2, BorderLayout.CENTER);
                }
                dvapp.repaint();
                pack();
                displayPanel2.doLayout();
                displayPanel2.repaint();
                player.setMediaTime(new Time(0));
                // prefetch, start, a 100 ms sleep and stop leave the clip loaded and paused.
                moviePlayer.prefetch();
                moviePlayer.start();
                try{
                    Thread.sleep(100);
                }catch(Exception ex){}
                moviePlayer.stop();
            }else if(e instanceof EndOfMediaEvent){
                moviePlayer.setMediaTime(new Time(0));
                moviePlayer.start();
            }else if(e instanceof ControllerErrorEvent){
                moviePlayer = null;
                mbox(((ControllerErrorEvent)e).getMessage());
            }else if(e instanceof ControllerClosedEvent){
                if(mtThread != null){
                    mtThread.quit = true;
                    mtThread = null;
                }
                displayPanel2.add(blackPanel, BorderLayout.CENTER);
                blackPanel.setLocation(visualComponent2.getLocation());
                displayPanel2.validate();
                displayPanel2.paintImmediately(displayPanel2.getBounds());
                displayPanel2.remove(visualComponent2);
                displayPanel2.validate();
                displayPanel2.paintImmediately(displayPanel2.getBounds());
                moviePlayer = null;
            }
        }
    }

    /**
     * Refreshes DVControl's timecode fields and builds the label from them. It re-enables
     * recording once the tape settles after a wind, and while recording it tracks the elapsed
     * length and stops recording at the limit. Positions count 30 frames per second and 1800 per
     * minute, so 1 min 2 s 5 fr is 1800+60+5 = 1865.
     */
    void getTimecode(){
        // tape position in frames before the timecode is refreshed
        int pos = DVControl.t_min*1800 + DVControl.t_sec*30 + DVControl.t_fr;
        int dif;
        DVControl.getTimecode();
        String t_timecode = "";
        String t_hr = Integer.toString(DVControl.t_hr);
        if(t_hr.length() == 1)
            t_timecode += "" + t_hr + "";
        else t_timecode += t_hr + "";
        String t_min = Integer.toString(DVControl.t_min);
        if(t_min.length() == 1)
            t_timecode += "" + t_min + "";
        else t_timecode += t_min + "";
        String t_sec = Integer.toString(DVControl.t_sec);
        if(t_sec.length() == 1)
            t_timecode += "" + t_sec;
        else t_timecode += t_sec;

        // re-enable recording once the tape has settled after winding
        if(!recButton.isEnabled() && stopFast){
            // pos2 is the position after the refresh, so pos2 minus pos is the tape movement
            // between two polls.
            int pos2 = DVControl.t_min*1800 + DVControl.t_sec*30 + DVControl.t_fr;
            // After a forward wind the tape counts as settled once it moves fewer than 5 frames
            // per poll; after a rewind, once it moves forward by 2 frames or more.
            if(direction == 1){
                dif = pos2 - pos;
                if(dif < 5){
                    recButton.setEnabled(true);
                    stopFast = false;
                }
            }else if(direction == 0){
                dif = pos2 - pos;
                if(dif >= 2){
                    recButton.setEnabled(true);
                    stopFast = false;
                }
            }
        }
        if(isRec){
            // The first poll of a recording captures the start point; subtracting one from the
            // frame counts the start frame itself as recorded.
            if(elap_sec == 0 && elap_fr == 0){
                recmin = DVControl.t_min;
                recsec = DVControl.t_sec;
                recfr = DVControl.t_fr-1;
            }
            // If the tape reads earlier than the stored start, the start point moves to the
            // current time.
            if(DVControl.t_min*60+DVControl.t_sec < recmin*60+recsec){
                recmin = DVControl.t_min;
                recsec = DVControl.t_sec;
                recfr = DVControl.t_fr-1;
            }
            // Seconds and frames wrap at 60 and 30: a start at 58 s with the tape at 3 s gives
            // 3+60-58 = 5 seconds. Minutes are not compared, so only one wrap is covered.
            if(DVControl.t_sec < recsec) elap_sec = DVControl.t_sec+60-recsec;
            else elap_sec = DVControl.t_sec-recsec;
            if(DVControl.t_fr < recfr) elap_fr = DVControl.t_fr+30-recfr;
            else elap_fr = DVControl.t_fr-recfr;
            // stop recording automatically once the maximum length is reached
            if(elap_sec > MAX_TIME-1 || (elap_sec == MAX_TIME-1 && elap_fr >= 25)){
                elap_sec = elap_fr = 0;
                recButton.doClick();
            }
        }
        timecodeLabel.setText(decodeString("") + t_timecode);
    }
    public void setDefaultPath(String path){
        fileNameField.setText(path);
    }
    /**
     * Has to run before the deck buttons do anything: it connects the deck if needed, builds the
     * live player, starts the timecode thread and resets the buttons. On a DVException it stops
     * the player, frees the deck and throws a new DVException with the same message.
     */
    public void openDV()throws DVException{
        try{
            if(!DVControl.isConnected())
                DVControl.initialiseDV();
            openMovie();
            tcThread = new TimecodeThread(this);
            tcThread.start();
            setDefaultPath(Environment.getLastAccessDir()+decodeString(""));
            playButton2.setEnabled(false);
            stopButton2.setEnabled(false);
            importButton.setEnabled(false);
            recButton.setEnabled(true);
        }catch(DVException dve){
            if(player != null) player.stop();
            DVControl.freeDV();
            throw new DVException(dve.getMessage());
        }
    }
    /**
     * Creates the shared instance on first use and returns it afterwards.
     */
    public static DVApp getDVApp(){
        if(dvapp == null) dvapp = new DVApp();
        return dvapp;
    }
    /**
     * Stops the deck and any recording, resets DVControl's flags, stops both threads and players,
     * and removes both pictures. It deletes the temporary recording unless it is the last saved
     * file; every branch ends with DVControl.freeDV.
     */
    public void closeDVApp(){
        // The deck is stopped while it runs or while stopFast is false, meaning a wind may still
        // be in progress.
        if(DVControl.started || !stopFast){
            DVControl.stopDV();
        }
        if(isRec){
            try{DVControl.stopRec();}catch(Exception e){}
            isRec = false;
            elap_sec = 0;
            elap_fr = 0;
            recButton.setIcon(recOffIcon);
            playButton.setEnabled(true);
            stopButton.setEnabled(true);
            ffButton.setEnabled(true);
            rwButton.setEnabled(true);
        }
        DVControl.connected = false;
        DVControl.started = false;
        // Waiting on quitted ensures no poll calls DVControl after the deck is freed below.
        if(tcThread != null){
            tcThread.quit = true;
            while(!tcThread.quitted){
                try{Thread.sleep(200);}
                catch(Exception e){}
                System.out.println(decodeString(""));
            }
            tcThread = null;
        }
        if(mtThread != null){
            mtThread.quit = true;
            tcThread = null;
        }
        if(player != null){
            player.stop();
            player.close();
            player = null;
        }
        // The wait ends when controllerUpdate handles the closed event and nulls moviePlayer.
        if(moviePlayer != null){
            moviePlayer.stop();
            moviePlayer.close();
            try{
                while(moviePlayer != null) Thread.sleep(50);
            }catch(InterruptedException ie){}
        }
        if(visualComponent != null){
            displayPanel.remove(visualComponent);
            visualComponent = null;
        }
        if(visualComponent2 != null){
            displayPanel2.remove(visualComponent2);
            visualComponent2 = null;
        }
        // A recording saved under its own temporary path is kept; any other temporary file is
        // deleted.
        if(this.lastSavedFile != null){
            if(tmpFile == null){DVControl.freeDV(); return;}
            if(tmpFile.getAbsolutePath().equals(lastSavedFile.getAbsolutePath())){
                DVControl.freeDV();
                return;
            }
            tmpFile.delete();
            tmpFile = null;
            DVControl.freeDV();
            return;
        }
        if(tmpFile != null){
            tmpFile.delete();
            tmpFile = null;
        }
        DVControl.freeDV();
    }
    public void setMainFrame(MainFrame mf){
        mainFrame = mf;
    }

    /**
     * Shows the message, disposes the window and cleans up; dvapp must already exist.
     */
    public static void DVRemoved(){
        dvapp.mbox(Resources.textBundle.getString(decodeString("")));
        dvapp.dispose();
        dvapp.closeDVApp();
    }

    /**
     * Reads the clip time in whole seconds and splits it into minutes and seconds, so 125 s gives
     * 2 and 5; single-digit values take a different branch from two-digit ones.
     */
    void getMovieTime(){
        int time = (int)moviePlayer.getMediaTime().getSeconds();
        int min = time/60, sec = time%60;
        String timeStr = decodeString("");
        if(min < 10)
            timeStr = timeStr + "" + min;
        else
            timeStr = timeStr + min;
        if(sec < 10)
            timeStr = timeStr + decodeString("") + sec;
        else
            timeStr = timeStr + sec;
        movieTimeLabel.setText(timeStr);
        buttonPanel2.repaint();

    }

    /**
     * Progress window shown while a recording is copied, centered on the screen and not resizable.
     * It returns to the front whenever it loses focus, and start runs the copy.
     */
    static class MDialog extends JFrame implements FocusListener, WindowListener {

        private final DVApp owner;
        JPanel panel = null;
        public MDialog(DVApp owner0){
            super();
            this.owner=owner0;
            panel = null;
            BufferedImage iconImage = null;
            try{
                iconImage = ImageIO.read(new File(Environment.LORVOVIK_ICON+decodeString("")));
            }catch(Exception e){e.printStackTrace();}
            if(iconImage != null)
                this.setIconImage(iconImage);
            JLabel l = new JLabel(Resources.textBundle.getString(decodeString("")));
            panel = new JPanel();
            getContentPane().setSize(new Dimension(200, 100));
            getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER));
            getContentPane().add(panel);
            panel.setLayout(new BorderLayout());
            panel.add(l, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
            pack();
            Toolkit tk = Toolkit.getDefaultToolkit();
            int swidth = (int)(tk.getScreenSize().getWidth());
            int sheight = (int)(tk.getScreenSize().getHeight());
            int locx = 0, locy = 0;
            // Centering uses (screen minus window)/2 on each axis, so a 200-pixel window on a
            // 1920-pixel screen sits at x = 860.
            locx = (swidth-this.getWidth())/2;
            locy = (sheight-this.getHeight())/2;
            setLocation(locx, locy);
            addFocusListener(this);
            this.setResizable(false);
            addWindowListener(this);
        }
        /**
         * run is called rather than Thread.start, so the copy finishes before start returns, and
         * the save handler continues only afterwards.
         */
        public void start(File f1, File f2){
            CopyThread ct = new CopyThread(owner, f1, f2);
            ct.run();
        }
        /**
         * Paints the panel right away instead of queueing a repaint, since the copy that follows
         * runs on the same thread.
         */
        public void p(){
            panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        }
        public void focusGained(FocusEvent fe){
            this.repaint();
        }
        /**
         * Losing focus brings the window back to the front, keeping it above the main window
         * during the copy.
         */
        public void focusLost(FocusEvent fe){
            this.toFront();
            this.repaint();
        }
        /**
         * Window events need no handling; the window is hidden by CopyThread.
         */
        public void windowClosing(WindowEvent we){}
        public void windowActivated(WindowEvent we){}
        public void windowClosed(WindowEvent we){}
        public void windowOpened(WindowEvent we){}
        public void windowDeactivated(WindowEvent we){}
        public void windowDeiconified(WindowEvent we){}
        public void windowIconified(WindowEvent we){}

        // XOR-decodes the obfuscated string constants of this class
        private static String decodeString(String s){
            char[] c = s.toCharArray(); int l = c.length;
            int i = 0;
            while (i < l) {
                c[i] = (char)((int)(c[i])^(i%5 == 0 ? 37 : i%5 == 1 ? 66 : i%5 == 2 ? 116 : i%5 == 3 ? 101 : 104));
                i++;
            }
            return new String(c);
        }
    }


    /**
     * The text resource is set before construction because init reads Resources.textBundle. The
     * window shows without a deck connection, since main does not call openDV.
     */
    public static void main(String[] args){
        Resources.setTextResource(Environment.lang);
        dvapp = new DVApp();
        dvapp.setVisible(true);
    }

    // XOR-decodes the obfuscated string constants of this class
    private static String decodeString(String s){
        char[] c = s.toCharArray(); int l = c.length;
        int i = 0;
        while (i < l) {
            c[i] = (char)((int)(c[i])^(i%5 == 0 ? 30 : i%5 == 1 ? 114 : i%5 == 2 ? 106 : i%5 == 3 ? 84 : 9));
            i++;
        }
        return new String(c);
    }
}
