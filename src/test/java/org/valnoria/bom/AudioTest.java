/*
 * Plays chapter audio in the reader under Robolectric's media player shadow. It checks the audio
 * menu icon, the playback notification, moving on when a chapter ends, the media controller, the
 * toasts for a chapter without audio and for no network, failed preparation and audio-focus
 * changes. Setup starts the server and the app, registers each chapter's audio URL with the shadow
 * so that players can prepare it, records every shadow player created and opens the reader on
 * Alder 1. player() means the newest player, so tests that restart playback look at the new one.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.MediaController;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.valnoria.bom.domain.BookNodeDataList;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.util.MediaManager;

public class AudioTest extends AppTestBase {

    private static final String AUDIO = "/mobile/glweb2/audio/English/";
    private String alder1Audio;
    private String alder2Audio;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ReaderActivity reader;
    private NotificationManager notifications;

    @Before
    public void openAlder1() throws Exception {
        String server = startServer(temp.newFolder());
        alder1Audio = server + AUDIO + "alder-1.mp3";
        alder2Audio = server + AUDIO + "alder-2.mp3";
        // the host's player knows the chapters' audio (a device fetches it from the server)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alder1Audio), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // MediaInfo gives a duration of 10000 ms and a preparation delay of 100 ms. Since each
        // waitFor step advances the looper by 100 ms, a chapter ends after about 100 steps, well
        // within waitFor's 20 s limit.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alder2Audio), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Every player the app creates is appended, so a replaced player stays in the list behind
        // the newer one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        reader = startApp().get();
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("Alder 1", title(reader));
        waitFor(() -> pageHtml(reader, "Alder 1") != null);
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(MediaManager.NOTIFICATION_ID);
    }

    private int audioIcon() {
        return shadowOf(reader.getAudioMenuItem().getIcon()).getCreatedFromResId();
    }

    private void tapPlay() {
        shadowOf(reader).clickMenuItem(R.id.menu_audio);
    }

    /**
     * Waits for the newest player to reach STARTED, then checks that it was given the expected
     * URL, which shows which chapter is playing.
     */
    private void waitUntilPlaying(String url) {
        waitFor(() -> !players.isEmpty() && player().getState() == State.STARTED);
        assertEquals(DataSource.toDataSource(url), player().getDataSource());
    }

    @Test
    public void playOnAChapterWithAudioStartsItWithANotificationAndPauseStopsIt() {
        MenuItem audio = reader.getAudioMenuItem();
        assertTrue(audio.isVisible());
        ViewPager pager = reader.findViewById(R.id.pager);
        // The audio item is shown only on pages whose chapter has audio.
        pager.setCurrentItem(3);
        assertFalse(audio.isVisible());
        pager.setCurrentItem(2);
        assertTrue(audio.isVisible());
        assertEquals(R.drawable.ic_play_arrow_24dp, audioIcon());

        tapPlay();
        waitUntilPlaying(alder1Audio);
        Notification playing = notification();
        assertEquals("media_playback_channel", playing.getChannelId());
        assertEquals(R.drawable.ic_stat_audio, playing.getSmallIcon().getResId());
        assertEquals("Alder 1", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent target = shadowOf(playing.contentIntent).getSavedIntent();
        assertNotNull(app.getPackageManager().resolveActivity(target, 0));
        assertEquals(R.drawable.ic_pause_24dp, audioIcon());

        // A second tap pauses rather than stops; it also removes the notification and keeps the
        // item visible with the play icon.
        tapPlay();
        assertEquals(State.PAUSED, player().getState());
        assertNull(notification());
        assertEquals(R.drawable.ic_play_arrow_24dp, audioIcon());
        assertTrue(audio.isVisible());
    }

    @Test
    public void endOfAChapterPlaysTheNextAndTheControllerGoesBack() {
        // a book whose next chapter has audio too
        BookNodeDataList.getInstance(app).getList().get(3).setAudioUrl(alder2Audio);
        // List index 3 now has audio, so when Alder 1's 10000 ms run out, the reader turns to
        // Alder 2 and starts its audio in a new player.
        tapPlay();
        waitUntilPlaying(alder1Audio);

        waitFor(() -> "Alder 2".equals(title(reader)));
        waitUntilPlaying(alder2Audio);
        assertEquals("Alder 2", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the media controller shows as the chapter starts and hides after a while; a tap on the
        // page shows it again, and its previous button goes back a chapter
        waitFor(() -> mediaController() != null && mediaController().isShowing());
        // Waits for the controller to hide on its own before tapping, so the later isShowing check
        // proves that the tap showed it.
        waitFor(() -> !mediaController().isShowing());
        waitFor(() -> pageHtml(reader, "Alder 2") != null);
        WebView page = pageView(reader, "Alder 2");
        // A down event and an up event 50 ms apart at the same point make a tap on the page.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> mediaController() != null && mediaController().isShowing());
        // The previous button has no public id, so it is looked up by name among the framework's
        // resources.
        int prev = Resources.getSystem().getIdentifier("prev", "id", "android");
        mediaController().findViewById(prev).performClick();
        assertEquals("Alder 1", title(reader));
        waitUntilPlaying(alder1Audio);
    }

    @Test
    public void chapterWithoutAudioAndNoNetworkShowTheirToasts() {
        // Alder 1 ends and the next chapter has no audio
        tapPlay();
        waitUntilPlaying(alder1Audio);
        waitFor(() -> "Alder 2".equals(title(reader)));
        // Alder 2 has no audio here, so the end of Alder 1 turns the page, shows this toast and
        // stops playback.
        assertEquals(app.getString(R.string.audio_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(notification());
        assertFalse(MediaManager.isPlayingAudio());

        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);
        goOffline();
        // Offline, a tap shows the network toast and starts no playback.
        tapPlay();
        assertEquals(app.getString(R.string.audio_requires_network), ShadowToast.getTextOfLatestToast());
        assertFalse(MediaManager.isPlayingAudio());
        assertNull(notification());
    }

    @Test
    public void audioWhosePreparationFailsLeavesNothingPlayingAndPlayTriesAgain() {
        // A negative preparation delay leaves the shadow player preparing without completing.
        // Playback therefore counts as started but never reaches STARTED, until the error below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alder1Audio), new ShadowMediaPlayer.MediaInfo(10000, -1));
        tapPlay();
        assertTrue(MediaManager.isPlayingAudio());
        // the host's player reports that preparing the audio failed
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(MediaManager.isPlayingAudio());

        // Registering the URL again with a normal delay lets the next tap prepare and play in a
        // fresh player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alder1Audio), new ShadowMediaPlayer.MediaInfo(10000, 100));
        tapPlay();
        waitUntilPlaying(alder1Audio);
    }

    @Test
    public void transientFocusLossPausesUntilGainAndLossReleasesThePlayer() throws Exception {
        tapPlay();
        waitUntilPlaying(alder1Audio);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last focus request; calling it directly simulates
        // the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player().getState());
        assertNotNull(notification());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player().getState());

        // A permanent loss releases the player (END), removes the notification and clears the
        // MediaManager singleton.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, player().getState());
        assertNull(notification());
        assertNull(getStatic(MediaManager.class, "instance"));
    }

    /**
     * Reads MediaManager's private controller from the current singleton by reflection; any
     * reflection failure becomes a test failure.
     */
    private static MediaController mediaController() {
        try {
            Object manager = getStatic(MediaManager.class, "instance");
            Field field = MediaManager.class.getDeclaredField("mediaController");
            field.setAccessible(true);
            return (MediaController) field.get(manager);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
