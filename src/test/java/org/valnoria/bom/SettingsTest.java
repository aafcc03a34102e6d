/*
 * Drives the reader and settings screens through Robolectric to check that two settings take
 * effect. The orientation lock chosen in the Preferences screen is stored and applied to both that
 * screen and the reader. The text size picked in the reader's dialog reaches the shown page, a
 * page built later, and a freshly started reader. Each test begins from the reader that the
 * @Before method opens.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.valnoria.bom.ui.ReaderActivity;

public class SettingsTest extends AppTestBase {

    private ActivityController<ReaderActivity> controller;
    private ReaderActivity reader;

    @Before
    public void openReader() {
        goOffline();
        controller = startApp();
        reader = controller.get();
    }

    @Test
    public void settingsListTheOrientationLockAndLandscapeLocksTheScreen() {
        shadowOf(reader).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();

        ListPreference orientation = (ListPreference) settings.findPreference(Preferences.KEY_LOCK_ORIENTATION);
        assertEquals(app.getString(R.string.pref_lock_orientation), String.valueOf(orientation.getTitle()));
        // Before any choice the stored value is "-1"; picking the entry at index 1 below must
        // store "0", so list position and stored value differ.
        assertEquals("-1", orientation.getValue());

        // the user taps the preference and chooses "Landscape"
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices.getListView()).performItemClick(1);
        // on a device the choice closes the dialog through a post to its window, which Robolectric
        // leaves unrun
        choices.dismiss();
        // Runs the queued main-looper work so the preference write and orientation change have
        // landed before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString(Preferences.KEY_LOCK_ORIENTATION, null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getRequestedOrientation());

        // back in the reader, the same lock applies
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, reader.getRequestedOrientation());
    }

    @Test
    public void newTextSizeReachesThePagesAndSurvivesARestart() {
        assertEquals(20, pageView(reader, "Introduction").getSettings().getDefaultFontSize());

        shadowOf(reader).clickMenuItem(R.id.menu_text_size);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.text_size_seek_bar);
        // The seek bar is offset by MIN_TEXT_SIZE: progress p means size MIN_TEXT_SIZE + p, so its
        // maximum is MAX_TEXT_SIZE − MIN_TEXT_SIZE and a size of 30 is set as 30 − MIN_TEXT_SIZE.
        assertEquals(Preferences.MAX_TEXT_SIZE - Preferences.MIN_TEXT_SIZE, seekBar.getMax());
        assertEquals(20 - Preferences.MIN_TEXT_SIZE, seekBar.getProgress());
        seekBar.setProgress(30 - Preferences.MIN_TEXT_SIZE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, pageView(reader, "Introduction").getSettings().getDefaultFontSize());
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 is expected to be "Alder 2", whose view is created only after the swipe, so the
        // wait shows that pages built after the change also get size 30.
        waitFor(() -> pageView(reader, "Alder 2") != null);
        assertEquals(30, pageView(reader, "Alder 2").getSettings().getDefaultFontSize());

        // The whole activity is destroyed and a new one started, so size 30 must come from stored
        // settings rather than the old instance.
        controller.pause().stop().destroy();
        reader = startApp().get();
        assertEquals(30, pageView(reader, "Alder 2").getSettings().getDefaultFontSize());
    }
}
