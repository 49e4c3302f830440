/*
 * Holds two fixed arrays of integer attribute identifiers: one named for colour attributes and one
 * for style attributes.
 */
package app.listener;

public final class AttrIds {

    public static final int[] colorAttrs = {
        2130968883, 2130968914, 2130969092, 2130969248
    };
    public static final int[] styleAttrs = {
        2130968787, 2130968879, 2130968941, 2130968942, 2130968943, 2130968944, 2130969029,
        2130969094, 2130969095
    };
}
