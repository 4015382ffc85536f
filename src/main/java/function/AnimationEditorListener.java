package function;

/**
 * アニメーションエディタで曲線が変わった・適用されたことを受け取る。
 */
public interface AnimationEditorListener {

    /** 曲線が適用された */
    void animationApplyed(float time);

    /** 曲線が変わった。time は選ばれたキーの時刻（無ければ -1） */
    void animationChanged(float time);
}
