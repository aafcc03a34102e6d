package org.valnoria.bom.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.valnoria.bom.App;
import org.valnoria.bom.api.Commands;
import org.valnoria.bom.domain.LanguageData;

/**
 * Static cache of the language list read from LANGUAGE_FILE, plus the old and stage maps filled by
 * compareLanguageFiles.
 */
public class LanguageUtil {

	private static final String TAG = App.Companion.createTag(LanguageUtil.class);
	public static final String LANGUAGE_FILE = "languages.bom.18.json";
	/**
	 * HttpConnection.saveToDevice writes here. compareLanguageFiles reads it next to
	 * LANGUAGE_FILE.
	 */
	public static final String LANGUAGE_FILE_STAGE = "languages.bom.18.stage.json";
	public static final String LANGUAGE_INDEX_FOLDER_NAME = "index";
	public static final String LANGUAGE_INDEX_TMP_FOLDER_NAME = "index_tmp";
	/**
	 * Fallback id used when there is no preference and no locale match.
	 */
	public static Integer defaultLanguageId = 1;

	/**
	 * Null until compareLanguageFiles has run. Each run replaces the map.
	 */
	public static Map<Integer, LanguageData> getLanguagesStage() {
		return languagesStage;
	}

	/**
	 * Null only before the first load. After that it is cleared and refilled in place and never
	 * reset to null, so a failed read leaves it empty and getLanguages does not retry.
	 */
	private static List<LanguageData> languages = null;
	private static Map<Integer, LanguageData> languagesStage = null;
	private static Map<Integer, LanguageData> languagesOld = null;
	/**
	 * private constructor
	 */
	private LanguageUtil() {
	}
	
	public static Map<Integer, LanguageData> getLanguagesOld() {
		return languagesOld;
	}

	/**
	 * Get the all valid languages, with the device's language first. Marks
	 * languages whose database file exists as installed.
	 * 
	 * @param context
	 * @return collection of LanguageData
	 */
	public static synchronized List<LanguageData> getLanguages(Context context) {
		context = (context == null) ? null : context.getApplicationContext();
		if (languages == null) {
			refreshLanguages(context);
		}
		if (languages != null) {
			String defaultLanguageCode = Locale.getDefault().getLanguage();
			
			// trim the language code to two letters
			if (defaultLanguageCode.length() > 2) {
				// A longer code such as "fil" becomes "fi".
				defaultLanguageCode = defaultLanguageCode.substring(0, 2);
			}
			if (defaultLanguageCode.length() <= 2) {
				// return the new list of languages
				List<LanguageData> newLanguages = new ArrayList<LanguageData>();
				// The copy is reordered, not the cached list. The LanguageData objects are shared,
				// so setInstalledVersion also marks the cached entries.
				newLanguages.addAll(languages);
				int defaultLanguageIndex = -1;
				for (int i=0; i<newLanguages.size(); i++) {
					LanguageData language = newLanguages.get(i);
					if (language.getCode().equalsIgnoreCase(defaultLanguageCode)) {
						// The match ignores case. If several entries share the code, the last one
						// wins.
						defaultLanguageIndex = i;
					}
					File file = SdCardUtil.getFile(getLanguageDatabasePath(context, language), context, false);
					if (file.exists()) {
						// The installed version is only set when the file exists and is never
						// cleared here.
						language.setInstalledVersion(language.getVersion());
					}
				}
				if (defaultLanguageIndex != -1) {
					// For example, a match at index 3 moves to index 0 and the rest keep their
					// order.
					newLanguages.add(0, newLanguages.remove(defaultLanguageIndex));
				}
				return newLanguages;
			}
		}
		return languages;
	}
	
