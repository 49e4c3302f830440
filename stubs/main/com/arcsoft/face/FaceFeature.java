// Stand-in for the com.arcsoft.face face-engine SDK (not available): a face feature made by FaceEngine from a face's pixels.
package com.arcsoft.face;

public class FaceFeature {
    /** 16x16 luminance grid of the face, zero mean, scaled to -127..127; null until extracted. */
    public byte[] featureData;
}
