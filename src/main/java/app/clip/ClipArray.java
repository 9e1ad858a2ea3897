/*
 * Wraps a ClipRegion array and returns the same array reference it was given.
 */
package app.clip;

public class ClipArray {
    private ClipRegion[] clips;

    public ClipArray(ClipRegion[] regions) {
        clips = regions;
    }

    public ClipRegion[] getClips() {
        return clips;
    }
}
