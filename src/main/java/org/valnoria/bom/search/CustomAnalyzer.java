package org.valnoria.bom.search;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Analyzer for the book's HTML content in one language, chosen by its two-letter code. Markup is
 * blanked out character for character, so the offsets of the terms point into the same HTML that
 * MLDatabase.queryContent returns. Terms are lower-cased and, where Snowball has a stemmer for the
 * language, stemmed.
 */
public final class CustomAnalyzer extends Analyzer {

    private static final Map<String, String> STEMMERS = new HashMap<String, String>();

    static {
        STEMMERS.put("da", "Danish");
        STEMMERS.put("de", "German");
        STEMMERS.put("en", "English");
        STEMMERS.put("es", "Spanish");
        STEMMERS.put("fi", "Finnish");
        STEMMERS.put("fr", "French");
        STEMMERS.put("hu", "Hungarian");
        STEMMERS.put("it", "Italian");
        STEMMERS.put("nl", "Dutch");
        STEMMERS.put("no", "Norwegian");
        STEMMERS.put("pt", "Portuguese");
        STEMMERS.put("ro", "Romanian");
        STEMMERS.put("ru", "Russian");
        STEMMERS.put("sv", "Swedish");
        STEMMERS.put("tr", "Turkish");
    }

    private final String stemmer;

    public CustomAnalyzer(String languageCode) {
        this.stemmer = STEMMERS.get(languageCode.toLowerCase());
    }

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream stream = new StandardTokenizer(IndexManager.LUCENE_VERSION, new MarkupBlankingReader(reader));
        stream = new StandardFilter(IndexManager.LUCENE_VERSION, stream);
        stream = new LowerCaseFilter(IndexManager.LUCENE_VERSION, stream);
        if (stemmer != null) {
            stream = new SnowballFilter(stream, stemmer);
        }
        return stream;
    }

    /**
     * Replaces every character of a tag ("<...>") or an entity ("&...;") with a space, keeping
     * the length of the text.
     */
    private static final class MarkupBlankingReader extends FilterReader {
        private boolean inTag;
        private boolean inEntity;

        MarkupBlankingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            char[] one = new char[1];
            return read(one, 0, 1) == -1 ? -1 : one[0];
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            for (int i = offset; i < offset + read; i++) {
                char c = buffer[i];
                if (inTag) {
                    inTag = c != '>';
                    buffer[i] = ' ';
                } else if (inEntity) {
                    inEntity = c != ';' && !Character.isWhitespace(c);
                    buffer[i] = ' ';
                } else if (c == '<') {
                    inTag = true;
                    buffer[i] = ' ';
                } else if (c == '&') {
                    inEntity = true;
                    buffer[i] = ' ';
                }
            }
            return read;
        }
    }
}
