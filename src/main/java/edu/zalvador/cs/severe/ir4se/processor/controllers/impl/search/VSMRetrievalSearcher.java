/*
 * Lucene-backed searcher that differs from its parent only in the similarity it installs: both
 * constructors pass their arguments straight to the parent, and setSimilarity puts a VSMSimilarity
 * on the inherited searcher.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.search;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucenefmw.LuceneFmwRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;

public class VSMRetrievalSearcher extends LuceneFmwRetrievalSearcher {
	
	public VSMRetrievalSearcher(String indexPath, Map<String, String> params) throws IOException, SearchException {
		super(indexPath, params);
	}
	
	public VSMRetrievalSearcher(Directory index, Map<String, String> params) throws IOException, SearchException {
		super(index, params);
	}

	@Override
	protected void setSimilarity() throws SearchException {
		try {
			Similarity similarity = new VSMSimilarity();
			searcher.setSimilarity(similarity);
		} catch (NullPointerException | NumberFormatException e) {
			throw new SearchException(e.getMessage());
		}
	}
	
}
