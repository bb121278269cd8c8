/*
 * Configures a Lucene searcher to rank documents with BM25, using the k1 and b tuning values from
 * the params map; it overrides the parent's setSimilarity hook and swaps the similarity on the
 * inherited searcher.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.bm25;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucenefmw.LuceneFmwRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.search.similarities.BM25Similarity;

public class BM25RetrievalSearcher extends LuceneFmwRetrievalSearcher {
    public BM25RetrievalSearcher(String indexPath, Map<String, String> params) throws IOException, SearchException {
        super(indexPath, params);
    }

    @Override
    protected void setSimilarity() throws SearchException {
        // Both keys must be present and non-empty; a missing or empty value fails with the same
        // SearchException message.
        if(this.params.get("k1") == null || this.params.get("b") == null)
            throw new SearchException("There are no values for k1 and b");
        if(this.params.get("k1").isEmpty() || this.params.get("b").isEmpty())
            throw new SearchException("There are no values for k1 and b");
        try {
            float k1 = Float.parseFloat(this.params.get("k1"));
            float b = Float.parseFloat(this.params.get("b"));
            BM25Similarity similarity = new BM25Similarity(k1, b);
            this.searcher.setSimilarity(similarity);
        }
        catch(NullPointerException | NumberFormatException e) {
            throw new SearchException(e.getMessage());
        }
    }
}
