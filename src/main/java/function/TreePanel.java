package function;

import core.SegmentJoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * アニメーションエディタの曲線の一覧。関節ごとにまとめた曲線をツリーで示し、
 * 選んだ曲線を GraphPanel で選択状態にする。
 */
public class TreePanel extends JPanel implements TreeSelectionListener {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    private final DefaultTreeModel model = new DefaultTreeModel(root);

    private final JTree tree = new JTree(model);

    private final JScrollPane scroll = new JScrollPane(tree);

    private GraphPanel graphPanel;

    public TreePanel() {
        setLayout(new BorderLayout());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // the dope sheet lines up its rows with the tree rows
        tree.setRowHeight(18);
        tree.addTreeSelectionListener(this);
        scroll.setPreferredSize(new Dimension(150, 300));
        super.add(scroll, BorderLayout.CENTER);
    }

    void init(GraphPanel graphPanel) {
        this.graphPanel = graphPanel;
    }

    JScrollPane getScrollPanel() {
        return scroll;
    }

    /** 曲線を関節 name の下に加える。同じ曲線が既にあれば何もしない */
    public void addDataSeries(SegmentJoint joint, String name, String curveName, BezierCurve curve, Color color) {
        DefaultMutableTreeNode group = null;
        for (Enumeration e = root.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode g = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(g.getUserObject())) group = g;
            for (Enumeration c = g.children(); c.hasMoreElements();) {
                if (((TreeNodeAnimCurve) c.nextElement()).data == curve) return;
            }
        }
        if (group == null) {
            group = new DefaultMutableTreeNode(name);
            model.insertNodeInto(group, root, root.getChildCount());
        }
        TreeNodeAnimCurve node = new TreeNodeAnimCurve(joint, curveName, curve, color, tree);
        node.setUserObject(curveName);
        model.insertNodeInto(node, group, group.getChildCount());
        tree.expandPath(new TreePath(group.getPath()));
        graphPanel.addCurve(node);
        graphPanel.repaint();
    }

    /** 編集を捨て、全ての曲線を最後に適用した状態に戻す */
    public void resetAll() {
        for (int i = 0; i < graphPanel.curves.size(); i++) {
            TreeNodeAnimCurve node = graphPanel.getCurve(i);
            node.data.resetPoints(node.backupData.getCtrlPoints());
        }
        graphPanel.resetAllCurve();
    }

    /** 全ての曲線を一覧とグラフから除く */
    public void removeAll() {
        while (graphPanel.curves.size() > 0) {
            graphPanel.removeCurve(graphPanel.getCurve(0));
        }
        root.removeAllChildren();
        model.reload();
        graphPanel.resetAllCurve();
    }

    public void valueChanged(TreeSelectionEvent e) {
        Object node = e.getPath().getLastPathComponent();
        graphPanel.setSelectedCurve(node instanceof TreeNodeAnimCurve && e.isAddedPath() ? (TreeNodeAnimCurve) node : null);
    }
}
