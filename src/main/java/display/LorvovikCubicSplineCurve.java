package display;

/**
 * 両端を複製したキーフレームの列から、隣り合う4つずつで区間を作る3次スプライン。
 * n + 2 個のキーから n - 1 個の区間ができる。
 */
class LorvovikCubicSplineCurve {

    public int numSegments = 0;

    private LorvovikCubicSplineSegment[] segments = new LorvovikCubicSplineSegment[0];

    LorvovikCubicSplineCurve() {}

    LorvovikCubicSplineCurve(LorvovikKeyFrame[] keys) {
        numSegments = Math.max(keys.length - 3, 0);
        segments = new LorvovikCubicSplineSegment[numSegments];
        for (int i = 0; i < numSegments; i++) {
            segments[i] = new LorvovikCubicSplineSegment(keys[i], keys[i + 1], keys[i + 2], keys[i + 3]);
        }
    }

    public LorvovikCubicSplineSegment getSegment(int i) {
        return segments[i];
    }
}
