/*
 * Action contract pairing execute with cancel; both report success as a boolean.
 */
package lorvovik;

public interface Command {
    //コマンド実行を定義。
    public boolean execute() throws ExecuteCommandException;

    //コマンドのキャンセルを定義。
    public boolean cancel() throws CancelCommandException;
}
