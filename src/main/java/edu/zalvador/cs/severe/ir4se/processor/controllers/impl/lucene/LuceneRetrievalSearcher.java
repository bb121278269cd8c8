/*
 * Plugs Lucene's default TF-IDF vector space similarity into the shared Lucene searcher. Both
 * constructors only pass their arguments to the parent, which opens the index and then calls
 * setSimilarity.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucene;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucenefmw.LuceneFmwRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.store.Directory;

/**
 * Searcher with Lucene's default vector space similarity.
 */
public class LuceneRetrievalSearcher extends LuceneFmwRetrievalSearcher {

    public LuceneRetrievalSearcher(String indexPath, Map<String, String> params) throws IOException, SearchException {
        super(indexPath, params);
    }

    public LuceneRetrievalSearcher(Directory index, Map<String, String> params) throws IOException, SearchException {
        super(index, params);
    }

    @Override
    protected void setSimilarity() {
        // The parent calls this only after it has built its searcher, so this.searcher is already
        // set here.
        this.searcher.setSimilarity(new DefaultSimilarity());
    }
}
