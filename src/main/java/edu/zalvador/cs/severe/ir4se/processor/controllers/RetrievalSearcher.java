package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.util.List;
import java.util.Map;

/**
 * Searches an index. Results come highest score first, ranked from 1, with the corpus doc ids.
 */
public abstract class RetrievalSearcher {

    protected Map<String, String> params;

    /**
     * Subclasses open the index themselves; the path is null when they read one already open in
     * memory.
     */
    public RetrievalSearcher(String indexPath, Map<String, String> params) {
        this.params = params;
    }

    public abstract List<RetrievalDoc> searchQuery(Query query) throws SearchException;

    public abstract void close() throws SearchException;
}
