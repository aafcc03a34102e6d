/*
 * Keeps the app's language bundle and search index on storage in step with the language catalog,
 * and switches the active language. One shared instance does the work either on the caller's
 * thread or, through switchLanguageInThread, on a dedicated looper thread. The main entry points
 * are synchronized on the instance, so a switch and a catalog refresh never overlap. Progress is
 * announced by broadcasts and tracked per language id in a map guarded by its own lock.
 * refreshLanguages stages changed languages into index_tmp and swaps folders and the catalog file
 * in only after staging succeeded.
 */
package org.valnoria.bom.api.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.inject.Injector;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.NetworkUtil;
import org.valnoria.bom.util.SdCardUtil;
import org.valnoria.bom.util.WebServiceException;
import org.valnoria.mobile.util.LdsZipUtil;

public class LanguageManagerJob {
    /**
     * Actions for the bare Intents, which carry no extras, sent through sendBroadcast.
     */
    public static final String LANGUAGE_SWITCH_REQUESTED = "org.valnoria.lds.bom.LanguageSwitchRequested";
    public static final String LANGUAGE_SWITCH_FAILED = "org.valnoria.lds.bom.LanguageSwitchFailed";
    public static final String LANGUAGE_SWITCH_SUCCESSFUL = "org.valnoria.lds.bom.LanguageSwitchSuccessful";
    public static final String APPLICATION_NEEDS_UPDATING = "org.valnoria.lds.bom.ApplicationNeedsUpdating";

	/**
	 * Singleton holder; getInstance sets it once and nothing clears it.
	 */
	private static LanguageManagerJob theLanguageManager = null;

	public enum SyncType {
		NONE, CHECK_FOR_UPDATE, SWITCHING_LANGUAGE
	}

	/**
	 * Sync state per language id, where an absent id reads as NONE. It is only touched under
	 * syncObject, not the instance monitor, so isSyncingLanguage can answer while a synchronized
	 * switch or refresh is running.
	 */
	private Map<Integer, SyncType> languageSyncingList;
	private final Object syncObject;
	private Context context;
    @Inject
    LdsZipUtil zipUtil;

    {
    	// The instance initializer runs before the constructor body, so the map and its lock exist
    	// before injection.
    	languageSyncingList =  new HashMap<Integer, SyncType>();
    	syncObject = new Object();
    }

	private LanguageManagerJob(Context context) {
		this.context = context;
        // Fills zipUtil, which downloadLanguageFiles needs for every unzip.
        Injector.INSTANCE.get().inject(this);
	}

	/**
	 * The first caller's context is kept; later calls ignore their argument and get the same
	 * instance.
	 */
	public synchronized static LanguageManagerJob getInstance(Context context) {
		if (theLanguageManager == null) {
			theLanguageManager = new LanguageManagerJob(context);
		}
		return theLanguageManager;
	}

	private static final String TAG = App.Companion.createTag(LanguageManagerJob.class);
	/**
	 * Created lazily; volatile so other threads see the handler once getLanguageManagerHandler
	 * publishes it.
	 */
	private volatile Handler catalogHandler;

	public synchronized void ensureLanguageFileExists() {
		App.Companion.LogDebug(TAG, "Ensuring Language Files Exist");
		// A true result means the bundled catalog JSON is in place; only then is the current
		// language's database checked and fetched if missing.
		if (SdCardUtil.copyFilesIfNoneExist(context,
				"languages.bom.18.json")) {
			File languageDatabase = SdCardUtil.getFile(LanguageUtil
					.getLanguageDatabasePath(context, null), context);

			if (languageDatabase == null || !languageDatabase.exists()) {
				switchLanguage(LanguageUtil.getLanguage(context, null));
			}
		} else {
			Log.e(TAG, "Unable to create folder directories.");
		}
	}

