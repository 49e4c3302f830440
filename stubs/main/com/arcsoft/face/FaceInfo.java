// Stand-in for the com.arcsoft.face face-engine SDK (not available): a face FaceEngine found in a picture's pixels.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    /** The face's box in picture pixels. */
    public Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
