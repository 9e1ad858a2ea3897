/*
 * Holds one clip's layout region and order, plus the video and audio file paths that VideoComposer
 * reads when building its commands.
 */
package app.clip;

public class Track {
    private String videoPath;
    private String audioPath;
    private ClipRegion clip;
    private int order;

    public Track() {
    }

    /**
     * Both paths stay null until their setters run.
     */
    public Track(int order, ClipRegion clip) {
        this.order = order;
        this.clip = clip;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public ClipRegion getClip() {
        return clip;
    }

    public int getOrder() {
        return order;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
