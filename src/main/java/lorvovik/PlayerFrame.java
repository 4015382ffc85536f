/*
 * Shares a per-frame duration in seconds among movie windows, 1/30 by default.
 */
package lorvovik;

/**
 * 動画を再生・コマ送りするフレーム。frameRate は1コマの秒数。
 */
public abstract class PlayerFrame extends FileOpenFrame {

    public float frameRate = 0.033333335F;
}
