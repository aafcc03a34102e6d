/*
 * Holds one book-node hit from a content search, along with the Lucene term offsets found in its
 * document. process() does its work once: it loads the node and its text from the application's
 * MLDatabase, builds a snippet around the first offset, sets the hit count to the number of
 * offsets and takes the node's title as the name.
 */
package org.valnoria.bom.search;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.apache.lucene.index.TermVectorOffsetInfo;
import org.valnoria.bom.App;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.domain.MLDatabase;

public class BookNodeSummarySearchResult extends SearchResult {
    /** Logging identifier */
    private static final String TAG = App.Companion.createTag(BookNodeSummarySearchResult.class);

    private int documentIndex;
    private TermVectorOffsetInfo[] offsets;

    public BookNodeSummarySearchResult(final Context context) {
        super(context, SearchResultType.BOOK_NODE_SUMMARY);
    }

    @Override
    public void process() {
        // do processing only once
        if (processed == false) {
            final MLDatabase mlDatabase = ((App)context.getApplicationContext()).getMlDatabase();
            final BookNode bookNode = mlDatabase.queryBookNode(this.id);

            // A missing node throws before processed is set, so each later call queries again and
            // throws again.
            if (bookNode == null) {
                throw new IllegalStateException("No object was found for book node id: " + this.id);
            }

            try {
                if (this.offsets != null && this.offsets.length > 0) {
                    String content = mlDatabase.queryContent(bookNode.getId());
                    final TermVectorOffsetInfo offset = this.offsets[0];

                    calculateSnippet(content, offset);
                    numHits = offsets.length;
                }
                
                name = bookNode.getTitle();
            } catch (final Exception e) {
                Log.e(TAG, "Error processing bookNode", e);
            }
            processed = true;
        }
    }

    public int getDocumentIndex() {
        return this.documentIndex;
    }

    public void setDocumentIndex(final int documentIndex) {
        this.documentIndex = documentIndex;
    }

    public TermVectorOffsetInfo[] getOffsets() {
        return this.offsets == null ? new TermVectorOffsetInfo[0] : this.offsets;
    }

    public void setOffsets(final TermVectorOffsetInfo[] newOffsets) {
        if ((newOffsets == null)) {
            this.offsets = new TermVectorOffsetInfo[0];
        } else {
            // The array is copied, so later changes to the caller's array don't alter this result;
            // null becomes an empty array.
            this.offsets = Arrays.copyOf(newOffsets, newOffsets.length);
        }
    }

    @Override
    public String getNamePlusCount() {
        // With 3 offsets this yields "Title (3)"; with 0 or 1 offsets it is just the name.
        return (this.offsets == null || this.offsets.length <= 1) ? name : name + " (" + offsets.length + ")";
    }
}
