// Stand-in for the com.arcsoft.face face-engine SDK (not available): the face orientations the engine may be set to.
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY, ASF_OP_90_ONLY, ASF_OP_180_ONLY, ASF_OP_270_ONLY
}
