/*
 * Collects outline options from three view check boxes and a service check box and passes them to
 * the owning BuildingResearchFrame. This panel listens to both buttons. Each press reads the boxes
 * at that moment and calls showOutline or ouputDXF with the same two arguments.
 */
package lorraNor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import util.Resources;

/**
 * 等値線（シルエット）の設定: 正面・側面・上面のどれを求めるか（方向のビット 0x1, 0x10, 0x100）、
 * 作業域（サービス）を含めるか。「表示」で OutlineDisplayPanel に描き、「DXF」で書き出す。
 */
public class OutlineSettingPanel extends JPanel implements ActionListener {

    private final BuildingResearchFrame frame;

    /**
     * Front, side and top start checked and the service box starts cleared, so a first press asks
     * for all three views without service areas.
     */
    final JCheckBox frontCheck = new JCheckBox(Resources.textBundle.getString("outline_front"), true);
    final JCheckBox sideCheck = new JCheckBox(Resources.textBundle.getString("outline_side"), true);
    final JCheckBox topCheck = new JCheckBox(Resources.textBundle.getString("outline_top"), true);
    final JCheckBox serviceCheck = new JCheckBox(Resources.textBundle.getString("outline_service"));
    final JButton showButton = new JButton(Resources.textBundle.getString("outline_show"));
    final JButton dxfButton = new JButton(Resources.textBundle.getString("outline_dxf"));

    public OutlineSettingPanel(BuildingResearchFrame frame) {
        this.frame = frame;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                Resources.textBundle.getString("outline")));
        add(frontCheck);
        add(sideCheck);
        add(topCheck);
        add(serviceCheck);
        add(showButton);
        add(dxfButton);
        showButton.addActionListener(this);
        dxfButton.addActionListener(this);
    }

    /** 選ばれた方向のビット */
    int getDirection() {
        // Each view has its own hex digit, so the flags never overlap. Front and top checked with
        // side cleared give 0x1 | 0x100 = 0x101. Nothing checked gives 0, which is still passed
        // on.
        return (frontCheck.isSelected() ? 0x1 : 0) | (sideCheck.isSelected() ? 0x10 : 0) | (topCheck.isSelected() ? 0x100 : 0);
    }

    public void actionPerformed(ActionEvent e) {
        // Sources are matched by identity, and any other source does nothing.
        if (e.getSource() == showButton) {
            frame.showOutline(serviceCheck.isSelected(), getDirection());
        } else if (e.getSource() == dxfButton) {
            frame.ouputDXF(serviceCheck.isSelected(), getDirection());
        }
    }
}