	public synchronized void switchLanguageInThread(final LanguageData language) {
		// Posts to the single worker looper, so queued switches run one at a time in posting order
		// and the caller returns at once.
		getLanguageManagerHandler().post(new Runnable() {

			@Override
			public void run() {
				switchLanguage(language);
			}
		});
	}

	private synchronized Handler getLanguageManagerHandler() {
		if (catalogHandler == null) {
			if (App.Companion.getDEBUG()) {
				Log.d(TAG, "Starting LanguageManagerWorker thread");
			}
			// Started once and never quit. getLooper blocks until the thread's looper is ready, so
			// the Handler is never built on a null looper.
			HandlerThread thread = new HandlerThread("LanguageManagerWorker");
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			Looper looper = thread.getLooper();
			catalogHandler = new Handler(looper);
		}
		return catalogHandler;
	}

	private void addLanguageToSyncList(Integer languageId, SyncType value) {
		if (App.Companion.getDEBUG()) {
			Log.d(TAG, "Adding language id " + languageId
					+ " to languageSync List. Value:" + value);
		}
		synchronized (syncObject) {
			languageSyncingList.put(languageId, value);
		}
	}

	public SyncType isSyncingLanguage(Integer languageId) {
		SyncType retVal = null;
		synchronized (syncObject) {
			retVal = languageSyncingList.get(languageId);
			if (retVal == null) {
				retVal = SyncType.NONE;
			}
		}
		return retVal;
	}

	public synchronized void switchLanguage(LanguageData language) {
		// Offline with no local database for the target language, the switch cannot succeed, so it
		// shows a toast and stops before any broadcast.
		if (!NetworkUtil.areNetworksUp(context, true)) {
			File database = SdCardUtil.getFile(
					LanguageUtil.getLanguageDatabasePath(context, language),
					context);
			if (!database.exists()) {
				Log.d(TAG, "MISSING DATABASE FILE: "
						+ database.getAbsolutePath());
				((App) context.getApplicationContext()).showToast(R.string.network_required, 2500);
				return;
			}
		}
		// If we're currently syncing the language ignore the switch request
		SyncType currentSyncType = isSyncingLanguage(language.getLanguageId());
		// A language already marked as syncing is left alone, with no broadcast.
		if (currentSyncType != SyncType.NONE) {
			return;
		}
		// Every path past this point follows REQUESTED with either SUCCESSFUL or FAILED.
		sendBroadcast(LANGUAGE_SWITCH_REQUESTED);
		if (NetworkUtil.areNetworksUp(context, true)) {
			// Marks the id busy for isSyncingLanguage; it is reset to NONE below on both outcomes.
			addLanguageToSyncList(language.getLanguageId(),
					SyncType.SWITCHING_LANGUAGE);
			if (downloadLanguageFiles(language, null)) {
			    // The preference is stored only after the files are in place; the app then reopens
			    // its database against it.
			    LanguageUtil.setLanguagePreference(context, language.getLanguageId());
	            ((App) context.getApplicationContext())
                    .refreshDatabase();
				

				sendBroadcast(LANGUAGE_SWITCH_SUCCESSFUL);
			} else {
				((App) context.getApplicationContext())
						.showToast(R.string.error_switching_language, 2500);
				sendBroadcast(LANGUAGE_SWITCH_FAILED);
			}
			addLanguageToSyncList(language.getLanguageId(), SyncType.NONE);
		} else {
	        // Offline path: uses whatever is on disk, with no download and no change to the sync
	        // list.
	        LanguageUtil.setLanguagePreference(context, language.getLanguageId());
            ((App) context.getApplicationContext())
                .refreshDatabase();
            
			sendBroadcast(LANGUAGE_SWITCH_SUCCESSFUL);
		}
	}

