/*
 * Builds the menu bar for a BuildingResearchFrame with a file menu and an options menu, and wires
 * three items to actions: open calls the frame's importBvh, exit ends the process, and the options
 * item calls changeGridScale. Every label passes through decodeString; for the file menu and the
 * open item the result is used as a key into Resources.textBundle, while the other labels show it
 * directly.
 */
package lorraNor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import util.Resources;

public class BuildingResearchMenu extends JMenuBar {
    /**
     * The frame whose import and grid-scale methods the listeners call, reached through the
     * outer-instance reference inside each listener.
     */
    BuildingResearchFrame frame;

    public BuildingResearchMenu(BuildingResearchFrame frame) {
        this.frame = frame;

        JMenu menuFile = new JMenu(Resources.textBundle.getString(decodeString("")));
        add(menuFile);

        JMenu menuOptions = new JMenu(decodeString(""));
        add(menuOptions);

        JMenuItem menuFileOpen = new JMenuItem(Resources.textBundle.getString(decodeString("")));
        menuFileOpen.addActionListener((new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BuildingResearchMenu.this.frame.importBvh();
            }
        }));
        menuFile.add(menuFileOpen);

        JMenuItem menuFileExit = new JMenuItem(decodeString(""));
        menuFileExit.addActionListener((new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ends the JVM with status 0 at once, with no prompt or save step.
                System.exit(0);
            }
        }));
        menuFile.add(menuFileExit);

        JMenuItem menuScale = new JMenuItem(decodeString(""));
        menuScale.addActionListener((new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BuildingResearchMenu.this.frame.changeGridScale();
            }
        }));
        menuOptions.add(menuScale);
    }

    /**
     * Returns a new string of the same length in which each char is XORed with one of five fixed
     * values chosen by its index modulo 5, so the pattern repeats every five chars and applying it
     * twice restores the input.
     */
    private static String decodeString(String obj) {
        char data[] = obj.toCharArray();
        int len = data.length;
        int key = 0;

        while (key < len) {
            int ch = data[key];
            int tmp = key % 5;
            int ofs;
            if (tmp == 0) {
                ofs = 26;
            } else if (tmp == 1) {
                ofs = 124;
            } else if (tmp == 2) {
                ofs = 103;
            } else if (tmp == 3) {
                ofs = 65;
            } else {
                ofs = 113;
            }
            ch = ch ^ ofs;
            data[key] = (char) ch;
            key++;
        }

        return new String(data);
    }
}
