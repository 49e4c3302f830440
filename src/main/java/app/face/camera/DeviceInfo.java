/*
 * Holds process-wide static results that the screens hand to each other. It also maps result codes
 * to user text and the display rotation to the face engine's orientation.
 */
package app.face.camera;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.example.jy_ewm.R;

/**
 * 各界面与MainActivity之间传递结果的静态数据
 */
public class DeviceInfo {
    /**
     * Static, so each value outlives the screen that set it and stays until someone resets it; the
     * tests clear imageBase64 and faceFeature before each run.
     */
    public static String imageBase64 = "";
    public static String imageFeature = "";
    public static String recordPath = "";
    public static String deviceKey = "";
    public static FaceFeature faceFeature = null;

    /**
     * Text for a result code of the code finder; with isScore the code is a comparison score.
     */
    public static String getErrorText(Context context, int code, String qrCode, boolean isScore) {
        // A score is formatted into score_result as it is, and no error text is looked up.
        if (isScore) {
            return context.getString(R.string.score_result, code);
        }
        switch (code) {
            case -1:
                return context.getString(R.string.code_not_found);
            case -2:
                return context.getString(R.string.tag_not_found);
            case -3:
                return context.getString(R.string.code_mismatch, qrCode);
            case -4:
                return context.getString(R.string.out_of_range);
            case -102:
                return context.getString(R.string.cache_invalid);
            case -150:
                return context.getString(R.string.tagrect_invalid);
            // Any other code, positive ones included, shows unknow_error followed by the number;
            // for example, -5 gives that text plus " -5".
            default:
                return context.getString(R.string.unknow_error) + " " + code;
        }
    }

    /**
     * The face engine's orientation for the display's rotation.
     */
    public static DetectFaceOrientPriority getOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Each display rotation maps to the engine orientation a quarter turn behind it:
        // ROTATION_0 to 270, 90 to 0, 180 to 90 and 270 to 180.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return DetectFaceOrientPriority.ASF_OP_0_ONLY;
            case Surface.ROTATION_180:
                return DetectFaceOrientPriority.ASF_OP_90_ONLY;
            case Surface.ROTATION_270:
                return DetectFaceOrientPriority.ASF_OP_180_ONLY;
            default:
                return DetectFaceOrientPriority.ASF_OP_270_ONLY;
        }
    }
}
