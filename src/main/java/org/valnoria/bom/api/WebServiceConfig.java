package org.valnoria.bom.api;

public class WebServiceConfig {
	
    private static final String LANGUAGE_QUERY_DEFAULT_URL = "https://content.example/mobile/glweb2/languages.bom.18.json";

    private static final String CONTENT_SERVER_DEFAULT_URL = "https://content.example";

    /**
     * Setting (a system property) naming the content server that stands in for
     * CONTENT_SERVER_DEFAULT_URL, e.g. "http://localhost:8765".
     */
    public static final String CONTENT_SERVER_PROPERTY = "bom.content.server";

	/**
	 * Always the same fixed language-list URL, on the content server the setting names.
	 */
	public String getLanguageQuery() {
		return resolve(LANGUAGE_QUERY_DEFAULT_URL);
	}

	/**
	 * Points a content-server URL at the server named by CONTENT_SERVER_PROPERTY, when it is set.
	 */
	public String resolve(String url) {
		String server = System.getProperty(CONTENT_SERVER_PROPERTY);
		return (server == null || url == null) ? url : url.replace(CONTENT_SERVER_DEFAULT_URL, server);
	}
	
	/**
	 * Always true; nothing is consulted.
	 */
	public boolean isUidEnabled() {
		return true;
	}
}
