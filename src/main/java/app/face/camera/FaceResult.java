/*
 * A plain holder filled once by its constructor; FaceRectView reads only rect and liveness,
 * comparing liveness with LivenessInfo.ALIVE.
 */
package app.face.camera;

import android.graphics.Rect;

/**
 * 一张人脸的绘制信息：视图坐标中的框、跟踪号、相似度、活体值和名字
 */
public class FaceResult {
    public Rect rect;
    public int trackId;
    public float similar;
    public int liveness;
    public String name;

    public FaceResult(Rect rect, int trackId, float similar, int liveness, String name) {
        this.rect = rect;
        this.trackId = trackId;
        this.similar = similar;
        this.liveness = liveness;
        this.name = name;
    }
}
