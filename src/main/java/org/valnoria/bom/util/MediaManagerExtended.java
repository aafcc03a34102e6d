package org.valnoria.bom.util;

import android.media.AudioManager;
import android.util.Log;

import org.valnoria.bom.App;

/**
 * Adds audio focus handling on top of MediaManager. getInstance uses this class on SDK 8 and
 * above.
 */
public class MediaManagerExtended extends MediaManager implements
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = App.Companion.createTag(MediaManagerExtended.class);

    /**
     * Requests indefinite focus on the music stream. start() only plays when this returns true.
     */
    @Override
    public boolean requestFocus() {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager().requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
    }

    @Override
    public boolean abandonFocus() {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager().abandonAudioFocus(this));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored once the player is gone or released.
        if (mediaPlayer == null || mediaPlayerReleased) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (!isPlaying()) {
                    audioInterrupted = false;
                    start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "Playback interrupted by focus loss");
                // Lost focus for an unbounded amount of time: stop playback and release media
                // player
                if (isPlaying()) {
                    // Clearing the flag makes pause() cancel the notification and abandon focus
                    // before the instance is torn down.
                    audioInterrupted = false;
                    pause();
                }
                destroyIfNotPlaying();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (isPlaying()) {
                    Log.d(TAG, "Playback interrupted by focus loss (transient)");
                    // Marks the interruption so pause() keeps the notification and focus for the
                    // AUDIOFOCUS_GAIN case.
                    audioInterrupted = true;
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (isPlaying()) {
                    Log.d(TAG, "Playback paused by focus loss (duck)");
                    // Ducking is treated like a transient loss: playback pauses instead of
                    // lowering the volume.
                    audioInterrupted = true;
                    pause();
                }
                break;
        }
    }
}
