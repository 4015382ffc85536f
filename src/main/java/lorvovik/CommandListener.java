package lorvovik;

import java.util.EventListener;

/**
 * このインターフェースを実装したClassは
 * コマンド実行・アンドゥ・リドゥ・状態リセットの情報を受け取れる。
 */
public interface CommandListener extends EventListener {
    /**
     * コマンドが実行されたことを通知する
     *
     * @param e
     */
    void commandDone(CommandEvent e);
    /**
     * アンドゥが実行されたことを通知
     * @param e
     */
    void commandUndone(CommandEvent e);
    /**
     * リドゥが実行されたことを通知
     * @param e
     */
    void commandRedone(CommandEvent e);
    /**
     * 何かしらの原因で状態がリセットされていることを通知
     * 
     * @param e
     */
    void commandStateReset(CommandEvent e);
}
