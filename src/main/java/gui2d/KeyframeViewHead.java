/*
 * Draws the time ruler on a slider's display and heads the chain of keyframe views drawn over it.
 * drawXY derives pixels per second and the axis height from the display's size and the slider
 * range, then paints the movie-length bar, the axis and ranked ticks with labels. The inherited
 * keyframe marks and the active-time marker are drawn after it. scale and center_height change
 * only during drawing, so the getters and the mouse mapping use the last painted values.
 */
package gui2d;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import lorvovik.MovieFileOpenFrame;

public class KeyframeViewHead extends KeyframeView {

	TimeSlider slider;
	TimeSlider.KeyFrameDisplay display;
    protected Double activeTime = new Double(0.0);

	public final int FONT_SIZE = 10;
	public final int HEIGHT_UNIT = 1;

	public final int  SECOND   = 1;
	public final int  SECOND5  = 5;
	public final int  SECOND10 = 10;
	public final int  MINUTE   = 60;
	public final int  MINUTE10 = MINUTE * 10;
	public final int  HOUR     = MINUTE * 60;

	/**
	 * Tick intervals in seconds, from fine to coarse. Their count also sets the tick heights and
	 * the space reserved below the axis.
	 */
	public final int[] ranks = new int[] {SECOND, SECOND5, SECOND10, MINUTE, MINUTE10, HOUR};

	int center_height;

	//1秒にかかるピクセル数
	double scale;

	/**
	 * Last view of the chain; update sets it to null when it finds no point or top segment.
	 */
	KeyframeView tail = null;
    public KeyframeViewHead(TimeSlider slider, TimeSlider.KeyFrameDisplay display) {
		super(null, null);
		head = this;

		createCachedInstants();
		this.slider = slider;
		this.display = display;
		display.addMouseListener(new MyMouseAdapter(this));

	}

    //--- get/set ---------------------------------------------
    public double getActiveTime() {
    	return activeTime;
    }

	//---- update ---------------------------------------------
	public void update() {
		SegmentPoint sp = SegmentPoint2D.getSelectedSegmentPoint(0);

		// With nothing selected, the first top segment is used instead. When there is neither, the
		// tail is cleared and the keyframes are unrelated.
		if(sp == null) {
			SegmentPointTop[] tops = SegmentPoint.getTopSegments();

			if(tops.length > 0) {
				sp = SegmentPoint.getTopSegments()[0];
			}
		}
		if(sp == null) {
			setTail(null);
			unrelateKeyframe();
			return;
		}
		relateKeyframe(sp.get2DKeyframeTimes(), 0);
	}

	//--draw---------------------------------------
	public void draw(Graphics g) {
		drawXY(g);
		drawEachKeyframe(g);
		drawActiveKeyframe(g);
	}

	private void drawXY(Graphics g) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double start_sec = slider.getStartTime();
        double end_sec = slider.getEndTime();

		//サイズを取得
		Dimension sub_size = display.getSize();
		Insets insets = display.getInsets();

		// Example: 600 px of usable width over 0 to 60 s gives scale 10. A 40 px display with no
		// insets gives center_height 40 - 10 - 6 = 24.
		scale = (double)(sub_size.width - insets.left - insets.right) / (end_sec - start_sec);
		center_height = sub_size.height - insets.top - insets.bottom - FONT_SIZE - HEIGHT_UNIT * ranks.length;

		MovieFileOpenFrame movieFrame = slider.movieFrame;
		if(movieFrame != null &&
			movieFrame.getPlayer() != null &&
			movieFrame.isIsRealized()) {
			double mvlen = movieFrame.getMovieLength();
			// The gray bar appears only when the movie runs past the view start, and it is clipped
			// at the view end. Start 10, end 60, length 30 and scale 10 give a 200 px bar.
			if(mvlen > start_sec) {
				double mvlen_aa = (mvlen >= end_sec) ? end_sec : mvlen;
				int end = (int)(((mvlen_aa - start_sec) * scale));
				g.setColor(Color.gray);
				g.fillRect(insets.left, center_height - 3, end, 6);
			}
		}

		g.setColor(Color.black);
		g.fillRect(insets.left, center_height, sub_size.width - insets.right, 1);  //X軸の描画
		
		//最も細かい表示間隔を返す ex:1,10,60,600,3600
		int gridLine = (scale >= 3.0F) ? 1
				: (scale >= 0.3) ? 10
				: (scale >= 0.05F) ? 60
				: (scale >= 0.005F) ? 600
				: 3600;
		double end_time = slider.getEndTime();

		//フォントをセット
		Font font = new Font(zkmToString(""), 0, FONT_SIZE);
		g.setFont(font);

		FontMetrics fm = g.getFontMetrics();
		// The label width is measured on the end time. A rank's labels are drawn only when its
		// spacing in pixels reaches that width.
		int numWidth = fm.stringWidth(" " + end_time);

		//グリッド番号を表示
		int int_start_sec = (int)Math.ceil(start_sec);
		int int_end_sec = (int)Math.floor(end_sec);

		int font_ascent = fm.getAscent();
		int timetermPadding = HEIGHT_UNIT;
		// The hour rank gets half-height 7, and each rank below gets one pixel less, so with all
		// ranks shown the one-second ticks reach 2.
		int line_height = 1 + HEIGHT_UNIT * (ranks.length - 1) + timetermPadding;

