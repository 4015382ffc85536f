package util;

public class LorvovikException extends Exception {
    // ログに残すメッセージ
    private String logMsg;

    /**
     * コンストラクタ
     */
    public LorvovikException() {
    }

    /**
     * コンストラクタ
     * 
     * @param logMsg ログメッセージ
     */
    public LorvovikException(String logMsg) {
        // 親クラス呼び出し
        super(logMsg);
        // ログメッセージをセットする
        this.logMsg = logMsg;
    }

    /**
     * コンストラクタ
     * 
     * @param msg 例外メッセージ
     * @param logMsg ログメッセージ
     */
    public LorvovikException(String msg, String logMsg) {
        // 親クラス呼び出し
        super(msg);
        // ログメッセージをセットする
        this.logMsg = logMsg;
    }

    /**
     * ログメッセージを取得する
     * 
     * @return logMsg ログメッセージ
     */
    public String getLogMessage() {
        return logMsg;
    }
}
