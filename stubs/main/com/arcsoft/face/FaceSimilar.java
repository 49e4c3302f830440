// Stand-in for the com.arcsoft.face face-engine SDK (not available): the similarity FaceEngine computes from two features.
package com.arcsoft.face;

public class FaceSimilar {
    /** 0 (unlike) .. 1 (same). */
    public float score;

    public float getScore() {
        return score;
    }
}
