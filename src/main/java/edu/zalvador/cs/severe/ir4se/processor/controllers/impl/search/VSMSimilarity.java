package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.search;

import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * The vector space model similarity of VSMRetrievalSearcher: Lucene's TF-IDF similarity as it is.
 */
public class VSMSimilarity extends DefaultSimilarity {
}
