// Plain stand-in for the maker's code-and-tag engine com.jycv (not available): it finds the QR code with zxing core and computes every answer from the pictures it is given.
package com;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds a QR code and its tag. The tag is a textured patch along one edge of the code, one code side
 * across and half a side deep, starting at the first inked line found from one module to 1.75 sides
 * past that edge. Places are taken in the code's own frame (tagangle in degrees from the code's top
 * edge: 90 below, 0 right, -90 above, 180 left; distance between centres in code sides), so a turned
 * or scaled picture gives the same tag. The tag feature is its N x N grey grid in hex, then the code's text.
 */
public class jycv {
    /** checkCapture: largest shift of the tag, in code modules, before -15. */
    public double weight;
    /** checkCapture: smallest code side, as a part of the picture's shorter side, before -4. */
    public double length;
    /** checkCapture: largest turn of the code since findTag, in radians, before -4. */
    public double angle;
    /** Kept for the caller; not used here. */
    public int inclination;
    /** From configure; an empty key makes qrverify and qrverifystr answer AUTHEN_ERROR. */
    String deviceKey;

    static final int N = 16;
    static final Map<DecodeHintType, Object> HINTS = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    public jycv(double weight, double length, double angle, int inclination) {
        configure(weight, length, angle, inclination, null);
    }

    public void configure(double weight, double length, double angle, int inclination, String deviceKey) {
        this.weight = weight;
        this.length = length;
        this.angle = angle;
        this.inclination = inclination;
        this.deviceKey = deviceKey;
    }

    /** "result" "0" with "crect", the code's box in the bitmap; "-1" when no code is found. */
    public HashMap<String, Object> findCodeRect(Bitmap bitmap) {
        HashMap<String, Object> map = new HashMap<>();
        Code c = find(bitmap);
        map.put("result", c == null ? "-1" : "0");
        if (c != null) map.put("crect", c.box(0, 0, c.s / 2, c.s / 2));
        return map;
    }

    /** Searches the tag: "0" with tagrect, qrangle, tagangle and distance; "-1" no code, "-3" another code, "-2" no tag. */
    public HashMap<String, Object> findTag(String qrCode, Bitmap bitmap, Rect crect) {
        return tagMap(qrCode, bitmap, false, 0, 0);
    }

    /** As findTag, with the tag placed at tagAngle and distance from the code found in this bitmap. */
    public HashMap<String, Object> findTagWithAngle(String qrCode, Bitmap bitmap, Rect crect, double tagAngle, double distance) {
        return tagMap(qrCode, bitmap, true, tagAngle, distance);
    }

    HashMap<String, Object> tagMap(String qrCode, Bitmap bitmap, boolean placed, double a, double d) {
        HashMap<String, Object> map = new HashMap<>();
        Code c = find(bitmap);
        boolean same = c != null && c.text.equals(qrCode);
        Tag t = !same ? null : placed ? c.tag(a, d) : search(c);
        if (t != null && !t.found()) t = null;
        map.put("result", c == null ? "-1" : !same ? "-3" : t == null ? "-2" : "0");
        if (t != null) {
            map.put("tagrect", t.rect);
            map.put("qrangle", c.angle());
            map.put("tagangle", t.a);
            map.put("distance", t.d);
        }
        return map;
    }

    /**
     * JSON: "0" with qrangle and minormsg (the tag feature); "-1" no code, "-3" another code, "-4"
     * code too small or turned too far, "-15" tag moved (out: it left the picture; tagrect
     * "[x,y,width,height]" where it is now), "-2" the tag's place is blank.
     */
    public String checkCapture(Bitmap bitmap, String qrCode, double qrAngle, double tagAngle, double distance, Rect crect, Rect tagRect) throws JSONException {
        JSONObject json = new JSONObject();
        Code c = find(bitmap);
        String r;
        if (c == null) r = "-1";
        else if (!c.text.equals(qrCode)) r = "-3";
        else {
            Tag t = c.tag(tagAngle, distance);
            double turn = Math.abs((c.angle() - qrAngle + 540) % 360 - 180);
            if (c.s < length * Math.min(c.w, c.h) || Math.toRadians(turn) > angle) r = "-4";
            else if (t.out || Math.hypot(t.rect.exactCenterX() - tagRect.exactCenterX(), t.rect.exactCenterY() - tagRect.exactCenterY()) > weight * c.m) {
                r = "-15";
                json.put("out", t.out).put("tagrect", "[" + t.rect.left + "," + t.rect.top + "," + t.rect.width() + "," + t.rect.height() + "]");
            } else if (!t.found()) r = "-2";
            else {
                r = "0";
                StringBuilder f = new StringBuilder();
                for (int g : t.grey) f.append(Character.forDigit(g >> 4, 16)).append(Character.forDigit(g & 15, 16));
                json.put("qrangle", c.angle()).put("minormsg", f.append(c.text).toString());
            }
        }
        return json.put("result", r).toString();
    }

