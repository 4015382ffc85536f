package gui2d;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * タイムスライダー上のキーフレームの印。先頭（KeyframeViewHead）から時刻順につながる。
 */
public class KeyframeView {

    protected KeyframeViewHead head;

    protected KeyframeView prev;

    protected KeyframeView next = null;

    protected double time;

    /** 使い回す印（先頭だけが持つ） */
    private List<KeyframeView> cache;

    public KeyframeView(KeyframeViewHead head, KeyframeView prev) {
        this.head = head;
        this.prev = prev;
    }

    /** 印を使い回すための置き場を作る */
    protected void createCachedInstants() {
        cache = new ArrayList<KeyframeView>();
    }

    private KeyframeView cached(int i) {
        List<KeyframeView> c = ((KeyframeView) head).cache;
        while (c.size() <= i) {
            c.add(new KeyframeView(head, null));
        }
        return c.get(i);
    }

    /** times[i] 以降の時刻を、この印の後ろにつなぐ */
    protected void relateKeyframe(Double[] times, int i) {
        if (i >= times.length) {
            next = null;
            head.setTail(this == head ? null : this);
            return;
        }
        next = cached(i);
        next.prev = this;
        next.time = times[i].doubleValue();
        next.relateKeyframe(times, i + 1);
    }

    protected void unrelateKeyframe() {
        next = null;
    }

    public double getTime() {
        return time;
    }

    protected void drawEachKeyframe(Graphics g) {
        g.setColor(Color.RED);
        for (KeyframeView kv = next; kv != null; kv = kv.next) {
            int x = (int) ((kv.time - head.getStartSec()) * head.getScale() + head.getInsets().left);
            g.fillRect(x - head.getLineWidth() / 2, head.getCenter() - 6, head.getLineWidth(), 12);
        }
    }

    /** 今の時刻より後の最初のキーフレームへ */
    protected void selectNext() {
        for (KeyframeView kv = next; kv != null; kv = kv.next) {
            if (kv.time > head.getActiveTime()) {
                head.updateActiveTime(kv.time);
                return;
            }
        }
    }

    /** 今の時刻より前の最後のキーフレームへ */
    protected void selectPrevious() {
        for (KeyframeView kv = this; kv != null && kv != head; kv = kv.prev) {
            if (kv.time < head.getActiveTime()) {
                head.updateActiveTime(kv.time);
                return;
            }
        }
    }
}
