/*
 * Builds a Swing options panel that edits an OptionParameters instance: two combo boxes for point
 * radius and line width, and three colour rows for fore marker, back marker and line colour, each
 * with a swatch and a chooser button. Colour choices are written to the shared OptionParameters as
 * soon as a dialog closes, and the swatches read their colour from it on every paint, so a repaint
 * is enough to show a change. The combo values are written back only when getOptionParameters is
 * called, which parses the selected items as integers. All visible text comes from
 * Resources.textBundle under keys passed through unscramble.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.Resources;

class GraphicsParamSelectingPanel extends JPanel {
    /**
     * Item list for both combo boxes. jbInit selects the index equal to the stored value minus
     * one, and getOptionParameters parses the chosen item with Integer.parseInt, so each entry
     * must be a decimal integer string. With ten entries, stored values 1 to 10 map to indexes 0
     * to 9.
     */
    String[] selectionValue = {"", "", "", "", "", "", "", "", "", unscramble("")
    };
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel3 = new JPanel();
    GridLayout gridLayout2 = new GridLayout();
    JComboBox lineWidthCombo = new JComboBox(selectionValue);
    JLabel jLabel1 = new JLabel();
    JComboBox pointRadiusCombo = new JComboBox(selectionValue);
    JLabel jLabel2 = new JLabel();
    GridLayout gridLayout3 = new GridLayout();
    JButton lineColorSelectionButton = new JButton();
    JLabel lineColorDraw;
    JLabel lineWidthLabel = new JLabel();
    JButton backMarkerColorSelectionButton = new JButton();
    JLabel backMarkerColorDraw;
    JLabel backMarker = new JLabel();
    /**
     * Settings object supplied by the caller. The colour buttons and getOptionParameters change it
     * in place, and the swatches read from it while painting.
     */
    OptionParameters optionParameters;
    JLabel foreMaker = new JLabel();
    JLabel foreMakerColorDraw;
    JButton foreMarkerColorSelectionButton = new JButton();

    //Construct the panel
    public GraphicsParamSelectingPanel(OptionParameters optionParameters) {
        this.optionParameters = optionParameters;
        // Each swatch is an anonymous label that fills its whole area with the current colour from
        // optionParameters. All three must exist before jbInit runs, because jbInit sets their
        // borders and sizes.
        backMarkerColorDraw = new JLabel() {

            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(GraphicsParamSelectingPanel.this.optionParameters.getBackPointColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };

        lineColorDraw = new JLabel() {

            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(GraphicsParamSelectingPanel.this.optionParameters.getLineColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };


        foreMakerColorDraw = new JLabel() {

            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(GraphicsParamSelectingPanel.this.optionParameters.getForePointColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // Any exception from jbInit is printed and swallowed, leaving the panel with whatever
        // layout had been built up to that point.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
        gridLayout1.setRows(2);
        gridLayout1.setColumns(1);
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jPanel3.setBorder(BorderFactory.createEtchedBorder());
        gridLayout2.setRows(2);
        gridLayout2.setColumns(2);
        jLabel1.setDoubleBuffered(true);
        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setText(Resources.textBundle.getString(unscramble("")));
        jLabel2.setAlignmentX((float) .2);
        jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel2.setText(Resources.textBundle.getString(unscramble("")));
        gridLayout3.setRows(3);
        gridLayout3.setColumns(3);
        lineColorSelectionButton.setText(Resources.textBundle.getString(unscramble("")));
        lineColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                lineColorSelectionButton_actionPerformed(e);
            }

        });
        lineWidthLabel.setText(Resources.textBundle.getString(unscramble("")));
        backMarkerColorSelectionButton.setText(Resources.textBundle.getString(unscramble("")));
        backMarkerColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                backMarkerColorSelectionButton_actionPerformed(e);
            }

        });
        backMarker.setText(Resources.textBundle.getString(unscramble("")));
        backMarkerColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
        lineColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
        foreMaker.setToolTipText("");
        foreMaker.setText(Resources.textBundle.getString(unscramble("")));
        foreMakerColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
        foreMakerColorDraw.setToolTipText("");
        foreMarkerColorSelectionButton.setText(Resources.textBundle.getString(unscramble("")));
        foreMarkerColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                foreMarkerColorSelectionButton_actionPerformed(e);
            }

        });
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));
        jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.PAGE_AXIS));

        JPanel jPanel4 = new JPanel();
        JPanel jPanel5 = new JPanel();
        JPanel jPanel6 = new JPanel();
        jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.LINE_AXIS));
        jPanel5.setLayout(new BoxLayout(jPanel5, BoxLayout.LINE_AXIS));
        jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.LINE_AXIS));
        // Setting equal preferred, minimum and maximum sizes pins each swatch at 50 by 21 pixels,
        // so BoxLayout cannot give it any other size.
        foreMakerColorDraw.setPreferredSize(new Dimension(50, 21));
        backMarkerColorDraw.setPreferredSize(new Dimension(50, 21));
        lineColorDraw.setPreferredSize(new Dimension(50, 21));
        foreMakerColorDraw.setMinimumSize(new Dimension(50, 21));
        backMarkerColorDraw.setMinimumSize(new Dimension(50, 21));
        lineColorDraw.setMinimumSize(new Dimension(50, 21));
        foreMakerColorDraw.setMaximumSize(new Dimension(50, 21));
        backMarkerColorDraw.setMaximumSize(new Dimension(50, 21));
        lineColorDraw.setMaximumSize(new Dimension(50, 21));

        // Each colour row runs strut, caption, glue, swatch, 20-pixel gap, button, strut. The glue
        // takes all extra width, so the caption stays at the left and the swatch and button stay
        // together at the right.
        jPanel4.add(Box.createHorizontalStrut(10));
        jPanel4.add(foreMaker);
        jPanel4.add(Box.createHorizontalGlue()); //余った部分を全て使用
        jPanel4.add(foreMakerColorDraw);
        jPanel4.add(Box.createHorizontalStrut(20)); //横方向に20ピクセルの透明なRigidArea
        jPanel4.add(foreMarkerColorSelectionButton);
        jPanel4.add(Box.createHorizontalStrut(10));

        jPanel5.add(Box.createHorizontalStrut(10));
        jPanel5.add(backMarker);
        jPanel5.add(Box.createHorizontalGlue());
        jPanel5.add(backMarkerColorDraw);
        jPanel5.add(Box.createHorizontalStrut(20));
        jPanel5.add(backMarkerColorSelectionButton);
        jPanel5.add(Box.createHorizontalStrut(10));

        jPanel6.add(Box.createHorizontalStrut(10));
        jPanel6.add(lineWidthLabel);
        jPanel6.add(Box.createHorizontalGlue());
        jPanel6.add(lineColorDraw);
        jPanel6.add(Box.createHorizontalStrut(20));
        jPanel6.add(lineColorSelectionButton);
        jPanel6.add(Box.createHorizontalStrut(10));


        jPanel3.add(jPanel4);
        jPanel3.add(jPanel5);
        jPanel3.add(jPanel6);


        JPanel jPanel7 = new JPanel();
        JPanel jPanel8 = new JPanel();
        jPanel7.setLayout(new BoxLayout(jPanel7, BoxLayout.LINE_AXIS));
        jPanel8.setLayout(new BoxLayout(jPanel8, BoxLayout.LINE_AXIS));

        // Capping the combo boxes at 75 by 21 keeps BoxLayout from widening them across the row,
        // so the glue takes up the slack instead.
        pointRadiusCombo.setPreferredSize(new Dimension(75, 21));
        lineWidthCombo.setPreferredSize(new Dimension(75, 21));
        pointRadiusCombo.setMaximumSize(new Dimension(75, 21));
        lineWidthCombo.setMaximumSize(new Dimension(75, 21));


        jPanel7.add(jLabel2);
        jPanel7.add(Box.createHorizontalGlue());
        jPanel7.add(pointRadiusCombo);
        jPanel7.add(Box.createHorizontalStrut(10));
        jPanel8.add(jLabel1);
        jPanel8.add(Box.createHorizontalGlue());
        jPanel8.add(lineWidthCombo);
        jPanel8.add(Box.createHorizontalStrut(10));
        jPanel1.add(jPanel7);
        jPanel1.add(jPanel8);

        // These empty borders replace the etched borders set at the start of jbInit, and the
        // etched frame goes on the outer wrappers instead.
        jPanel1.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
        jPanel3.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

        // Placing each group at NORTH of a BorderLayout wrapper keeps the group at its preferred
        // height when the vertical box gives the wrapper more room.
        JPanel jPanel1_outer = new JPanel(new BorderLayout());
        JPanel jPanel3_outer = new JPanel(new BorderLayout());
        jPanel1_outer.add(jPanel1, BorderLayout.NORTH);
        jPanel3_outer.add(jPanel3, BorderLayout.NORTH);
        jPanel1_outer.setBorder(BorderFactory.createEtchedBorder());
        jPanel3_outer.setBorder(BorderFactory.createEtchedBorder());
        add(jPanel1_outer);
        add(jPanel3_outer);
        backMarkerColorDraw.setBackground(optionParameters.getBackPointColor());
        lineColorDraw.setBackground(optionParameters.getLineColor());
        // Maps a stored value to a combo index by subtracting one; for example, a line width of 3
        // selects index 2. A value of 0 gives index -1, which clears the selection. A value above
        // 10 or below 0 makes setSelectedIndex throw, which ends jbInit at this point.
        lineWidthCombo.setSelectedIndex(optionParameters.getLineWidth() - 1);
        pointRadiusCombo.setSelectedIndex(optionParameters.getPointRadius() - 1);
    }


    /**
     * Opens a modal colour chooser seeded with the current back marker colour and stores the
     * dialog's result straight into optionParameters. The repaint then redraws the swatch, which
     * reads that colour back at paint time.
     */
    void backMarkerColorSelectionButton_actionPerformed(ActionEvent e) {
        Color selectionColor = JColorChooser.showDialog(this,
                Resources.textBundle.getString(unscramble("")),
                optionParameters.getBackPointColor());
        optionParameters.setBackPointColor(selectionColor);
        this.repaint();
    }

    /**
     * Same flow as the back marker handler, applied to the line colour.
     */
    void lineColorSelectionButton_actionPerformed(ActionEvent e) {
        Color selectionColor = JColorChooser.showDialog(this,
                Resources.textBundle.getString(unscramble("")),
                optionParameters.getLineColor());
        optionParameters.setLineColor(selectionColor);
        this.repaint();
    }

    /**
     * Copies the combo selections into optionParameters before returning it, so callers must call
     * this method to pick up radius and width changes; colours are already stored. Both parses
     * share one try block that swallows every exception. If the radius item fails to parse, the
     * line width is not updated either, and the object is returned with its earlier values.
     */
    public OptionParameters getOptionParameters() {

        try {
            String selectItem;
            selectItem = (String) pointRadiusCombo.getSelectedItem();
            int tmp = Integer.parseInt(selectItem);
            optionParameters.setPointRadius(tmp);
            selectItem = (String) lineWidthCombo.getSelectedItem();
            tmp = Integer.parseInt(selectItem);
            optionParameters.setLineWidth(tmp);
        } catch (Exception ex) {

        }
        return this.optionParameters;
    }

    void foreMarkerColorSelectionButton_actionPerformed(ActionEvent e) {
        Color selectionColor = JColorChooser.showDialog(this,
                Resources.textBundle.getString(unscramble("")),
                optionParameters.getForePointColor());
        optionParameters.setForePointColor(selectionColor);
        this.repaint();
    }

    // XORs each character with a key cycling over five values
    private static String unscramble(String str) {
        char[] cs = str.toCharArray();
        int len = cs.length;
        // Each pass of the inner loop handles one character: it XORs the character with the key
        // for position i mod 5, where positions 3 and 4 share a key, and then advances i. Because
        // len is nonzero whenever the outer test passes, the inner loop always breaks after that
        // one character.
        for (int i = 0, x; i<len;) {
         do{x = cs[i];
            x ^= ((i%5)==0? 'K': ((i%5)==1? '#': ((i%5)==2? 'm': ((i%5)==3? 0x05: 0x05))));
            cs[i] = (char) x;
            i++;
            if (len != 0) break; else i = len;
         }while(true);
        }
        return new String(cs);
    }


}