    /** Score 0..100 of this frame's tag against a feature from checkCapture; "-1" no code, "-2" no tag, CODECHANGE another code. */
    public String qrverifystr(int[] pixels, int w, int h, String feature) {
        if ("".equals(deviceKey)) return "AUTHEN_ERROR";
        Code c = find(pixels, w, h);
        if (c == null) return "-1";
        if (!c.text.equals(feature.substring(2 * N * N))) return "CODECHANGE";
        Tag t = search(c);
        if (t == null) return "-2";
        int[] ref = new int[N * N];
        for (int i = 0; i < ref.length; i++) ref[i] = Integer.parseInt(feature.substring(2 * i, 2 * i + 2), 16);
        return String.valueOf(score(t.grey, ref));
    }

    /** Score 0..100 of this frame's tag against the reference picture's tag; "-1" no code in either, "-2" no tag, CODECHANGE other codes. */
    public String qrverify(int[] pixels, int w, int h, int[] refPixels, int rw, int rh) {
        if ("".equals(deviceKey)) return "AUTHEN_ERROR";
        Code c = find(pixels, w, h), rc = find(refPixels, rw, rh);
        if (c == null || rc == null) return "-1";
        if (!c.text.equals(rc.text)) return "CODECHANGE";
        Tag t = search(c), rt = search(rc);
        if (t == null || rt == null) return "-2";
        return String.valueOf(score(t.grey, rt.grey));
    }

