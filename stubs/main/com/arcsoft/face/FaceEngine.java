// Stand-in for the com.arcsoft.face face-engine SDK (not available). Every answer is computed from the
// input: a face is a skin-coloured region with darker spots (eyes, mouth) inside it, found in the
// picture's pixels; a feature is the face's luminance on a small grid; the similarity of two features is
// their correlation; liveness is the face's contrast. The licence server (activeOnline) always refuses.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.Collections;
import java.util.Comparator;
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

    /** Steps to the four neighbours of a grid cell: left, right, up, down. */
    private static final int[] NEIGHBOUR_X = {-1, 1, 0, 0};
    private static final int[] NEIGHBOUR_Y = {0, 0, -1, 1};

    /** The functions init enabled; 0 while not initialised. */
    private int mask;
    private int maxFaces;
    /** Liveness of the faces of the last process() with ASF_LIVENESS, else null. */
    private int[] liveness;

    /** The licence server: it refuses every key. */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        // No network call is made here, unlike the ArcSoft SDK, whose activeOnline activates the
        // key with the licence server.
        return ErrorInfo.MERR_ACTIVE_REFUSED;
    }

    /** Enables the functions of combinedMask (ASF_FACE_DETECT needed) for at most maxFaceNum faces. */
    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale, int maxFaceNum, int combinedMask) {
        // init succeeds without any prior activation, unlike the ArcSoft SDK, which refuses init
        // on a device that is not yet activated.
        if (context == null || mode == null || orient == null || maxFaceNum < 1 || (combinedMask & ASF_FACE_DETECT) == 0) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        mask = combinedMask;
        maxFaces = maxFaceNum;
        liveness = null;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        if (mask == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        mask = 0;
        liveness = null;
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
        int cell = Math.max(1, Math.max(width, height) / 160);
        int gridWidth = width / cell;
        int gridHeight = height / cell;
        int cells = gridWidth * gridHeight;
        int[] luminance = new int[cells];
        int[] label = new int[cells];
        int[] stack = new int[cells];
        for (int i = 0; i < cells; i++) {
            int colour = ycc(data, width, height, format, i % gridWidth * cell + cell / 2, i / gridWidth * cell + cell / 2);
            int chromaBlue = colour >> 8 & 255;
            int chromaRed = colour & 255;
            luminance[i] = colour >> 16;
            label[i] = chromaBlue >= 77 && chromaBlue <= 127 && chromaRed >= 133 && chromaRed <= 173 ? -1 : 0;
        }
        int id = 0;
        for (int i = 0; i < cells; i++) {
            if (label[i] != -1) {
                continue;
            }
            label[i] = ++id;
            stack[0] = i;
            int top = 1;
            int count = 0;
            int sum = 0;
            int minX = gridWidth;
            int minY = gridHeight;
            int maxX = 0;
            int maxY = 0;
            while (top > 0) {
                int index = stack[--top];
                int x = index % gridWidth;
                int y = index / gridWidth;
                count++;
                sum += luminance[index];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                for (int direction = 0; direction < 4; direction++) {
                    int neighbourX = x + NEIGHBOUR_X[direction];
                    int neighbourY = y + NEIGHBOUR_Y[direction];
                    int neighbour = neighbourY * gridWidth + neighbourX;
                    if (neighbourX >= 0 && neighbourY >= 0 && neighbourX < gridWidth && neighbourY < gridHeight && label[neighbour] == -1) {
                        label[neighbour] = id;
                        stack[top++] = neighbour;
                    }
                }
            }
            int boxWidth = maxX - minX + 1;
            int boxHeight = maxY - minY + 1;
            int dark = 0;
            if (count * 50 < cells || boxWidth > 2 * boxHeight || boxHeight > 2 * boxWidth) {
                continue;
            }
            for (int y = minY; y <= maxY; y++) {
                int first = gridWidth;
                int last = -1;
                for (int x = minX; x <= maxX; x++) {
                    if (label[y * gridWidth + x] == id) {
                        first = Math.min(first, x);
                        last = x;
                    }
                }
                for (int x = first + 1; x < last; x++) {
                    if (luminance[y * gridWidth + x] * 4 < sum * 3 / count) {
                        dark++;
                    }
                }
            }
            if (dark * 200 >= boxWidth * boxHeight) {
                faceInfoList.add(new FaceInfo(new Rect(minX * cell, minY * cell, (maxX + 1) * cell, (maxY + 1) * cell)));
            }
        }
        Collections.sort(faceInfoList, new Comparator<FaceInfo>() {
            @Override
            public int compare(FaceInfo first, FaceInfo second) {
                return second.rect.width() * second.rect.height() - first.rect.width() * first.rect.height();
            }
        });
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
        float[] cells = grid(data, width, height, format, faceInfo.rect);
        float max = 0;
        for (float value : cells) {
            max = Math.max(max, Math.abs(value));
        }
        feature.featureData = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            feature.featureData[i] = (byte) (max == 0 ? 0 : Math.round(cells[i] * 127 / max));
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
        liveness = null;
        if ((combinedMask & ASF_LIVENESS) == 0) {
            return ErrorInfo.MOK;
        }
        int[] results = new int[faceInfoList.size()];
        for (int i = 0; i < results.length; i++) {
            FaceInfo face = faceInfoList.get(i);
            if (!fits(face, width, height)) {
                return ErrorInfo.MERR_INVALID_PARAM;
            }
            double squares = 0;
            for (float value : grid(data, width, height, format, face.rect)) {
                squares += value * value;
            }
            if (face.rect.width() < 16 || face.rect.height() < 16) {
                results[i] = LivenessInfo.UNKNOWN;
            } else if (Math.sqrt(squares / 256) > 15) {
                results[i] = LivenessInfo.ALIVE;
            } else {
                results[i] = LivenessInfo.NOT_ALIVE;
            }
        }
        liveness = results;
        return ErrorInfo.MOK;
    }

    /** The liveness of the faces of the last process() call, in the same order. */
    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        if (livenessInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        if (liveness == null) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        livenessInfoList.clear();
        for (int value : liveness) {
            livenessInfoList.add(new LivenessInfo(value));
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
        double products = 0;
        double squares1 = 0;
        double squares2 = 0;
        for (int i = 0; i < feature1.featureData.length; i++) {
            int value1 = feature1.featureData[i];
            int value2 = feature2.featureData[i];
            products += value1 * value2;
            squares1 += value1 * value1;
            squares2 += value2 * value2;
        }
        faceSimilar.score = squares1 == 0 || squares2 == 0 ? 0 : (float) Math.max(0, products / Math.sqrt(squares1 * squares2));
        return ErrorInfo.MOK;
    }

    /** MOK when the engine is initialised and data holds a width x height picture (width % 4 == 0, even height) in format. */
    private int check(byte[] data, int width, int height, int format) {
        if (mask == 0) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        int bytesPerTwoPixels;
        if (format == CP_PAF_BGR24) {
            bytesPerTwoPixels = 6;
        } else if (format == CP_PAF_NV21) {
            bytesPerTwoPixels = 3;
        } else {
            bytesPerTwoPixels = 0;
        }
        long size = (long) width * height * bytesPerTwoPixels / 2;
        if (data == null || width <= 0 || height <= 0 || width % 4 != 0 || height % 2 != 0 || size == 0 || data.length < size) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MOK;
    }

    /** Whether the face's box is non-empty and inside the picture. */
    private static boolean fits(FaceInfo face, int width, int height) {
        return face != null && face.rect != null && !face.rect.isEmpty() && new Rect(0, 0, width, height).contains(face.rect);
    }

    /** Luminance (bits 16..23), Cb (8..15) and Cr (0..7) of pixel x, y. */
    private static int ycc(byte[] data, int width, int height, int format, int x, int y) {
        if (format == CP_PAF_NV21) {
            int chroma = width * height + (y >> 1) * width + (x & ~1);
            return (data[y * width + x] & 255) << 16 | (data[chroma + 1] & 255) << 8 | data[chroma] & 255;
        }
        int index = (y * width + x) * 3;
        int blue = data[index] & 255;
        int green = data[index + 1] & 255;
        int red = data[index + 2] & 255;
        int luminance = (77 * red + 150 * green + 29 * blue) >> 8;
        int chromaBlue = 128 + ((128 * blue - 43 * red - 85 * green) >> 8);
        int chromaRed = 128 + ((128 * red - 107 * green - 21 * blue) >> 8);
        return luminance << 16 | chromaBlue << 8 | chromaRed;
    }

    /**
     * The face's mean luminance on a 16x16 grid over its box (16 samples a cell), kept in the cells inside
     * the ellipse of 0.9 times the box and made zero-mean there; 0 outside.
     */
    private static float[] grid(byte[] data, int width, int height, int format, Rect box) {
        float[] cells = new float[256];
        for (int i = 0; i < 4096; i++) {
            int x = i % 64;
            int y = i / 64;
            cells[y / 4 * 16 + x / 4] += (ycc(data, width, height, format, box.left + (2 * x + 1) * box.width() / 128, box.top + (2 * y + 1) * box.height() / 128) >> 16) / 16f;
        }
        float sum = 0;
        int count = 0;
        for (int i = 0; i < 256; i++) {
            float dx = (i % 16 + .5f) / 8 - 1;
            float dy = (i / 16 + .5f) / 8 - 1;
            if (dx * dx + dy * dy > .81f) {
                cells[i] = Float.NaN;
            } else {
                sum += cells[i];
                count++;
            }
        }
        for (int i = 0; i < 256; i++) {
            cells[i] = Float.isNaN(cells[i]) ? 0 : cells[i] - sum / count;
        }
        return cells;
    }
}
