package org.valnoria.bom.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import javax.inject.Inject;

import org.valnoria.bom.ExternalIntents;
import org.valnoria.bom.Preferences;
import org.valnoria.bom.R;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.inject.Injector;
import org.valnoria.bom.ui.adapter.NavigationAdapter;
import org.valnoria.bom.util.ActivityDisplayUtil;
import org.valnoria.bom.util.MediaManager;

/**
 * The reader: ReaderFragment pages through the chapters, the drawer holds the contents, and the
 * options menu leads to the app's other screens.
 */
public class ReaderActivity extends AppCompatActivity {

    @Inject
    ExternalIntents externalIntents;

    private DrawerLayout drawerLayout;
    private ExpandableListView navigationList;
    private NavigationAdapter navigationAdapter;
    private MenuItem audioMenuItem;
    private int lockOrientation = -1;

    private final BroadcastReceiver languageSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getReaderFragment().refreshView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.INSTANCE.get().inject(this);
        setContentView(R.layout.activity_reader);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.navigation_list);
        navigationList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                BookNode group = navigationAdapter.getGroup(groupPosition);
                if (group.getChildrenCount() > 0) {
                    return navigationAdapter.groupClicked(parent, groupPosition);
                }
                if (group.hasContent()) {
                    openChapter(group);
                }
                return true;
            }
        });
        navigationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openChapter(navigationAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        registerReceiver(languageSwitchReceiver, new IntentFilter(LanguageManagerJob.LANGUAGE_SWITCH_SUCCESSFUL));
    }

    @Override
    protected void onResume() {
        super.onResume();
        lockOrientation = ActivityDisplayUtil.updateOrientation(this, lockOrientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(languageSwitchReceiver);
    }

    public ReaderFragment getReaderFragment() {
        return (ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.reader_fragment);
    }

    public MenuItem getAudioMenuItem() {
        return audioMenuItem;
    }

    /**
     * Puts the contents on the drawer's list; a new adapter when forced or when there is none.
     */
    public void setupDrawerAdapter(boolean force) {
        if (force || navigationAdapter == null) {
            navigationAdapter = new NavigationAdapter(this);
            navigationList.setAdapter(navigationAdapter);
        }
    }

    private void openChapter(BookNode node) {
        getReaderFragment().displayChapterForNodeUri(node.getUri(), false);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        if (!getReaderFragment().returnToRefGuide()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_menu, menu);
        audioMenuItem = menu.findItem(R.id.menu_audio);

        MediaManager mediaManager = MediaManager.getInstance(this);
        mediaManager.setAudioMenuItem(audioMenuItem);
        audioMenuItem.setVisible(MediaManager.isPlayingAudio());
        mediaManager.updateAudioMenuButton();
        BookNode node = getReaderFragment().getCurrentNode();
        if (node != null) {
            getReaderFragment().togglePlayButtonForNode(node);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.menu_audio:
                getReaderFragment().audioSelected(true);
                return true;
            case R.id.menu_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.menu_language:
                startActivity(new Intent(this, LanguageDialog.class));
                return true;
            case R.id.menu_text_size:
                showTextSizeDialog();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case R.id.menu_about:
                startAboutActivity(AboutActivity.ViewType.ABOUT);
                return true;
            case R.id.menu_featured_apps:
                startAboutActivity(AboutActivity.ViewType.OTHER_APPS);
                return true;
            case R.id.menu_learn_more:
                externalIntents.showLearnMoreOnline(this);
                return true;
            case R.id.menu_ask_a_question:
                externalIntents.showAskAQuestion(this, String.valueOf(getTitle()));
                return true;
            case R.id.menu_worship_with_us:
                externalIntents.showWorshipWithUs(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startAboutActivity(AboutActivity.ViewType viewType) {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra(AboutActivity.EXTRA_VIEW_TYPE, viewType);
        startActivity(intent);
    }

    /**
     * Lets the user choose the text size between MIN_TEXT_SIZE and MAX_TEXT_SIZE, stores it as
     * font_size and applies it to the pages.
     */
    private void showTextSizeDialog() {
        final SeekBar seekBar = (SeekBar) getLayoutInflater().inflate(R.layout.dialog_text_size, null);
        seekBar.setMax(Preferences.MAX_TEXT_SIZE - Preferences.MIN_TEXT_SIZE);
        seekBar.setProgress(Preferences.getDefaultTextSizeFromPrefs(this) - Preferences.MIN_TEXT_SIZE);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_text_size)
                .setView(seekBar)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(ReaderActivity.this).edit()
                                .putInt(Preferences.KEY_TEXT_SIZE, Preferences.MIN_TEXT_SIZE + seekBar.getProgress())
                                .apply();
                        getReaderFragment().viewOptionsSaved();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