    static Code find(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] pix = new int[w * h];
        b.getPixels(pix, 0, w, 0, 0, w, h);
        return find(pix, w, h);
    }

    static Code find(int[] pix, int w, int h) {
        DetectorResult d;
        DecoderResult r;
        try {
            d = new Detector(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pix))).getBlackMatrix()).detect(HINTS);
            r = new Decoder().decode(d.getBits(), HINTS);
        } catch (ReaderException e) {
            return null;
        }
        // bottom-left, top-left and top-right finder patterns, whose centres lie 3.5 modules inside the corners
        ResultPoint[] p = d.getPoints();
        int n = d.getBits().getWidth();
        Code c = new Code();
        c.text = r.getText();
        c.pix = pix;
        c.w = w;
        c.h = h;
        double ax = p[2].getX() - p[1].getX(), ay = p[2].getY() - p[1].getY();
        double bx = p[0].getX() - p[1].getX(), by = p[0].getY() - p[1].getY();
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        c.ux = ax / la;
        c.uy = ay / la;
        c.vx = bx / lb;
        c.vy = by / lb;
        c.m = (la + lb) / 2 / (n - 7);
        c.s = n * c.m;
        c.cx = (p[0].getX() + p[2].getX()) / 2;
        c.cy = (p[0].getY() + p[2].getY()) / 2;
        // ink is darker than halfway between the top-left finder's centre and its white ring
        double f = 3.5 * c.m - c.s / 2;
        c.ink = (c.grey(f, f) + c.grey(f + 2 * c.m, f)) / 2;
        return c;
    }

    /** The darkest textured tag on the four edges of the code, each starting at the first inked line past the code's edge, or null. */
    static Tag search(Code c) {
        Tag best = null;
        for (int a = -90; a <= 180; a += 90)
            for (double e = c.s / 2 + c.m; e < 2.25 * c.s; e += c.s / 64)
                if (c.inked(a, e)) {
                    Tag t = c.tag(a, (e + c.s / 4) / c.s);
                    if (t.found() && (best == null || t.mean < best.mean)) best = t;
                    break;
                }
        return best;
    }

    /** Correlation of two grey grids as 0..100 (0 when unrelated or flat). */
    static int score(int[] p, int[] q) {
        double n = p.length, sp = 0, sq = 0, pp = 0, qq = 0, pq = 0;
        for (int i = 0; i < n; i++) {
            sp += p[i];
            sq += q[i];
            pp += p[i] * p[i];
            qq += q[i] * q[i];
            pq += p[i] * q[i];
        }
        double r = (pq - sp * sq / n) / Math.sqrt((pp - sp * sp / n) * (qq - sq * sq / n));
        return (int) Math.round(Math.max(0, r) * 100);
    }

    /** A code in a picture: text, centre, unit axes along its top (u) and left (v) edges, side and module in pixels, ink level. */
    static class Code {
        String text;
        int[] pix;
        int w, h, ink;
        double cx, cy, ux, uy, vx, vy, s, m;

        /** The code's turn in degrees, from its top-left to its top-right finder pattern. */
        double angle() {
            return Math.toDegrees(Math.atan2(uy, ux));
        }

        /** Grey level 0..255 at U along u and V along v from the centre. */
        int grey(double U, double V) {
            int x = Math.max(0, Math.min(w - 1, (int) (cx + U * ux + V * vx)));
            int y = Math.max(0, Math.min(h - 1, (int) (cy + U * uy + V * vy)));
            int p = pix[y * w + x];
            return ((p >> 16 & 255) + 2 * (p >> 8 & 255) + (p & 255)) / 4;
        }

        /** Bounding box of the rectangle centred at U, V with half sizes hw along u and hh along v. */
        Rect box(double U, double V, double hw, double hh) {
            double x = cx + U * ux + V * vx, y = cy + U * uy + V * vy;
            double ex = hw * Math.abs(ux) + hh * Math.abs(vx), ey = hw * Math.abs(uy) + hh * Math.abs(vy);
            return new Rect((int) Math.round(x - ex), (int) Math.round(y - ey), (int) Math.round(x + ex), (int) Math.round(y + ey));
        }

        /** Whether 2 or more of 32 points on the line one side long, e from the centre towards a degrees, are ink. */
        boolean inked(double a, double e) {
            double co = Math.cos(Math.toRadians(a)), si = Math.sin(Math.toRadians(a));
            int n = 0;
            for (int i = 0; i < 32; i++) {
                double f = s * ((i + 0.5) / 32 - 0.5);
                if (grey(e * co - f * si, e * si + f * co) < ink) n++;
            }
            return n >= 2;
        }

        /** The tag a degrees from the top edge and d sides from the centre, sampled when inside the picture. */
        Tag tag(double a, double d) {
            Tag t = new Tag();
            t.a = a;
            t.d = d;
            double co = Math.cos(Math.toRadians(a)), si = Math.sin(Math.toRadians(a));
            double U = s * d * co, V = s * d * si, hw = s * (1 - Math.abs(co) / 2) / 2, hh = s * (1 - Math.abs(si) / 2) / 2;
            t.rect = box(U, V, hw, hh);
            t.out = t.rect.left < 0 || t.rect.top < 0 || t.rect.right > w || t.rect.bottom > h;
            if (t.out) return t;
            // 2N x 2N samples, four to a grid cell
            double sum = 0, sq = 0;
            for (int j = 0; j < 2 * N; j++)
                for (int i = 0; i < 2 * N; i++) {
                    int g = grey(U + ((i + 0.5) / N - 1) * hw, V + ((j + 0.5) / N - 1) * hh);
                    t.grey[j / 2 * N + i / 2] += g;
                    sum += g;
                    sq += g * g;
                }
            for (int i = 0; i < t.grey.length; i++) t.grey[i] /= 4;
            t.mean = sum / (4 * N * N);
            t.sd = Math.sqrt(sq / (4 * N * N) - t.mean * t.mean);
            return t;
        }
    }

    /** A tag: its place, its box in the picture, whether that box leaves the picture, grey grid, mean and spread. */
    static class Tag {
        double a, d, mean, sd;
        Rect rect;
        boolean out;
        int[] grey = new int[N * N];

        /** Inside the picture and not blank. */
        boolean found() {
            return !out && sd >= 16;
        }
    }
}