		//すでに整数位置での描画が済んでいるかどうかを示す配列
		boolean[] isDraw = new boolean[int_end_sec - int_start_sec + 1];
		//すべてfalse(未描画)で初期化
		for(int ii = 0; ii < isDraw.length; ii++) {
			isDraw[ii] = false;
		}

		// 粗い間隔から順に描画する
		for(int ii = ranks.length - 1; ii >= 0; ii--) {
			// Ranks finer than gridLine are skipped. gridLine is 1 at scale 3 or more, 10 from
			// 0.3, 60 from 0.05, 600 from 0.005 and 3600 below that, so the 5 s rank appears only
			// at the finest level.
			if(gridLine > ranks[ii]) {
				line_height -= HEIGHT_UNIT;
				continue;
			}

			int rankWidth = (int)(ranks[ii] * scale);

			//グリッド表示を行う
			for(int jj = (int)Math.ceil(int_start_sec / (float)ranks[ii]) * ranks[ii]; jj <= int_end_sec; jj = jj + ranks[ii]) {

				// jj starts at the first multiple of the rank at or after the first whole second:
				// start 7.3 gives 8, and with rank 5 that becomes 10.
				int x = insets.left + (int)((((float)jj - start_sec) * scale));
				if(isDraw[(jj - int_start_sec)])
					continue;

				g.setColor(Color.black);
				g.drawLine(x,
				        center_height - line_height,
				        x,
				        center_height + line_height);

				if(numWidth <= rankWidth && jj % ranks[ii] == 0) {
				    // The label is centered on the tick and sits below the tick's lower end.
				    int num_offset = fm.stringWidth(jj + "") / 2;
				    g.setColor(new Color(128, 128, 128));
				    g.drawString(jj + "", x - num_offset, center_height + font_ascent + line_height);
				    isDraw[(jj - int_start_sec)] = true;
				}
			}
			line_height--;
		}
	}

    private void drawActiveKeyframe(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0, 0, 255, 128));
        // Uses the same time-to-pixel mapping as the ruler: time 12, start 10, scale 10 and left
        // inset 0 give x 20.
        g.fillRoundRect((int)((activeTime - head.getStartSec()) * head.getScale() + head.getInsets().left),
                        getInsets().top + 8,
                        getLineWidth(),
                        getCenter() * 2,
                        getLineWidth() / 2,
                        getLineWidth() / 2);
    }

    public static class MyMouseAdapter extends MouseAdapter {
        private final KeyframeViewHead owner;

        public MyMouseAdapter(KeyframeViewHead owner){
            this.owner = owner;

        }
        public void mousePressed(MouseEvent e) {
            int x = e.getPoint().x;

            if(x >= owner.getInsets().left &&
                    x <= owner.display.getSize().width - owner.getInsets().right) {
                // Inverts the drawing mapping: x 20 with left inset 0, scale 10 and start 10 gives
                // 12 s. Presses outside the insets are ignored.
                double newTime = (x - owner.getInsets().left) / owner.getScale() + owner.getStartSec();
                owner.updateActiveTime(newTime);
            }
        }
    }

    public void setActiveTime(double time) {
    	activeTime = new Double(time);
    }

    public void updateActiveTime(double newTime) {
    	slider.setActiveTime(newTime, true);
    }

    public void selectNextFromHead() {
    	selectNext();
    }

    public void selectPreviousFromTail() {
    	// Does nothing when no tail is set.
    	if(tail != null) {
    		tail.selectPrevious();
    	}
    }

    protected void setTail(KeyframeView tail) {
    	this.tail = tail;
    }

    public double getTailTime() {
        KeyframeView kf = tail;
        // Returns 0 when there is no tail, which cannot be told apart from a keyframe at time 0.
        if(kf != null) {
		return kf.getTime();
	}
        else {
            		return 0;
        }
    }

    //========================================================

    protected Insets getInsets() {
    	return display.getInsets();
    }

    protected double getStartSec() {
    	return slider.getStartTime();
    }

    protected double getScale() {
    	return scale;
    }

    protected int getCenter() {
    	return center_height;
    }

    protected int getLineWidth() {
    	return 3;
    }


    /**
     * Replaces each character with its XOR against one of five fixed values chosen by position
     * modulo 5. Running the result through again restores the input, and empty input gives an
     * empty string.
     */
    private static String zkmToString(String s){
        char[] chars = s.toCharArray();//文字列を文字配列とする
        int pos = 0;//文字配列の文字の位置に対応する変数。
        int len = chars.length;//文字配列の長さ

        while (pos < len) {
            chars[pos] = (char) (chars[pos] ^ calc(pos));
            pos++;
        }

        return new String(chars);
    }


    //復号する際に使う値を計算する。
    private static int calc(int pos){
        int r = 0;

        switch(pos % 5){
            case 0:
                r = 95;
                break;
            case 1:
                r = 106;
                break;
            case 2:
                r = 26;
                break;
            case 3:
                r = 12;
                break;
            default:
                r = 30;
                break;
        }

        return r;
    }

}
