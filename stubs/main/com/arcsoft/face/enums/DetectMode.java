// Stand-in for the com.arcsoft.face face-engine SDK (not available): the engine's detection modes.
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_VIDEO, ASF_DETECT_MODE_IMAGE
}
