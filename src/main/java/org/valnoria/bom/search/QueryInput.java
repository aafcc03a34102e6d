/*
 * Describes one search scope as a Type plus the single field that Type uses. The constructor is
 * private, so instances come only from the four factories. Each factory sets just its own field:
 * for example, createBookQuery fills bookIds while rootFolderId and uri stay null, so getType
 * tells which getter holds a value.
 */
package org.valnoria.bom.search;

import java.io.Serializable;
import java.util.List;

public class QueryInput implements Serializable {
    public enum Type {
        ALL_CONTENT, ROOT_FOLDER, BOOK, URI
    }
    
    private static final long serialVersionUID = 5928803074864430954L;
    
    private Type type;
    private Integer rootFolderId;
    private List<Integer> bookIds;
    private String uri;
    
    private QueryInput(final Type type) {
        this.type = type;
    }

    public static QueryInput createAllContentQuery() {
        return new QueryInput(Type.ALL_CONTENT);
    }
    
    public static QueryInput createRootFolderQuery(final Integer rootFolderId) {
        final QueryInput input = new QueryInput(Type.ROOT_FOLDER);
        input.rootFolderId = rootFolderId;
        return input;
    }
    
    public static QueryInput createBookQuery(final List<Integer> bookIds) {
        final QueryInput input = new QueryInput(Type.BOOK);
        // The list is stored by reference, so changes the caller makes afterwards show through
        // getBookIds.
        input.bookIds = bookIds;
        return input;
    }
    
    public static QueryInput createUriQuery(final String uri) {
        final QueryInput input = new QueryInput(Type.URI);
        input.uri = uri;
        return input;
    }
    
    public Type getType() {
        return type;
    }

    public Integer getRootFolderId() {
        return rootFolderId;
    }

    public List<Integer> getBookIds() {
        return bookIds;
    }

    public String getUri() {
        return uri;
    }
}
