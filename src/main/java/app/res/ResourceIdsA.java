/*
 * Holds one compile-time int constant, which the compiler inlines wherever it is used.
 */
package app.res;

public final class ResourceIdsA {
    public static final int resourceId = 2130968714;
}
