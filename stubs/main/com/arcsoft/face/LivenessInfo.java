// Stand-in for the com.arcsoft.face face-engine SDK (not available): the liveness FaceEngine computes for a face of a frame.
package com.arcsoft.face;

public class LivenessInfo {
    public static final int UNKNOWN = -1;
    public static final int NOT_ALIVE = 0;
    public static final int ALIVE = 1;

    public int liveness;

    public LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