	/**
	 * A null indexFolder targets the live index folder; "index_tmp" stages a new index beside
	 * it. The result is true only when the bundle step and, if it runs, the index download succeed.
	 */
	private boolean downloadLanguageFiles(LanguageData source, String indexFolder) {
		// Bundle step first: a copy from the app assets counts as success; otherwise the bundle is
		// downloaded to the database path.
		boolean isSuccess;
		// copy language bundle.
		String languageCatalogPath = LanguageUtil.getLanguageDatabasePath(
				context, source);
		boolean copiedFromAssets = SdCardUtil.copyFilesIfNoneExist(context,
				languageCatalogPath);
		isSuccess = copiedFromAssets;

		if (!isSuccess) { // download bundle if not copied from assets
			DownloadRequest request = new DownloadRequest(context,
					LanguageUtil.getLanguageDatabasePath(context, source),
					source.getUrl(), DownloadRequest.Type.DOWNLOAD);
			isSuccess = new DownloadJob(request,
					(App) context.getApplicationContext()).getBook();
		}
		// The index step runs when the live index folder is empty or a staging folder was named,
		// so a plain switch that already has an index skips it.
		if (!LanguageUtil.indexFolderHasFiles(context, source.getLanguageId()) || indexFolder != null) {
			String liveIndexFolderPath = LanguageUtil
					.getLanguageIndexFolderPath(context,
							source.getLanguageId(), null);
			String languageIndexFolderPath = LanguageUtil
					.getLanguageIndexFolderPath(context, source.getLanguageId(), indexFolder);
			InputStream assetFileInputStream = null;

			// Resolving a file inside the folder and taking its parent gives the folder as
			// SdCardUtil maps it; the trailing slash makes unzipped entries land inside it.
			File destinationFolder = SdCardUtil.getFile(
					languageIndexFolderPath + "/dummy.txt", context);
			destinationFolder = destinationFolder.getParentFile();
			String destinationFolderPath = destinationFolder.getPath() + "/";

			// The asset index is always read under the live folder's name, even when the target is
			// index_tmp. It is unzipped by name, so the opened stream only signals whether the
			// asset exists.
			if (copiedFromAssets) { // get the index from the assets
				assetFileInputStream = SdCardUtil.openAssetFile(context,
						liveIndexFolderPath + ".zip");
				zipUtil.unZipAsset(liveIndexFolderPath + ".zip", destinationFolderPath);
				IOUtils.closeQuietly(assetFileInputStream);
			}

			File destinationZipFile = SdCardUtil.getFile(languageIndexFolderPath
					+ ".zip", context);

			// Reached when the bundle was downloaded or the index asset could not be opened.
			if (assetFileInputStream == null) { // if cannot get the index from
												// the assets, download it
				String indexUrl = source.getUrlIndex();
				DownloadRequest request = new DownloadRequest(context,
						languageIndexFolderPath + ".zip", indexUrl,
						DownloadRequest.Type.INDEX);
				// The download is evaluated before isSuccess, so it runs even after a failed
				// bundle step; the result stays false if either step failed.
				isSuccess = new DownloadJob(request,
						(App) context.getApplicationContext()).getBook() && isSuccess;
				FileInputStream destinationFileInputStream = null;
				try {
					destinationFileInputStream = new FileInputStream(
							destinationZipFile);

					zipUtil.unZipFiles(destinationFileInputStream, destinationFolderPath);
				} catch (Exception e) {
					Log.e(TAG, "Unable to access index.zip on SdCard", e);
					// A missing or unreadable zip, including one a failed download never wrote,
					// fails the whole call.
					isSuccess = false;
				} finally {
					if (destinationFileInputStream != null) {
						try {
							destinationFileInputStream.close();
						} catch (IOException e) {
							Log.e(TAG, "Exception", e);
						}
					}
				}
			}
			// The downloaded zip is removed whether or not unzipping worked.
			if (destinationZipFile.exists()) {
				destinationZipFile.delete();
			}
		}
		return isSuccess;
	}
	

