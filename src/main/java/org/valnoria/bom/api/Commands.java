/*
 * Wraps the language-list web call: getLanguages builds the URL from WebServiceConfig, saves the
 * response to the device through HttpConnection, then has LanguageUtil refresh the local
 * languages. Any failure is logged and rethrown as an INVALID_DATA WebServiceException.
 */
package org.valnoria.bom.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.util.HttpConnection;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.WebServiceException;

public class Commands {
	private static final String TAG = "bom.Commands";
	
    private Context context;    
	private static Commands commandSingleton;

	public Commands(Context context) {
        this.context = context;
    }

	/**
	 * Lazily creates one shared instance; the context from the first call is kept, and contexts
	 * passed on later calls are ignored.
	 */
	public static Commands getInstance(Context context) {
        if (commandSingleton == null) {
        	commandSingleton = new Commands(context);
        }
        return commandSingleton;
    }
    
	// Downloads the language list to the device and refreshes the local languages; the returned list stays empty.
	public List<LanguageData> getLanguages() throws WebServiceException {
		List<LanguageData> languages = new ArrayList<>();
		
		WebServiceConfig webServiceConfig = new WebServiceConfig();
		
		String query = webServiceConfig.getLanguageQuery();
		
		Log.i(TAG, query);
		String json = "";
		try {
			HttpConnection httpConnection = new HttpConnection(context);
			httpConnection.saveToDevice(query, context);
			// Runs only after saveToDevice returns without throwing.
			LanguageUtil.refreshLanguages(context);
			
		} catch (Exception ex) {
			Log.e(TAG, "Could not parse result", ex);
			Log.e(TAG, "Language JSON : " + json);
			throw new WebServiceException(WebServiceException.ErrorType.INVALID_DATA, ex);
		}
		
		return languages;
	}

}
