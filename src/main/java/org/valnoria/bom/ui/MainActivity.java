/*
 * Startup screen that prepares the language data and then opens the reader. onCreate registers a
 * receiver for the language-update-complete broadcast and, after a 1.5 second delay, runs
 * StartupTask off the main thread. The task makes sure a language file exists and falls back to
 * the default language when the database is invalid. On a version change with a network up, it
 * closes the database and starts a language update. Afterwards the reader opens at once, after an
 * error dialog, or when the update broadcast arrives.
 */
package org.valnoria.bom.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.util.DeviceInfo;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.NetworkUtil;

public class MainActivity extends Activity {

    final String TAG = App.Companion.createTag(MainActivity.class);

    /**
     * Built once by getBroadcastReceiver so the same instance is registered and unregistered.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * When true, startup waits until a dialog is dismissed so a debugger can attach.
     */
    private boolean debugStartup = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        setContentView(R.layout.startup);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.Companion.getUPDATE_LANGUAGES_COMPLETE());
        // Registered before startup begins so a completion broadcast sent during startup reaches
        // it.
        registerReceiver(getBroadcastReceiver(), intentFilter);
        
        if (debugStartup) {
        	devPauseStartup();
        }
        else {
        	startup();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must use the same cached receiver instance that onCreate registered.
		unregisterReceiver(getBroadcastReceiver());
	}

    // Hands null to the superclass instead of the new configuration.
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(null);
	}

    private void startup() {
        // Start up after a short delay.
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the task is started from there, as
        // AsyncTask requires.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                new StartupTask().execute((Void)null);
            }
        }, 1500);
    }

    public void loadLanguage() {
        LanguageManagerJob.getInstance(this).ensureLanguageFileExists();
    }
    /**
     * Closes this screen after starting the reader and replaces the default transition with a
     * fade.
     */
    public void startReader() {
        Intent intent = new Intent(this,ReaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.nothing_300);
    }
    /**
     * Reacts only to the language-update-complete action, which opens the reader.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        if (broadcastReceiver == null)
            broadcastReceiver =  new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action == null) {
                        return;
                    }
                    if (action.equals(App.Companion.getUPDATE_LANGUAGES_COMPLETE())) {
                        startReader();
                    }
                }
            };
        return broadcastReceiver;
    }

	private void devPauseStartup() {		
		AlertDialog messageBox = new AlertDialog.Builder(this).create();
		messageBox.setMessage("Paused for debugger attachment");
		messageBox.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startup();
				}
		});
		messageBox.show();
	}
    private class StartupTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * True means onPostExecute opens the reader directly. It is cleared when a language update
         * starts, since the broadcast then opens the reader, or when the bad-database dialog opens
         * it instead.
         */
        private boolean shouldFinish;
        private boolean badDatabase;
        private LanguageData badDatabaseLanguage;

        public StartupTask() {
            shouldFinish = true;
            badDatabase = false;
            badDatabaseLanguage = null;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            App.Companion.LogDebug(TAG, "Loading Languages from MainActivity");
            loadLanguage();

	    // If the database is invalid, remember the preferred language and
	    // fall back to the default language.
	    App app = (App) getApplication();
	    if (!app.getMlDatabase().isValid()) {

		badDatabase = true;
		badDatabaseLanguage = LanguageUtil.getLanguage(
		    MainActivity.this,
		    LanguageUtil.getPreferredLanguageId(MainActivity.this));

		LanguageUtil.setLanguagePreference(
		    MainActivity.this,
		    LanguageUtil.defaultLanguageId);

		// Runs again so the default language's file is ensured after the preference changes.
		loadLanguage();
	    }

            App.Companion.LogDebug(TAG, "Done Loading Languages for MainActivity");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Without a saved version this default is compared instead, which sends a first run
            // down the upgrade path.
            String oldVersion = settings.getString("current_version", "not found");
            String version = DeviceInfo.getAppVersion(MainActivity.this, true);

            Log.d(TAG, "APP VERSION: " + version + " SAVED VERSION: " + oldVersion);

            // Case is ignored. With no network the new version is not saved, so the check repeats
            // on the next start.
            if (!version.equalsIgnoreCase(oldVersion)) {
                if (NetworkUtil.areNetworksUp(MainActivity.this, true)) {
                    Log.d(TAG, "Upgrading to version: " + version);

                    // Close the database before updating the languages.
                    ((App) getApplication()).getMlDatabase().close();

                    ((App) getApplication()).updateLanguages(true);
                    shouldFinish = false;

                    settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("current_version", version);
                    // commit writes synchronously, which is allowed here because this runs off the
                    // main thread.
                    editor.commit();
                }
            }
            return true;
        }

        @Override
        public void onPreExecute(){

        }

        @Override
        public void onPostExecute(final Boolean success) {

            // With a bad database and a known language, a dialog names that language and the
            // reader opens only after OK. If the language lookup returned null, the shouldFinish
            // path below applies instead.
            if (this.badDatabase && this.badDatabaseLanguage != null) {
                this.shouldFinish = false;
                new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.database_invalid_title)
                    .setMessage(getString(
                        R.string.database_invalid_message,
                        this.badDatabaseLanguage.getName()))
                    .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MainActivity.this.startReader();
                            }
                        })
                    .create().show();
            }

            if (this.shouldFinish) {
                MainActivity.this.startReader();
            }

        }

    }
}
