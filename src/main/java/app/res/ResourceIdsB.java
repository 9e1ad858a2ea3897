/*
 * Holds two compile-time int constants, which the compiler inlines at each use.
 */
package app.res;

public final class ResourceIdsB {
    public static final int firstResourceId = 2131099698;
    public static final int secondResourceId = 2131099699;
}
