/*
 * Serializable holder that pairs a query phrase with the QueryInput scopes it applies to. The
 * inputs list is kept by reference, not copied, and both fields stay null after the no-argument
 * constructor until the setters run.
 */
package org.valnoria.bom.search;

import java.io.Serializable;
import java.util.List;

public class QueryBundle implements Serializable {
    public static final String NAME = "queryBundle";
    
    private static final long serialVersionUID = 2040713092005990462L;
    
    private String queryPhrase;
    private List<QueryInput> inputs;
    
    public QueryBundle() {
    }
    
    public QueryBundle(final String queryPhrase, final List<QueryInput> inputs) {
        this.queryPhrase = queryPhrase;
        this.inputs = inputs;
    }

    public String getQueryPhrase() {
        return queryPhrase;
    }

    public void setQueryPhrase(String queryPhrase) {
        this.queryPhrase = queryPhrase;
    }

    public List<QueryInput> getInputs() {
        return inputs;
    }

    public void setInputs(List<QueryInput> inputs) {
        this.inputs = inputs;
    }
}