	private void sendBroadcast(String action) {
	    Intent broadcastIntent = new Intent(action);
	    context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Makes two passes over the ids from compareLanguageFiles, staging in the first and swapping
	 * in the second; holding the instance lock keeps any switch from running between them.
	 */
	public synchronized boolean refreshLanguages() {

		try {
			List<Integer> differences = LanguageUtil
					.compareLanguageFiles(context);

			String oldDirectory;
			String newDirectory;

			for (Integer languageIdentifier : differences) {
				LanguageData newCatalogLanguage = LanguageUtil
						.getLanguagesStage().get(languageIdentifier);
				LanguageData oldCatalogLanguage = LanguageUtil
						.getLanguagesOld().get(languageIdentifier);
				File oldLanguagePathFile = SdCardUtil.getFile(
						LanguageUtil.getLanguageDatabasePath(context,
								oldCatalogLanguage), context, false);

				// check to see if a language exists
				if (oldLanguagePathFile.exists()) {
					// Only languages whose old bundle is on disk are staged; the others are
					// skipped in this pass.
					App.Companion.LogDebug(TAG,
							"Updating bom for "
									+ newCatalogLanguage.getEnglishName()
									+ " to version " + newCatalogLanguage.getFile());
					// copy the database here!! A failed staging download ends the refresh before
					// anything is swapped in.
					if (!downloadLanguageFiles(newCatalogLanguage, "index_tmp")) {
						// The throw skips the catalog move and every swap below; the catch only
						// logs, and this method leaves the live catalog and folders as they were.
						throw new WebServiceException(WebServiceException.ErrorType.OTHER,
								"Unable to stage " + newCatalogLanguage.getEnglishName());
					}
				}
			}

			// The staged catalog JSON is promoted only after every staging download succeeded.
			LanguageUtil.moveLanguageFile(context,
					"languages.bom.18.stage.json", "languages.bom.18.json");

			// all of the downloads and index files are filed correctly, switch
			// the languages
			for (Integer languageIdentifier : differences) {
				LanguageData oldCatalogLanguage = LanguageUtil
						.getLanguagesOld().get(languageIdentifier);
				LanguageData newCatalogLanguage = LanguageUtil
						.getLanguagesStage().get(languageIdentifier);
				// Only a changed bundle file name deletes the old bundle directory; with the same
				// name the path is shared with the new entry, so it is kept.
				if (oldCatalogLanguage.getFile().compareTo(
						newCatalogLanguage.getFile()) != 0) {

					oldDirectory = LanguageUtil.getLanguageDatabasePath(
							context, oldCatalogLanguage);
					SdCardUtil.deleteDir(SdCardUtil.getFile(oldDirectory,
							context));
				}

				// Deletes the live index, then moves index_tmp into its place; the live path is
				// computed again as the move target.
				oldDirectory = LanguageUtil.getLanguageIndexFolderPath(context,
						languageIdentifier, null);

				SdCardUtil.deleteDir(SdCardUtil.getFile(oldDirectory, context));
				newDirectory = LanguageUtil.getLanguageIndexFolderPath(context,
						languageIdentifier, "index_tmp");
				oldDirectory = LanguageUtil.getLanguageIndexFolderPath(context,
						languageIdentifier, null);

				LanguageUtil.moveLanguageFile(context, newDirectory,
						oldDirectory);
			}

			// Records a successful refresh. apply writes asynchronously, so the values are in
			// memory at once but may reach disk later.
			SharedPreferences mPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong("last_refresh_date", System.currentTimeMillis());
			editor.putBoolean("last_catalog_sync_failed", false);
			editor.apply();

			// Reloads the language lists from the promoted catalog, then reopens the database.
			LanguageUtil.refreshLanguages(context);
			((App) context.getApplicationContext())
					.refreshDatabase();
			
		} catch (WebServiceException e) {
			// A staging failure ends here and is only logged; whenever the method returns, it
			// returns true.
			Log.e(TAG, "Error loading latest language file", e);
		}
		return true;
	}

}
