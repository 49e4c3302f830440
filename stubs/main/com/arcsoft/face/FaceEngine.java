// Stand-in for the com.arcsoft.face face-engine SDK (not available). Every answer is computed from the
// input: a face is a skin-coloured region with darker spots (eyes, mouth) inside it, found in the
// picture's pixels; a feature is the face's luminance on a small grid; the similarity of two features is
// their correlation; liveness is the face's contrast. The licence server (activeOnline) always refuses.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    /** Pixel formats: B,G,R bytes per pixel; NV21 (Y plane, then V,U pairs at quarter resolution). */
    public static final int CP_PAF_BGR24 = 1;
    public static final int CP_PAF_NV21 = 2;
    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACE_RECOGNITION = 4;
    public static final int ASF_AGE = 8;
    public static final int ASF_GENDER = 16;
    public static final int ASF_FACE3DANGLE = 32;
    public static final int ASF_LIVENESS = 128;

    /** The functions init enabled; 0 while not initialised. */
    private int mask;
    private int maxFaces;
    /** Liveness of the faces of the last process() with ASF_LIVENESS, else null. */
    private int[] live;

    /** The licence server: it refuses every key. */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ACTIVE_REFUSED;
    }

    public static int getVersion(VersionInfo info) {
        if (info == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        info.version = "face engine stand-in 1.0";
        return ErrorInfo.MOK;
    }

    /** Enables the functions of combinedMask (ASF_FACE_DETECT needed) for at most maxFaceNum faces. */
    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale, int maxFaceNum, int combinedMask) {
        if (context == null || mode == null || orient == null || maxFaceNum < 1 || (combinedMask & ASF_FACE_DETECT) == 0) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        mask = combinedMask;
        maxFaces = maxFaceNum;
        live = null;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        if (mask == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        mask = 0;
        live = null;
        return ErrorInfo.MOK;
    }

    /**
     * Fills faceInfoList with the faces, largest first: 4-connected regions of skin colour (Cb 77..127,
     * Cr 133..173) on a grid of at most 160 cells a side, covering at least 2% of the picture, with a
     * box aspect of 1:2..2:1 and with dark cells (below 3/4 of the region's mean luminance) between the
     * region's ends on its rows covering at least 0.5% of the box.
     */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        int code = faceInfoList == null ? ErrorInfo.MERR_INVALID_PARAM : check(data, width, height, format);
        if (code != ErrorInfo.MOK) {
            return code;
        }
        faceInfoList.clear();
        int s = Math.max(1, Math.max(width, height) / 160), gw = width / s, gh = height / s, n = gw * gh;
        int[] lum = new int[n], label = new int[n], stack = new int[n];
        for (int i = 0; i < n; i++) {
            int v = ycc(data, width, height, format, i % gw * s + s / 2, i / gw * s + s / 2), cb = v >> 8 & 255, cr = v & 255;
            lum[i] = v >> 16;
            label[i] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 ? -1 : 0;
        }
        for (int i = 0, id = 0; i < n; i++) {
            if (label[i] != -1) {
                continue;
            }
            label[i] = ++id;
            stack[0] = i;
            int top = 1, count = 0, sum = 0, x0 = gw, y0 = gh, x1 = 0, y1 = 0;
            while (top > 0) {
                int p = stack[--top], x = p % gw, y = p / gw;
                count++;
                sum += lum[p];
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                for (int k = 0; k < 4; k++) {
                    int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0), ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0), q = ny * gw + nx;
                    if (nx >= 0 && ny >= 0 && nx < gw && ny < gh && label[q] == -1) {
                        label[q] = id;
                        stack[top++] = q;
                    }
                }
            }
            int bw = x1 - x0 + 1, bh = y1 - y0 + 1, dark = 0;
            if (count * 50 < n || bw > 2 * bh || bh > 2 * bw) {
                continue;
            }
            for (int y = y0; y <= y1; y++) {
                int a = gw, b = -1;
                for (int x = x0; x <= x1; x++) {
                    if (label[y * gw + x] == id) {
                        a = Math.min(a, x);
                        b = x;
                    }
                }
                for (int x = a + 1; x < b; x++) {
                    if (lum[y * gw + x] * 4 < sum * 3 / count) {
                        dark++;
                    }
                }
            }
            if (dark * 200 >= bw * bh) {
                faceInfoList.add(new FaceInfo(new Rect(x0 * s, y0 * s, (x1 + 1) * s, (y1 + 1) * s)));
            }
        }
        faceInfoList.sort((a, b) -> b.rect.width() * b.rect.height() - a.rect.width() * a.rect.height());
        while (faceInfoList.size() > maxFaces) {
            faceInfoList.remove(maxFaces);
        }
        return ErrorInfo.MOK;
    }

    /** The feature of the face in faceInfo's box: its zero-mean face grid scaled to -127..127. */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        int code = check(data, width, height, format);
        if (code != ErrorInfo.MOK) {
            return code;
        }
        if ((mask & ASF_FACE_RECOGNITION) == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        if (feature == null || !fits(faceInfo, width, height)) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        float[] v = grid(data, width, height, format, faceInfo.rect);
        float max = 0;
        for (float f : v) {
            max = Math.max(max, Math.abs(f));
        }
        feature.featureData = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            feature.featureData[i] = (byte) (max == 0 ? 0 : Math.round(v[i] * 127 / max));
        }
        return ErrorInfo.MOK;
    }

    /**
     * Runs the functions of combinedMask (enabled at init) on the faces; for ASF_LIVENESS each face is
     * ALIVE when the RMS of its face grid exceeds 15 luminance levels, NOT_ALIVE below, UNKNOWN when its
     * box is under 16 pixels a side.
     */
    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        int code = check(data, width, height, format);
        if (code != ErrorInfo.MOK) {
            return code;
        }
        if (faceInfoList == null || (combinedMask & ~mask) != 0) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        live = null;
        if ((combinedMask & ASF_LIVENESS) == 0) {
            return ErrorInfo.MOK;
        }
        int[] l = new int[faceInfoList.size()];
        for (int i = 0; i < l.length; i++) {
            FaceInfo face = faceInfoList.get(i);
            if (!fits(face, width, height)) {
                return ErrorInfo.MERR_INVALID_PARAM;
            }
            double sq = 0;
            for (float f : grid(data, width, height, format, face.rect)) {
                sq += f * f;
            }
            l[i] = face.rect.width() < 16 || face.rect.height() < 16 ? LivenessInfo.UNKNOWN
                    : Math.sqrt(sq / 256) > 15 ? LivenessInfo.ALIVE : LivenessInfo.NOT_ALIVE;
        }
        live = l;
        return ErrorInfo.MOK;
    }

    /** The liveness of the faces of the last process() call, in the same order. */
    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        if (livenessInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        if (live == null) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        livenessInfoList.clear();
        for (int l : live) {
            livenessInfoList.add(new LivenessInfo(l));
        }
        return ErrorInfo.MOK;
    }

    /** Score: the features' correlation, 0 when negative or when a feature is flat. */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if ((mask & ASF_FACE_RECOGNITION) == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        if (feature1 == null || feature2 == null || faceSimilar == null || feature1.featureData == null
                || feature2.featureData == null || feature1.featureData.length != feature2.featureData.length) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < feature1.featureData.length; i++) {
            int a = feature1.featureData[i], b = feature2.featureData[i];
            ab += a * b;
            aa += a * a;
            bb += b * b;
        }
        faceSimilar.score = aa == 0 || bb == 0 ? 0 : (float) Math.max(0, ab / Math.sqrt(aa * bb));
        return ErrorInfo.MOK;
    }

    /** MOK when the engine is initialised and data holds a width x height picture (width % 4 == 0, even height) in format. */
    private int check(byte[] data, int width, int height, int format) {
        if (mask == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        long size = (long) width * height * (format == CP_PAF_BGR24 ? 6 : format == CP_PAF_NV21 ? 3 : 0) / 2;
        return data == null || width <= 0 || height <= 0 || width % 4 != 0 || height % 2 != 0 || size == 0 || data.length < size
                ? ErrorInfo.MERR_INVALID_PARAM : ErrorInfo.MOK;
    }

    /** Whether the face's box is non-empty and inside the picture. */
    private static boolean fits(FaceInfo face, int width, int height) {
        return face != null && face.rect != null && !face.rect.isEmpty() && new Rect(0, 0, width, height).contains(face.rect);
    }

    /** Luminance (bits 16..23), Cb (8..15) and Cr (0..7) of pixel x, y. */
    private static int ycc(byte[] d, int w, int h, int format, int x, int y) {
        if (format == CP_PAF_NV21) {
            int uv = w * h + (y >> 1) * w + (x & ~1);
            return (d[y * w + x] & 255) << 16 | (d[uv + 1] & 255) << 8 | d[uv] & 255;
        }
        int i = (y * w + x) * 3, b = d[i] & 255, g = d[i + 1] & 255, r = d[i + 2] & 255;
        return (77 * r + 150 * g + 29 * b) >> 8 << 16 | 128 + ((128 * b - 43 * r - 85 * g) >> 8) << 8 | 128 + ((128 * r - 107 * g - 21 * b) >> 8);
    }

    /**
     * The face's mean luminance on a 16x16 grid over its box (16 samples a cell), kept in the cells inside
     * the ellipse of 0.9 times the box and made zero-mean there; 0 outside.
     */
    private static float[] grid(byte[] d, int w, int h, int format, Rect r) {
        float[] v = new float[256];
        for (int i = 0; i < 4096; i++) {
            int x = i % 64, y = i / 64;
            v[y / 4 * 16 + x / 4] += (ycc(d, w, h, format, r.left + (2 * x + 1) * r.width() / 128, r.top + (2 * y + 1) * r.height() / 128) >> 16) / 16f;
        }
        float sum = 0;
        int n = 0;
        for (int i = 0; i < 256; i++) {
            float dx = (i % 16 + .5f) / 8 - 1, dy = (i / 16 + .5f) / 8 - 1;
            if (dx * dx + dy * dy > .81f) {
                v[i] = Float.NaN;
            } else {
                sum += v[i];
                n++;
            }
        }
        for (int i = 0; i < 256; i++) {
            v[i] = Float.isNaN(v[i]) ? 0 : v[i] - sum / n;
        }
        return v;
    }
}
