// Test-scope stand-in for RenderScript: a Robolectric shadow of android.renderscript.Allocation,
// which Robolectric runs as a no-op. It keeps the bytes copied in and hands the pixels that
// ShadowScriptIntrinsicYuvToRGB computed into it on to a Bitmap.
package app.test.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    public Allocation realAllocation;
    public byte[] bytes;
    public int[] pixels; // ARGB, the Type's X by Y

    @Implementation
    protected void copyFrom(byte[] data) {
        bytes = data.clone();
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        Type type = realAllocation.getType();
        // Writes only pixels the YuvToRGB shadow set, not copyFrom's bytes, unlike a real
        // Allocation.
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
