/*
 * Base for one search hit. It holds the hit's ids, name, URI, hit count and query terms, and
 * builds a plain-text snippet around a matched offset with the query terms in bold. Subclasses
 * implement process. calculateSnippet strips HTML, keeps words on both sides of the match within a
 * fixed window, marks cut ends with ellipses and records the matched word as a stemmed query term.
 * It loops over queryTerms, so setQueryTerms must run before it.
 */
package org.valnoria.bom.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.TermVectorOffsetInfo;

public abstract class SearchResult {
	private static final String ellipses = "...";
	private static final Pattern uriPattern = Pattern.compile("uri=\"(\\S+)\"");
	public enum SearchResultType {
        BOOK,
        BOOK_NODE_SUMMARY,
        BOOK_NODE_DETAIL
    }
	/**
	 * With the checks in calculateSnippet, at most 8 words come before the match and the snippet
	 * holds at most 30 words including the match. With 8 words before, up to 21 follow.
	 */
	private static final int numPreStringTokens = 7;
	private static final int numSnippetTokens = 30;

	private SearchResultType type;
	protected Integer id;
	protected String name;
	
	protected String snippet = "";
	private String uri;
	private String firstOffsetUri;
	private Integer languageId;
	protected int numHits;
	protected String[] queryTerms;
	protected List<String> stemmedQueryTerms;
	protected Context context;
	protected volatile boolean processed;
	
	public SearchResult(Context context, SearchResultType type) {
		this.context = context;
		this.type = type;
	}
	public abstract void process();

	public SearchResultType getType() {
		return type;
	}

	public void setType(SearchResultType type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNamePlusCount() {
		return name;
	}
	public String[] getQueryTerms() {
		return queryTerms;
	}
	/**
	 * Null becomes an empty array, and the array is copied so later changes by the caller do not
	 * reach this result.
	 */
	public void setQueryTerms(String[] queryTerms) {
		if (queryTerms == null) {
			this.queryTerms = new String[0];
		} else {
			this.queryTerms = Arrays.copyOf(queryTerms, queryTerms.length);
		}
	}
	/**
	 * Falls back to the raw query terms until a stemmed term has been set or added.
	 */
	public String[] getStemmedQueryTerms() {
		if (stemmedQueryTerms == null)
			return getQueryTerms();
		return stemmedQueryTerms.toArray(new String[0]);
	}
	public void setStemmedQueryTerms(String[] queryTerms) {
		// The list wraps the given array without copying it and has a fixed size.
		this.stemmedQueryTerms = Arrays.asList(queryTerms);
	}
	public void addStemmedQueryTerm(String queryTerm) {
		if (this.stemmedQueryTerms == null) {
			this.stemmedQueryTerms = new ArrayList<String>();
		}
		if (!stemmedQueryTerms.contains(queryTerm)) {
			this.stemmedQueryTerms.add(queryTerm);
		}
	}

	public void setNumHits(int numHits) {
		this.numHits = numHits;
		
	}
	public int getNumHits() {
		return numHits;
	}

	public String getSnippet() {
		return snippet;
	}
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public Integer getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Integer languageId) {
		this.languageId = languageId;
	}
	

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFirstOffsetUri() {
		return firstOffsetUri;
	}
	
    /**
     * Removes anchors of class vn together with their text, and small-caps spans together with
     * their lowercase text. It drops other span, anchor and em tags but keeps their text, and
     * removes a leading div opening tag and a trailing closing div.
     */
    public String stripContextHtml(String html) {
    	return 
    		html.replaceAll(
    				"<a class=\\\"vn\\\"[^>]*>[^<]*</a>|" +
    				"<span class=\\\"sm\\\">[a-z]*</span>|" +
    				"<span class=\\\"[a-z]*\\\">|" +
    				"<span>|" +
    				"</span>|" +
    				"</a>|" +
    				"<a[^>]*>|" +
    				"</?em>|" +
    				"^<div[^>]*>|" +
    				"</div>$",
    				""
    		);
    }
	protected void calculateSnippet(String content, TermVectorOffsetInfo offsetInfo) {
    	if (offsetInfo == null) {
    		this.setSnippet("");
    		return;
    	}
    	String preString = content.substring(0,offsetInfo.getStartOffset());
    	String queryMatchString = content.substring(offsetInfo.getStartOffset(),offsetInfo.getEndOffset());
    	String postString = content.substring(offsetInfo.getEndOffset());
    	// Taken from the raw HTML before stripping. It is the last uri attribute before the match,
    	// which is the nearest one, or null if there is none.
    	firstOffsetUri = SearchResult.extractUri(preString,true);

    	preString = SearchResult.stripHtml(preString);
    	queryMatchString = SearchResult.stripHtml(queryMatchString);
    	this.addStemmedQueryTerm(queryMatchString);
		postString = SearchResult.stripHtml(postString);

		StringBuilder preStringBuilder = new StringBuilder(preString);
		// Reversing the text makes the tokenizer yield the nearest words first, each spelled
		// backwards, and the later reverse puts them right. For pre-text "a bc" the tokens "cb"
		// and "a" build " cb a", which reverses to "a bc ", ending in the space before the match.
		StringTokenizer preTokenizer = new StringTokenizer(preStringBuilder.reverse().toString());
		StringTokenizer postTokenizer = new StringTokenizer(postString);

		StringBuilder snippet = new StringBuilder();
    	int numPre = 0;
    	
		while (preTokenizer.hasMoreTokens() ) {
			snippet.append(" "+preTokenizer.nextToken());
			if (++numPre > numPreStringTokens) break;
		}
		snippet.reverse();
		snippet.append(queryMatchString);
		
		int numPost = 0;
		while (postTokenizer.hasMoreTokens()) {
			snippet.append(" "+postTokenizer.nextToken());
			if (++numPost+numPre+1 >= numSnippetTokens) break;
		}
		if (postTokenizer.hasMoreElements()) {
			snippet.append(SearchResult.ellipses);
		}
		if (preTokenizer.hasMoreTokens()) {
			snippet.insert(0, SearchResult.ellipses);
		}
		
		String snippetString = snippet.toString();

		// Each term is matched literally and case-insensitively. The whole word it begins is
		// wrapped in bold.
		for (String queryTerm : queryTerms) {
			snippetString = snippetString.replaceAll("(?i)("+Pattern.quote(queryTerm)+"\\w*)","<b>$1</b>");
		}
		this.setSnippet(snippetString);
	}
	protected static String extractUri(String s, boolean last) {
		Matcher m = SearchResult.uriPattern.matcher(s);
		String lastMatch = null;
		if (last) {
	        while(m.find()){
	        	lastMatch = m.group(1);
	        }
	        return lastMatch;
		} else {
			if (m.find()) {
				return m.group(1);
			}
			return null;
		}
	}

	// Drops superscripts and small-caps spans, then turns any remaining run of tags into a space.
	public static String stripHtml(String s) {
		// Only pairs of spaces are collapsed, in one pass, so three spaces become two.
		return s
			.replaceAll("<sup>(\\S+)</sup>","")
			.replaceAll("<span class=\\\"sm\\\">[a-z]*</span>","")
    		.replaceAll("(<[^>]+>)+"," ")
    		.replaceAll("[ ][ ]"," ");
	}

}
