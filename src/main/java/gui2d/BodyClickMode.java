package gui2d;

import java.awt.Cursor;
import java.awt.Graphics;

import lorvovik.BodyClickPanel;

/**
 * 2D 編集画面の操作モード: 骨格の点を操作できるときは手のカーソル、それ以外は矢印。
 */
public class BodyClickMode {

    private final BodyClickPanel panel;

    public BodyClickMode(BodyClickPanel panel) {
        this.panel = panel;
    }

    public void draw(Graphics g) {
        int cursor = panel.getTopPoint() != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR;
        if (panel.getCursor().getType() != cursor) {
            panel.setCursor(Cursor.getPredefinedCursor(cursor));
        }
    }
}
