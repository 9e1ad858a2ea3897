/*
 * Adapts a MediaPlayer to MediaController.MediaPlayerControl so that a MediaController can drive
 * it. Each call is forwarded to the player, and the wrapper answers with 0 or false when no player
 * was given. Seeks are clamped to a lower bound set through setMinSeekPosition, so the controller
 * cannot move playback before that point.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class MediaPlayerWrapper implements MediaController.MediaPlayerControl {
    private MediaPlayer player;
    /**
     * The bound is in milliseconds, and the default of 0 leaves every non-negative seek unchanged.
     */
    private int minSeekPosition = 0;

    public MediaPlayerWrapper(MediaPlayer player) {
        this.player = player;
    }

    public void setMinSeekPosition(int pos) {
        minSeekPosition = pos;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returning 0 reports to the controller that no audio session is available.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (player != null)
            return player.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (player != null)
            return player.getDuration();
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        return false;
    }

    @Override
    public void pause() {
        if (player != null)
            player.pause();
    }

    // overriding seekTo() to prevent user from seek to the
    // time position before the saved minSeekPosition
    @Override
    public void seekTo(int pos) {
        // For example, with minSeekPosition 5000 a request for 2000 seeks to 5000, while a request
        // for 8000 passes through unchanged.
        if (player != null) {
            if (pos >= minSeekPosition)
                player.seekTo(pos);
            else
                player.seekTo(minSeekPosition);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }
}
