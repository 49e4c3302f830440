// Stand-in for the com.arcsoft.face face-engine SDK (not available): the version text FaceEngine.getVersion fills in.
package com.arcsoft.face;

public class VersionInfo {
    public String version = "";
}
