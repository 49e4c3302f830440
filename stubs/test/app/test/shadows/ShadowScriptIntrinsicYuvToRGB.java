// Test-scope stand-in for RenderScript: a Robolectric shadow of
// android.renderscript.ScriptIntrinsicYuvToRGB, which Robolectric runs as a no-op. It converts
// the input's NV21 bytes to ARGB pixels for real, with the intrinsic's BT.601 formula.
package app.test.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    public Allocation input;

    @Implementation
    protected void setInput(Allocation in) {
        input = in;
    }

    /** NV21 (a Y plane, then V,U pairs for each 2x2 block), the size of out's Type, into out's pixels. */
    @Implementation
    protected void forEach(Allocation out) {
        // Reads only the bytes copyFrom(byte[]) stored; unlike a real Allocation, input filled
        // another way gives no data here.
        byte[] yuv = ((ShadowAllocation) Shadow.extract(input)).bytes;
        Type type = out.getType();
        int w = type.getX();
        int h = type.getY();
        int[] argb = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int uv = w * h + j / 2 * w + (i & ~1);
                int y = ((yuv[j * w + i] & 0xff) - 16) * 298 + 128;
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                argb[j * w + i] = 0xff000000 | clamp(y + 409 * v) << 16 | clamp(y - 100 * u - 208 * v) << 8
                        | clamp(y + 516 * u);
            }
        }
        ((ShadowAllocation) Shadow.extract(out)).pixels = argb;
    }

    static int clamp(int c) {
        return Math.min(Math.max(c >> 8, 0), 255);
    }
}
