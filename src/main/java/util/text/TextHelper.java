/*
 * Static helpers for string concatenation and StringBuilder setup, plus one linear mapping for
 * floats. The methods that take a builder append to the caller's builder and return its whole
 * text, not only the added part.
 */
package util.text;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {

    /**
     * Subtracts base, scales, then adds offset. For example, value 5, base 2, scale 3, offset 1
     * gives (5 - 2) * 3 + 1 = 10.
     */
    public static float scaleAndOffset(float value, float base, float scale, float offset) {
        return ((value - base) * scale) + offset;
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is joined through string conversion, so its toString text appears, or null
        // if it is null.
        return prefix + fragment + suffix;
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendBoth(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newStringBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder newStringBuilderWith(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }
}
