// Stand-in for the com.arcsoft.face face-engine SDK (not available): the result codes the stand-in engine returns.
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    /** A null, missing or malformed argument. */
    public static final int MERR_INVALID_PARAM = 2;
    /** The engine is not initialised, or a needed step was not enabled or not run. */
    public static final int MERR_BAD_STATE = 5;
    /** The licence server refused the activation. */
    public static final int MERR_ACTIVE_REFUSED = 90001;
}
