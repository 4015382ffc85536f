/*
 * Wraps one int event code. Each is* method tests it against one of four constants, so any other
 * code makes all four return false.
 */
package lorvovik;

/**
 * CommandListenerに通知されるコマンドイベント
 */
public class CommandEvent {

    /**
     * The codes run from 0x65 to 0x68; a new kind needs its own value so the is* checks stay
     * exclusive.
     */
    public static final int COMMAND_DO = 0x65;
    //イベントの種類：コマンド実行

    public static final int COMMAND_UNDO = 0x66;
    //イベントの種類：アンドゥ

    public static final int COMMAND_REDO = 0x67;
    //イベントの種類：リドゥ

    public static final int STATE_RESET = 0x68;
    //イベントの種類：コマンドの実行によるObjectの状態のリセット

    private int data;

    /**
     * The code is stored unchecked; its kind is decided only when queried.
     */
    public CommandEvent(int input){
        data = input;
    }

    /**
     * コマンドが新規に実行されるときに生成されるイベント
     */
    public boolean isCommandDo() {
        return data == COMMAND_DO;
    }

    /**
     * コマンドのUndo実行によって生成されるイベント
     */
    public boolean isCommandUndo() {
        return data == COMMAND_UNDO;
    }
    /**
     * コマンドのRedo実行によって生成されるイベント
     */
    public boolean isCommandRedo() {
        return data == COMMAND_REDO;
    }
    /**
     * コマンドの実行によって実行者であるObjectの状態が変化した場合に生成されるイベント
     */
    public boolean isStateReset() {
        return data == STATE_RESET;
    }

}
