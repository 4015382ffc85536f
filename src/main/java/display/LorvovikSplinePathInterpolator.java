package display;

/**
 * キーフレームの列を、両端のキーを複製した配列で持ち、
 * alpha からその区間（lowerKnot, upperKnot）と区間内の位置 u を求める。
 * CubicSplinePathInterpolator と同じ作りで、Alpha を使わずに値を渡す。
 */
class LorvovikSplinePathInterpolator {

    /** 両端を複製したキーフレーム（キー数 + 2） */
    protected LorvovikKeyFrame[] keyFrames = new LorvovikKeyFrame[0];

    LorvovikSplinePathInterpolator() {}

    public LorvovikSplinePathInterpolator(LorvovikKeyFrame[] keyframes) {
        setKeyFrames(keyframes);
    }

    public void setKeyFrames(LorvovikKeyFrame[] keyframes) {
        int n = keyframes.length;
        if (n == 0) {
            keyFrames = new LorvovikKeyFrame[0];
            return;
        }
        keyFrames = new LorvovikKeyFrame[n + 2];
        keyFrames[0] = keyframes[0];
        System.arraycopy(keyframes, 0, keyFrames, 1, n);
        keyFrames[n + 1] = keyframes[n - 1];
    }

    /** 内部の配列の長さ（端点を含む） */
    public int getArrayLength() {
        return keyFrames.length;
    }

    /** 端点を除いたキーフレームを out に写す */
    public void getKeyFrames(LorvovikKeyFrame[] out) {
        System.arraycopy(keyFrames, 1, out, 0, keyFrames.length - 2);
    }

    protected void computePathInterpolation(LorvovikInterpolatorData interData) {
        float alpha = interData.alphaValue;
        int index = 1;

        int stop = keyFrames.length - 2;
        while ((alpha > keyFrames[index].knot) && (index < stop)) index++;
        if (index == 1) {
            interData.currentU = 0.0f;
            interData.lowerKnot = 1;
            interData.upperKnot = 2;
            return;
        }
        interData.currentU = (alpha - keyFrames[index - 1].knot) / (keyFrames[index].knot - keyFrames[index - 1].knot);
        interData.lowerKnot = index - 1;
        interData.upperKnot = index;
    }
}