	/**
	 * Get a specific language
	 * 
	 * @param context
	 * @param languageId
	 * @return instance of LanguageData
	 */
	public static LanguageData getLanguage(Context context, Integer languageId) {
		context = (context == null) ? null : context.getApplicationContext();
		if (languageId == null) {
			// A null id means the preferred language. Null is returned if no entry has the id.
			languageId = getPreferredLanguageId(context);
		}
		List<LanguageData> languages = getLanguages(context);
		for (LanguageData result : languages) {
			if (result.getLanguageId().equals(languageId)) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Get the path to the the SQLite database language file
	 * 
	 * @param language
	 * @return
	 */
	public static String getLanguageDatabasePath(Context context, LanguageData language) {
		context = (context == null) ? null : context.getApplicationContext();
		if (language == null) {
			language = getLanguage(context, getPreferredLanguageId(context));
		}
		String languageFilePath = "books/" + language.getEnglishName() + "/" + language.getFile();
		return SdCardUtil.cleanFileName(languageFilePath);
	}
	
	/**
	 * Get the path to the language index folder
	 * 
	 * @param languageId
	 * @return
	 */
	public static String getLanguageIndexFolderPath(Context context, Integer languageId, String indexFolder) {
		context = (context == null) ? null : context.getApplicationContext();
		LanguageData language = getLanguage(context, languageId);
		// A null indexFolder means the default "index" folder.
		String languageFilePath = "books/" + language.getEnglishName() + "/" + 
				((indexFolder == null) ? LANGUAGE_INDEX_FOLDER_NAME : indexFolder);
		return SdCardUtil.cleanFileName(languageFilePath);
	}
	
	/**
	 * Determine if the index folder has more than one file in it.
	 *
	 * @param context
	 * @param languageId
	 * @return
	 */
	public static boolean indexFolderHasFiles(Context context, Integer languageId) {
		context = (context == null) ? null : context.getApplicationContext();
		boolean doesExist = false;
		File indexFolder = SdCardUtil.getFile(getLanguageIndexFolderPath(context, languageId, LANGUAGE_INDEX_FOLDER_NAME), context);
		File[] indexFiles = indexFolder.listFiles();
		// More than one entry is required, so a single file counts as empty. A missing folder
		// makes listFiles return null, which gives false.
		if (indexFiles != null && indexFiles.length > 1) {
			doesExist = true;
		}
		return doesExist;
	}
	
	/**
	 * Move a file from one location to another
	 * @param filePathSource
	 * @param filePathDestiny
	 */
	public static void moveLanguageFile(Context context, String filePathSource, String filePathDestiny) {
		context = (context == null) ? null : context.getApplicationContext();
		File fileSource = SdCardUtil.getFile(filePathSource, context);
	    
	    // File (or directory) with new name
	    File fileDestiny = SdCardUtil.getFile(filePathDestiny, context);

	    // Rename file (or directory)
	    fileSource.renameTo(fileDestiny);
	}
	
	/**
	 * Downloads the language list, then compares the file of each language on device
	 * with the one in the stage language file.
	 * @return ids of the languages whose file differs
	 */
	public static List<Integer> compareLanguageFiles(Context context) throws WebServiceException {
		context = (context == null) ? null : context.getApplicationContext();
		List<Integer> diffLanguages= new ArrayList<Integer>();
		try {
			Commands.getInstance(context).getLanguages();
			
	        // Both maps are keyed by language id, so a duplicate id in a file keeps the later
	        // entry.
	        languagesOld = new HashMap<Integer, LanguageData>();
	        File languageFile = SdCardUtil.getFile(LANGUAGE_FILE, context);
	        String languageString = FileUtils.readFileToString(languageFile);

	        JSONObject jObject = new JSONObject(languageString);
	        JSONArray jArray = jObject.getJSONArray("languages");
	        for (int i=0; i < jArray.length(); i++) {
	            LanguageData language= new LanguageData(jArray.getJSONObject(i));
	            languagesOld.put(language.getLanguageId(), language);
	        }
	        
	        languagesStage = new HashMap<Integer, LanguageData>();
	        File languageFile1 = SdCardUtil.getFile(LANGUAGE_FILE_STAGE, context);
	        String languageString1 = FileUtils.readFileToString(languageFile1);
	        JSONObject jObject1 = new JSONObject(languageString1);
	        JSONArray jArray1 = jObject1.getJSONArray("languages");
	        for (int i=0; i < jArray1.length(); i++) {
	            LanguageData language1= new LanguageData(jArray1.getJSONObject(i));
	            languagesStage.put(language1.getLanguageId(), language1);
	        }
	        
		} catch (JSONException e) {
			Log.e(TAG, "Error refreshing languages list", e);
			throw new WebServiceException(WebServiceException.ErrorType.INVALID_DATA, e);
		} catch (IOException e) {
			Log.e(TAG, "Error refreshing languages list", e);
			throw new WebServiceException(WebServiceException.ErrorType.INVALID_DATA, e);
		}
		
		// Only file names are compared, and only ids present in both lists are checked.
		// Languages that exist in only one of them are not reported.
		for (LanguageData langData : languagesOld.values()){
			LanguageData stagelangData =  languagesStage.get(langData.getLanguageId());
			if (stagelangData == null) {
				continue;
			}
			if (langData.getFile().compareTo(stagelangData.getFile()) != 0) {
				Log.d(TAG, "Language different: " + stagelangData.getEnglishName() + " file: " + stagelangData.getFile());
				diffLanguages.add(langData.getLanguageId());
			}
		}
		return diffLanguages;
	}
	
	/**
	 * refreshed the internal language information
	 */
	public static synchronized void refreshLanguages(Context context) {
		context = (context == null) ? null : context.getApplicationContext();
		if (languages == null) {
			languages = new ArrayList<LanguageData>();
		}
		// The list is cleared before reading, so a read failure leaves it empty, and a bad later
		// entry leaves it partly filled.
		synchronized (languages) {
			languages.clear();
			try {
		        File languageFile = SdCardUtil.getFile(LANGUAGE_FILE, context);
		        String languageString = FileUtils.readFileToString(languageFile);
		        JSONObject jObject = new JSONObject(languageString);
		        JSONArray jArray = jObject.getJSONArray("languages");
		        for (int i=0; i < jArray.length(); i++) {
		            LanguageData language= new LanguageData(jArray.getJSONObject(i));
		            languages.add(language);
		        }
			} catch (JSONException e) {
				Log.e(TAG, "Error refreshing languages list", e);
			} catch (IOException e) {
				Log.e(TAG, "Error refreshing languages list", e);
			}
		}
	}
	
	/**
	 * Get the preferred language. If no language preference exists, then select based on the default language.
	 * 
	 * @param context
	 * @return
	 */
	public static int getPreferredLanguageId(Context context) {
		context = (context == null) ? null : context.getApplicationContext();
		// Without a context, preferences are not read and defaultLanguageId is returned.
		if (context == null) {
			return defaultLanguageId;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 marks an unset preference.
		Integer languageId = prefs.getInt("manage_library_language", -1);
		if (languageId != -1) {
			return languageId;
		} else {
			// language preference doesn't exist, check for the default language
			String defaultLanguageCode = Locale.getDefault().getLanguage();
			if (defaultLanguageCode.length() > 2) {
				defaultLanguageCode = defaultLanguageCode.substring(0, 2);
			}
			List<LanguageData> languages = getLanguages(context);
			for (LanguageData language : languages) {
                // This match is case-sensitive, unlike the one in getLanguages.
                if (language.getCode().equals(defaultLanguageCode)) {
                	return language.getLanguageId();
                }
            }
		}
		return defaultLanguageId;
	}

	@SuppressLint("CommitPrefEdits")
	public static void setLanguagePreference(Context context) {
		context = (context == null) ? null : context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Integer languageId = prefs.getInt("manage_library_language", -1);
		if (languageId != -1) {
			return;
		} else {
			// language preference doesn't exist, check for the default language
			String defaultLanguageCode = Locale.getDefault().getLanguage();
			if (defaultLanguageCode.length() > 2) {
				defaultLanguageCode = defaultLanguageCode.substring(0, 2);
			}
			Integer defaultLangId = LanguageUtil.defaultLanguageId;
			// Reads the cached list directly, so getLanguages or refreshLanguages must have run
			// first. The last matching code wins.
			for (LanguageData language : languages) {
                if (language.getCode().equals(defaultLanguageCode)) {
                	defaultLangId = language.getLanguageId();
                }
            }
			// Once the value is stored, later calls return early, and commit writes synchronously.
			prefs.edit().putInt("manage_library_language", defaultLangId).commit();
		}
	}
	
	/**
	 * Save language preference of user. 
	 * @param context
	 * @param languageId
	 */
	@SuppressLint("CommitPrefEdits")
	public static void setLanguagePreference(Context context, int languageId) {
		context = (context == null) ? null : context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Overwrites any existing preference, and commit writes synchronously.
		prefs.edit().putInt("manage_library_language", languageId).commit();
	}
}
