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
 * or scaled picture gives the same tag. The tag feature is its GRID x GRID grey grid in hex, then the code's text.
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

    static final int GRID = 16;
    static final Map<DecodeHintType, Object> HINTS = new HashMap<DecodeHintType, Object>();

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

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
        Code code = find(bitmap);
        map.put("result", code == null ? "-1" : "0");
        if (code != null) {
            map.put("crect", code.box(0, 0, code.side / 2, code.side / 2));
        }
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

    HashMap<String, Object> tagMap(String qrCode, Bitmap bitmap, boolean placed, double tagAngle, double distance) {
        HashMap<String, Object> map = new HashMap<>();
        Code code = find(bitmap);
        // no code given (null): the code found is the one taken
        boolean same = code != null && (qrCode == null || code.text.equals(qrCode));
        Tag tag;
        if (!same) {
            tag = null;
        } else if (placed) {
            tag = code.tag(tagAngle, distance);
        } else {
            tag = search(code);
        }
        if (tag != null && !tag.found()) {
            tag = null;
        }
        String result;
        if (code == null) {
            result = "-1";
        } else if (!same) {
            result = "-3";
        } else if (tag == null) {
            result = "-2";
        } else {
            result = "0";
        }
        map.put("result", result);
        if (tag != null) {
            map.put("tagrect", tag.rect);
            map.put("qrangle", code.angle());
            map.put("tagangle", tag.angle);
            map.put("distance", tag.distance);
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
        Code code = find(bitmap);
        String result;
        if (code == null) {
            result = "-1";
        } else if (qrCode != null && !code.text.equals(qrCode)) {
            result = "-3";
        } else {
            Tag tag = code.tag(tagAngle, distance);
            double turn = Math.abs((code.angle() - qrAngle + 540) % 360 - 180);
            if (code.side < length * Math.min(code.width, code.height) || Math.toRadians(turn) > angle) {
                result = "-4";
            } else if (tag.out || Math.hypot(tag.rect.exactCenterX() - tagRect.exactCenterX(), tag.rect.exactCenterY() - tagRect.exactCenterY()) > weight * code.module) {
                result = "-15";
                json.put("out", tag.out);
                json.put("tagrect", "[" + tag.rect.left + "," + tag.rect.top + "," + tag.rect.width() + "," + tag.rect.height() + "]");
            } else if (!tag.found()) {
                result = "-2";
            } else {
                result = "0";
                StringBuilder feature = new StringBuilder();
                for (int level : tag.grey) {
                    feature.append(Character.forDigit(level >> 4, 16)).append(Character.forDigit(level & 15, 16));
                }
                json.put("qrangle", code.angle());
                json.put("minormsg", feature.append(code.text).toString());
            }
        }
        json.put("result", result);
        return json.toString();
    }

    /** Score 0..100 of this frame's tag against a feature from checkCapture; "-1" no code, "-2" no tag, CODECHANGE another code. */
    public String qrverifystr(int[] pixels, int width, int height, String feature) {
        if ("".equals(deviceKey)) {
            return "AUTHEN_ERROR";
        }
        Code code = find(pixels, width, height);
        if (code == null) {
            return "-1";
        }
        if (!code.text.equals(feature.substring(2 * GRID * GRID))) {
            return "CODECHANGE";
        }
        Tag tag = search(code);
        if (tag == null) {
            return "-2";
        }
        int[] reference = new int[GRID * GRID];
        for (int i = 0; i < reference.length; i++) {
            reference[i] = Integer.parseInt(feature.substring(2 * i, 2 * i + 2), 16);
        }
        return String.valueOf(score(tag.grey, reference));
    }

    /** Score 0..100 of this frame's tag against the reference picture's tag; "-1" no code in either, "-2" no tag, CODECHANGE other codes. */
    public String qrverify(int[] pixels, int width, int height, int[] refPixels, int refWidth, int refHeight) {
        if ("".equals(deviceKey)) {
            return "AUTHEN_ERROR";
        }
        Code code = find(pixels, width, height);
        Code refCode = find(refPixels, refWidth, refHeight);
        if (code == null || refCode == null) {
            return "-1";
        }
        if (!code.text.equals(refCode.text)) {
            return "CODECHANGE";
        }
        Tag tag = search(code);
        Tag refTag = search(refCode);
        if (tag == null || refTag == null) {
            return "-2";
        }
        return String.valueOf(score(tag.grey, refTag.grey));
    }

    static Code find(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return find(pixels, width, height);
    }

    static Code find(int[] pixels, int width, int height) {
        DetectorResult detected;
        DecoderResult decoded;
        try {
            detected = new Detector(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))).getBlackMatrix()).detect(HINTS);
            decoded = new Decoder().decode(detected.getBits(), HINTS);
        } catch (ReaderException e) {
            return null;
        }
        // bottom-left, top-left and top-right finder patterns, whose centres lie 3.5 modules inside the corners
        ResultPoint[] points = detected.getPoints();
        int modules = detected.getBits().getWidth();
        Code code = new Code();
        code.text = decoded.getText();
        code.pixels = pixels;
        code.width = width;
        code.height = height;
        double rightX = points[2].getX() - points[1].getX();
        double rightY = points[2].getY() - points[1].getY();
        double downX = points[0].getX() - points[1].getX();
        double downY = points[0].getY() - points[1].getY();
        double rightLength = Math.hypot(rightX, rightY);
        double downLength = Math.hypot(downX, downY);
        code.rightX = rightX / rightLength;
        code.rightY = rightY / rightLength;
        code.downX = downX / downLength;
        code.downY = downY / downLength;
        code.module = (rightLength + downLength) / 2 / (modules - 7);
        code.side = modules * code.module;
        code.centreX = (points[0].getX() + points[2].getX()) / 2;
        code.centreY = (points[0].getY() + points[2].getY()) / 2;
        // ink is darker than halfway between the top-left finder's centre and its white ring
        double finder = 3.5 * code.module - code.side / 2;
        code.ink = (code.grey(finder, finder) + code.grey(finder + 2 * code.module, finder)) / 2;
        return code;
    }

    /** The darkest textured tag on the four edges of the code, each starting at the first inked line past the code's edge, or null. */
    static Tag search(Code code) {
        Tag best = null;
        for (int angle = -90; angle <= 180; angle += 90) {
            for (double offset = code.side / 2 + code.module; offset < 2.25 * code.side; offset += code.side / 64) {
                if (code.inked(angle, offset)) {
                    Tag tag = code.tag(angle, (offset + code.side / 4) / code.side);
                    if (tag.found() && (best == null || tag.mean < best.mean)) {
                        best = tag;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Correlation of two grey grids as 0..100 (0 when unrelated or flat). */
    static int score(int[] first, int[] second) {
        double count = first.length;
        double sumFirst = 0;
        double sumSecond = 0;
        double squaresFirst = 0;
        double squaresSecond = 0;
        double products = 0;
        for (int i = 0; i < count; i++) {
            sumFirst += first[i];
            sumSecond += second[i];
            squaresFirst += first[i] * first[i];
            squaresSecond += second[i] * second[i];
            products += first[i] * second[i];
        }
        double correlation = (products - sumFirst * sumSecond / count)
                / Math.sqrt((squaresFirst - sumFirst * sumFirst / count) * (squaresSecond - sumSecond * sumSecond / count));
        return (int) Math.round(Math.max(0, correlation) * 100);
    }

    /** A code in a picture: text, centre, unit axes right along its top edge and down along its left edge, side and module in pixels, ink level. */
    static class Code {
        String text;
        int[] pixels;
        int width;
        int height;
        int ink;
        double centreX;
        double centreY;
        double rightX;
        double rightY;
        double downX;
        double downY;
        double side;
        double module;

        /** The code's turn in degrees, from its top-left to its top-right finder pattern. */
        double angle() {
            return Math.toDegrees(Math.atan2(rightY, rightX));
        }

        /** Grey level 0..255 at right along the right axis and down along the down axis from the centre. */
        int grey(double right, double down) {
            int x = Math.max(0, Math.min(width - 1, (int) (centreX + right * rightX + down * downX)));
            int y = Math.max(0, Math.min(height - 1, (int) (centreY + right * rightY + down * downY)));
            int pixel = pixels[y * width + x];
            return ((pixel >> 16 & 255) + 2 * (pixel >> 8 & 255) + (pixel & 255)) / 4;
        }

        /** Bounding box of the rectangle centred at right, down with half sizes halfWidth along the right axis and halfHeight along the down axis. */
        Rect box(double right, double down, double halfWidth, double halfHeight) {
            double x = centreX + right * rightX + down * downX;
            double y = centreY + right * rightY + down * downY;
            double extentX = halfWidth * Math.abs(rightX) + halfHeight * Math.abs(downX);
            double extentY = halfWidth * Math.abs(rightY) + halfHeight * Math.abs(downY);
            return new Rect((int) Math.round(x - extentX), (int) Math.round(y - extentY), (int) Math.round(x + extentX), (int) Math.round(y + extentY));
        }

        /** Whether 2 or more of 32 points on the line one side long, offset from the centre towards angle degrees, are ink. */
        boolean inked(double angle, double offset) {
            double cos = Math.cos(Math.toRadians(angle));
            double sin = Math.sin(Math.toRadians(angle));
            int count = 0;
            for (int i = 0; i < 32; i++) {
                double along = side * ((i + 0.5) / 32 - 0.5);
                if (grey(offset * cos - along * sin, offset * sin + along * cos) < ink) {
                    count++;
                }
            }
            return count >= 2;
        }

        /** The tag angle degrees from the top edge and distance sides from the centre, sampled when inside the picture. */
        Tag tag(double angle, double distance) {
            Tag tag = new Tag();
            tag.angle = angle;
            tag.distance = distance;
            double cos = Math.cos(Math.toRadians(angle));
            double sin = Math.sin(Math.toRadians(angle));
            double right = side * distance * cos;
            double down = side * distance * sin;
            double halfWidth = side * (1 - Math.abs(cos) / 2) / 2;
            double halfHeight = side * (1 - Math.abs(sin) / 2) / 2;
            tag.rect = box(right, down, halfWidth, halfHeight);
            tag.out = tag.rect.left < 0 || tag.rect.top < 0 || tag.rect.right > width || tag.rect.bottom > height;
            if (tag.out) {
                return tag;
            }
            // 2 GRID x 2 GRID samples, four to a grid cell
            double sum = 0;
            double squares = 0;
            for (int j = 0; j < 2 * GRID; j++) {
                for (int i = 0; i < 2 * GRID; i++) {
                    int level = grey(right + ((i + 0.5) / GRID - 1) * halfWidth, down + ((j + 0.5) / GRID - 1) * halfHeight);
                    tag.grey[j / 2 * GRID + i / 2] += level;
                    sum += level;
                    squares += level * level;
                }
            }
            for (int i = 0; i < tag.grey.length; i++) {
                tag.grey[i] /= 4;
            }
            tag.mean = sum / (4 * GRID * GRID);
            tag.spread = Math.sqrt(squares / (4 * GRID * GRID) - tag.mean * tag.mean);
            return tag;
        }
    }

    /** A tag: its place, its box in the picture, whether that box leaves the picture, grey grid, mean and spread. */
    static class Tag {
        double angle;
        double distance;
        double mean;
        double spread;
        Rect rect;
        boolean out;
        int[] grey = new int[GRID * GRID];

        /** Inside the picture and not blank. */
        boolean found() {
            return !out && spread >= 16;
        }
    }
}
