/*
 * Streams one book node's audio at a time through a single shared MediaPlayer, and keeps an
 * ongoing notification, the reader's audio menu icon and a pop-up MediaController in step with it.
 * getInstance builds the singleton once, keeping the application context and a Handler. playAudio
 * resets the player and prepares the new source asynchronously. onPrepared then starts playback,
 * attaches the completion listener and shows the controller, and onCompletion asks the reader for
 * the next node. destroyIfNotPlaying releases everything and clears the singleton when nothing is
 * playing, so a later getInstance starts from a fresh object.
 */
package org.valnoria.bom.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.api.WebServiceConfig;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.ui.ReaderFragment;
import org.valnoria.bom.ui.notifications.NotificationChannels;

public class MediaManager implements
        MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * One fixed id is used both to post and to cancel the notification, so each new display
     * replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1523747;

    private static MediaManager instance;
    private static final String TAG = App.Companion.createTag(MediaManager.class);

    private AudioManager audioManager = null;
    protected MediaPlayer mediaPlayer = null;
    private MediaController mediaController = null;
    private Context context = null;
    private ReaderFragment reader = null;
    private Handler handler = null;
    private View anchor = null;
    private BookNode currentNode = null;
    private String currentUrl = null;
    /**
     * Set when a track ends, and cleared on every playAudio path. While it is set, isPlayingAudio
     * still reports true, so the gap between one chapter ending and the next one starting is not
     * treated as idle.
     */
    private boolean audioCompleted = false;
    /**
     * True after a transient focus loss paused playback. pause then keeps the notification and
     * audio focus so playback can resume, and start clears the flag.
     */
    protected boolean audioInterrupted = false;
    private MenuItem audioMenuItem = null;
    /**
     * Set once the player is released. Every control method checks it before touching the player.
     */
    protected boolean mediaPlayerReleased = false;
    /**
     * True from prepareAsync until onPrepared or onError, so a player that is still buffering
     * counts as busy.
     */
    protected boolean audioPreparing = false;

    /**
     * Creates the player lazily and registers the prepared and error listeners. The completion
     * listener is attached later in onPrepared, once a source is ready.
     */
    protected MediaPlayer mediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        return mediaPlayer;
    }

    /**
     * Needs context to be set, which getInstance does before returning the instance.
     */
    protected AudioManager audioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Synchronized so two threads cannot create two singletons. The Context passed on later calls
     * is ignored.
     */
    public synchronized static MediaManager getInstance(Context c) {
        if (instance == null) {
            // Devices before FROYO get the base class, whose focus methods always succeed. Later
            // devices get the subclass that really requests and abandons audio focus.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                instance = new MediaManager();
            } else {
                instance = new MediaManagerExtended();
            }
            // Keeps the application context, so the long-lived singleton does not hold on to an
            // Activity.
            instance.context = c.getApplicationContext();
            // The Handler binds to the looper of the thread that first calls getInstance, and
            // showMediaController posts its work there, so that first call must come from a thread
            // with a looper.
            instance.handler = new Handler();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void styleMediaController(View v, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (v == null || context == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                styleMediaController(vg.getChildAt(i), context);
            }
        } else if (v instanceof SeekBar) {
            int primaryColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Resources.Theme theme = context.getTheme();
                primaryColor = context.getResources().getColor(R.color.primary, theme);
            } else {
                primaryColor = context.getResources().getColor(R.color.primary);
            }
            SeekBar sb = (SeekBar) v;
            sb.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
            sb.getThumb().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The controller is detached even when audio keeps playing. Everything else is released only
     * when isPlayingAudio is false, which also covers a track that is preparing or has just
     * completed.
     */
    public synchronized static void destroyIfNotPlaying() {
        if (instance == null) {
            return;
        }
        instance.cleanupMediaController();
        if (MediaManager.isPlayingAudio()) {
            return;
        }

        if (instance.mediaPlayer != null) {
            instance.mediaPlayer.release();
            instance.mediaPlayerReleased = true;
        }
        instance.abandonFocus();
        instance.cancelNotification();

        instance.anchor = null;
        instance.context = null;
        instance.currentNode = null;
        instance.currentUrl = null;
        instance.handler = null;
        instance.mediaPlayer = null;
        instance.audioManager = null;
        instance.reader = null;
        instance.audioMenuItem = null;
        // Dropping the singleton means the next getInstance builds a new object, a new Handler
        // and, on first use, a new MediaPlayer.
        instance = null;
    }

    public void setReader(ReaderFragment reader, MenuItem audioMenuItem) {
        this.reader = reader;
        this.audioMenuItem = audioMenuItem;
    }

    public void setAudioMenuItem(MenuItem audioMenuItem) {
        this.audioMenuItem = audioMenuItem;
    }

    public MenuItem getAudioMenuItem() {
        return audioMenuItem;
    }

    public BookNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(BookNode currentNode) {
        this.currentNode = currentNode;
    }

    /**
     * Example: after a chapter ends, onCompletion sets audioCompleted, so this stays true until
     * playAudio clears the flag, even though the player itself has stopped.
     */
    public static boolean isPlayingAudio() {
        if (instance == null || instance.mediaPlayer == null) {
            return false;
        }

        return instance.mediaPlayer.isPlaying() || instance.audioCompleted || instance.audioPreparing;
    }

    public void displayNotification() {
        // Cancelling first also refreshes the menu icon through updateAudioMenuButton.
        cancelNotification();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = (currentNode != null) ? currentNode.getTitle() : context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The tap brings the reader activity to the front, and SINGLE_TOP reuses it if it is
        // already on top.
        intent.setComponent(ComponentName.unflattenFromString("org.valnoria.bom/.ReaderActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.MEDIA_PLAYBACK.getChannelId());

        Notification n = builder.setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(title).build();

        // Ongoing and not clearable, so the notification stays until pause or cancelNotification
        // removes it.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        nm.notify(NOTIFICATION_ID, n);
    }

    /**
     * The base version has no focus to give back. MediaManagerExtended overrides it to abandon
     * focus through AudioManager.
     */
    public boolean abandonFocus() {
        return true;
    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        updateAudioMenuButton();
    }

    /**
     * The item stays enabled in both states, and only the icon switches between pause and play.
     */
    public void updateAudioMenuButton() {
        if (audioMenuItem != null) {
            if (isPlaying()) {
                audioMenuItem.setEnabled(true);
                audioMenuItem.setIcon(R.drawable.ic_pause_24dp);
            } else {
                audioMenuItem.setEnabled(true);
                audioMenuItem.setIcon(R.drawable.ic_play_arrow_24dp);
            }
        }
    }

    /**
     * Unhooks the anchor view and the prev/next listeners, so the dropped controller no longer
     * refers to the reader's view or fragment.
     */
    private void cleanupMediaController() {
        if (mediaController != null) {
            synchronized (mediaController) {
                mediaController.setAnchorView(null);
                mediaController.setPrevNextListeners(null, null);
                mediaController = null;
            }
        }
    }

    /**
     * Returns null without a reader. Otherwise it builds the controller once against the reader's
     * activity, with this object as its player. Its next and prev buttons check reader when
     * clicked, because the reader can be replaced or cleared afterwards.
     */
    private MediaController getMediaController() {
        if (reader == null) {
            return null;
        }
        anchor = reader.getView();

        if (mediaController == null) {
            mediaController = new MediaController(reader.getActivity());
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(anchor);
            styleMediaController(mediaController, reader.getActivity());
            mediaController.setPrevNextListeners(new View.OnClickListener() {
                public void onClick(View v) {
                    if (reader != null) {
                        reader.playNext();
                    }
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    if (reader != null) {
                        reader.playPrev();
                    }
                }
            });
        }
        return mediaController;
    }

    /**
     * Runs on the Handler's thread and toggles the controller: it hides it if showing, and
     * otherwise shows it for 3000 ms. It skips the work if the reader is missing, paused or has no
     * view yet.
     */
    public void showMediaController() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reader == null || reader.isPaused() || !reader.isViewCreated()) return;

                MediaController mediaController = getMediaController();
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                    try {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show(3000);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Unable to show mediacontroller", e);
                        cleanupMediaController();
                    }
                }
            }
        });
    }

    /**
     * Picks one of five outcomes. A null node stops the notification. A null url keeps current
     * playback or reports missing audio. No connected network reports that. The same url as last
     * time resumes. Any other url resets the player and starts preparing it. It returns the
     * player, or null when nothing will play.
     */
    public MediaPlayer playAudio(BookNode node, String url, boolean startPlayNow) {
        if (node == null) {
            audioCompleted = false;
            cancelNotification();
            return null;
        }
        if (url == null) {
            if (isPlaying()) {
                return mediaPlayer;
            } else {
                audioCompleted = false;
                cancelNotification();
                Toast.makeText(context, R.string.audio_not_available, Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        // Passing true accepts any connected network type, cellular included, without reading the
        // user's preference.
        if (!NetworkUtil.areNetworksUp(context, true)) {
            audioCompleted = false;
            cancelNotification();
            Toast.makeText(context, R.string.audio_requires_network, Toast.LENGTH_SHORT).show();
            return null;
        }

        if (mediaPlayer == null) {
            mediaPlayer = mediaPlayer();
            // A newly created player has no source, so the remembered url is cleared to force the
            // load branch below.
            currentUrl = null;
        }
        // Example: pausing and then requesting the same url again resumes from the current
        // position without reloading.
        if (currentUrl != null && currentUrl.equals(url)) {
            audioCompleted = false;
            if (startPlayNow) {
                start();
            }
            showMediaController();

        } else {
            currentUrl = url;
            setCurrentNode(node);

            // Detached before reset so completion is not forwarded while the new source loads.
            // onPrepared attaches the listener again.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.reset();
            audioCompleted = false;

            try {
                mediaPlayer.setDataSource(new WebServiceConfig().resolve(currentUrl));
            } catch (Exception e) {
                // A source that cannot be set plays nothing: reported like a chapter without audio.
                Log.d(TAG, "Error setting mediaplayer datasource!", e);
                currentUrl = null;
                Toast.makeText(context, R.string.audio_not_available, Toast.LENGTH_SHORT).show();
                return null;
            }

            try {
                // Set before prepareAsync, so isPlayingAudio already reports busy while the stream
                // buffers.
                audioPreparing = true;
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.d(TAG, "Error preparing mediaplayer!", e);
                audioPreparing = false;
            }
        }
        return mediaPlayer;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        audioPreparing = false;
        start();
        // Attached only after start, so a completion can only belong to the source that was just
        // prepared.
        mp.setOnCompletionListener(this);
        showMediaController();
    }

    /**
     * A failed preparation or playback ends the preparing state, and the next playAudio loads the
     * source again. Returning false lets the completion listener, once attached, run as before.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError " + what + " " + extra);
        audioPreparing = false;
        currentUrl = null;
        return false;
    }

    public boolean requestFocus() {
        return true;
    }

    @Override
    public void start() {
        // Playback needs a live player and granted focus. On success it posts the notification and
        // clears any interruption mark.
        if (mediaPlayer != null && !mediaPlayerReleased) {
            if (requestFocus()) {
                mediaPlayer.start();
                displayNotification();
                audioInterrupted = false;
            } else {
                Log.d(TAG, "Failed to gain audio focus");
            }
        }
        updateAudioMenuButton();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && !mediaPlayerReleased) {
            mediaPlayer.pause();
            // A transient interruption keeps the notification and focus, so a later focus gain can
            // call start again. A normal pause removes both.
            if (!audioInterrupted) {
                cancelNotification();
                abandonFocus();
            }
            audioInterrupted = false;
        }
        updateAudioMenuButton();
    }

    @Override
    public int getDuration() {
        // Without a live player, duration and position report 0.
        if (mediaPlayer != null && !mediaPlayerReleased) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && !mediaPlayerReleased) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null && !mediaPlayerReleased) {
            try {
                // Seek failures are swallowed, so a seek in a bad player state leaves playback as
                // it was.
                mediaPlayer.seekTo(pos);
            } catch (Exception e) {
                // ignore.
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && !mediaPlayerReleased && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so the controller shows no buffered portion.
        return 0;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // Marked before asking the reader for the next node, so the singleton still counts as busy
        // if the reader tears things down in between.
        audioCompleted = true;
        if (reader != null) {
            reader.playNext();
        }
    }

    public void onControllerHide() {
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

}
