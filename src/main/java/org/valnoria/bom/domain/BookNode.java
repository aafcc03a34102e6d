/*
 * Holds one node of the book's navigation tree: its database id, parent id, display titles, uri,
 * optional audio link, content flag and child nodes. A node is filled either from a node-table
 * cursor row or through setters while BookNodeDataList builds the whole tree, and addChild is how
 * that tree is linked. setTitle shortens two front-matter titles, and getNavTitle derives a
 * chapter label from the uri.
 */
package org.valnoria.bom.domain;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class BookNode extends BaseElementData {

    private static final String TITLE_PAGE = "Title Page of the Book of Mormon";
    private static final String TITLE_PAGE_ALT = "Title Page";

    private static final String EXPLANATION = "A Brief Explanation about the Book of Mormon";
    private static final String EXPLANATION_ALT = "Brief Explanation";

    /**
     * Stays null until the first non-null child is added, so getChildren can return null;
     * getChildrenCount and getChild treat null as no children.
     */
    private List<BookNode> children;
    private Integer parentId;

    // sqlite fields
    private String title;
    private String shortTitle;
    private String uri;
    private String audioUrl;

    private boolean hasContent;

    public BookNode() {
    }

    /**
     * Reads columns by name, so the cursor must already sit on a row that has parent_id, title,
     * short_title and uri; the name is set from the title only after setTitle has shortened it.
     */
    public BookNode(Cursor cursor) {
        super(cursor);

        // parent
        parentId = cursor.getInt(cursor.getColumnIndex(MLDatabase.CL_PARENT_ID));

        // sqlite fields
        setTitle(cursor.getString(cursor.getColumnIndex(MLDatabase.CL_TITLE)));
        shortTitle = cursor.getString(cursor.getColumnIndex(MLDatabase.CL_SHORT_TITLE));
        uri = cursor.getString(cursor.getColumnIndex(MLDatabase.CL_URI));

        setName(title);
    }

    public void setBookNodeParentId(final Integer parentId) {
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Example: a uri ending in "/alma/07" gives "Chapter 7", because parseInt drops the leading
     * zero. A uri ending in "/" or in a non-numeric segment such as "title-page" falls back to the
     * title. The uri must be set before this is called.
     */
    public String getNavTitle() {
        int index = uri.lastIndexOf('/');
        String num;
        // a numeric last path segment is shown as a chapter number
        if (index > -1 && uri.length() > ++index) {
            if ((num = uri.substring(index)).length() > 0 && isDigitsOnly(num)) {
                return "Chapter " + Integer.parseInt(num);
            }
        }
        return title;
    }

    /**
     * Null is stored unchanged; only exact, case-sensitive matches of the two long titles are
     * replaced.
     */
    public void setTitle(String title) {

        if (title != null) {
            if (title.equals(TITLE_PAGE)) {
                title = TITLE_PAGE_ALT;
            } else if (title.equals(EXPLANATION)) {
                title = EXPLANATION_ALT;
            }
        }

        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean hasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    /**
     * Returns null instead of throwing for a negative or too-large position, or when no child was
     * ever added.
     */
    public BookNode getChild(int position) {
        return ((children != null && children.size() > position && position >= 0) ? children
                .get(position) : null);
    }

    public List<BookNode> getChildren() {
        return children;
    }

    public int getChildrenCount() {
        return (children == null ? 0 : children.size());
    }

    public void addChild(final BookNode child) {
        if (child == null) {
            return;
        }

        // init children
        if (children == null) {
            children = new ArrayList<BookNode>();
        }
        children.add(child);
    }

    @Override
    public String getShortName() {
        return shortTitle;
    }

    @Override
    public Integer getParentId() {
        return parentId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * An empty sequence gives true, which is why getNavTitle checks the segment length first; null
     * gives false.
     */
    public static boolean isDigitsOnly(CharSequence str) {

        if (str  == null) {
            return false;
        }

        final int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
