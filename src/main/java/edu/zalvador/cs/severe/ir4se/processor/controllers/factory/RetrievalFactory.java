/*
 * Turns configuration strings into the parts of a run: createProcessor picks a processor class
 * from a name, while createIndexer and getSearcher both pass the retrieval model through
 * checkModel first. An unknown name or model is rejected with ParameterException before anything
 * is built. checkModel's upper-cased result drives getSearcher's switch.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.factory;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorshipRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGRetrievalProcessor2;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.bm25.BM25RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucene.LuceneRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.search.VSMRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.store.Directory;

/**
 * Creates processors by name and indexers and searchers by retrieval model. Names are compared
 * ignoring case.
 */
public class RetrievalFactory {

    /**
     * The list of accepted models that checkModel matches the upper-cased model against. A model
     * added here without its own case in getSearcher would reach the VSM searcher through the
     * default branch.
     */
    private static final List<String> MODELS = Arrays.asList("LUCENE", "CG", "BM25", "VSM");

    public static RetrievalProcessor createProcessor(String name) throws ParameterException {
        // Upper-casing makes "cg", "Cg" and "CG" alike. A null name throws NullPointerException
        // here, not ParameterException.
        switch (name.toUpperCase()) {
            // "DEFAULT" falls through to "CG", so both names create the same call-graph processor.
            case "DEFAULT":
            case "CG":
                return new CallGraphRetrievalProcessor();
            case "AUTHOR":
                return new AuthorshipRetrievalProcessor();
            case "AUTHOR_CG":
                return new AuthorCGRetrievalProcessor();
            case "AUTHOR_CG2":
                return new AuthorCGRetrievalProcessor2();
            case "QUERY_TERM":
                return new QueryTermProcessor();
            default:
                throw new ParameterException("Unknown retrieval processor: " + name);
        }
    }

    /**
     * Every model searches an index on disk, so they all share one indexer.
     */
    public static RetrievalIndexer createIndexer(String model) throws ParameterException {
        // Called only for its exception; the returned name is unused, and every valid model gets
        // the same indexer.
        checkModel(model);
        return new DefaultRetrievalIndexer();
    }

    /**
     * Opens the index at indexPath; indexDir is not used, and the callers pass null.
     */
    public static RetrievalSearcher getSearcher(String model, Map<String, String> params, String indexPath,
                                                Directory indexDir) throws Exception {
        // The model was validated here, so the default branch is reached only by "VSM".
        switch (checkModel(model)) {
            case "LUCENE":
                return new LuceneRetrievalSearcher(indexPath, params);
            case "CG":
                return new CallGraphRetrievalSearcher(indexPath, params);
            case "BM25":
                return new BM25RetrievalSearcher(indexPath, params);
            default:
                return new VSMRetrievalSearcher(indexPath, params);
        }
    }

    /**
     * Returns the upper-cased model, so "bm25" gives "BM25". A null model, or one outside MODELS,
     * throws instead.
     */
    private static String checkModel(String model) throws ParameterException {
        if (model == null || !MODELS.contains(model.toUpperCase())) {
            throw new ParameterException("Unknown retrieval model: " + model);
        }
        return model.toUpperCase();
    }
}
