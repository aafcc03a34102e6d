package org.valnoria.bom.api;

public class WebServiceConfig {
	
    private static final String LANGUAGE_QUERY_DEFAULT_URL = "https://content.example/mobile/glweb2/languages.bom.18.json";

	/**
	 * Always the same fixed language-list URL.
	 */
	public String getLanguageQuery() {
		return LANGUAGE_QUERY_DEFAULT_URL;
	}
	
	/**
	 * Always true; nothing is consulted.
	 */
	public boolean isUidEnabled() {
		return true;
	}
}
