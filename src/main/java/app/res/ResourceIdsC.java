/*
 * Holds one compile-time int constant, which the compiler inlines wherever it is used.
 */
package app.res;

public final class ResourceIdsC {
    public static final int resourceId = 2131820774;
}
