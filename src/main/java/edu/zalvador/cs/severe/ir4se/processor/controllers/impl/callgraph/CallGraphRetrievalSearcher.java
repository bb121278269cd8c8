package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParameterException;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Ranks every corpus document for a query. The score combines the Lucene text score with a
 * structural similarity derived from the query's stack-trace files and the call graph, weighted by
 * alpha.
 */
public class CallGraphRetrievalSearcher extends RetrievalSearcher {
    /**
     * Lucene objects
     */
    protected IndexSearcher searcher;
    protected StructuralSimilarityCalculator similarityCalculator;
    protected IndexReader reader;
    protected QueryParser parser;

    protected Map<Query, Set<String>> queryStack;
    protected List<RetrievalDoc> corpus;

    // Ranking function weigh
    protected float alpha;

    /**
     * @param indexPath path to open the index
     * @param params params all parameters used to load the string analyzer
     * @throws IOException
     */
    public CallGraphRetrievalSearcher(String indexPath, Map<String, String> params) throws IOException, SearchException {
        // Opens a Lucene index stored on disk at indexPath. The path must be an existing
        // directory.
        super(indexPath, params);
        // Default qre query parser
        Analyzer analyzer = new StandardAnalyzer();
        // TODO: ENUM FILEDS
        String field = "text";
        // Create a query parser on the field "text"
        this.parser = new QueryParser(field, analyzer);

        File fileIndex = new File(indexPath);
        if(!(fileIndex.exists() && fileIndex.isDirectory()))
            throw new SearchException("Invalid index path!");
        // Read the index in disk
        this.reader = DirectoryReader.open(FSDirectory.open(fileIndex.toPath()));

        // Open the index
        this.searcher = new IndexSearcher(this.reader);

        // Initializes the similarity
        this.initializeSimilarity();
    }

    /**
     * Used for the RAM Index (QuRE)
     * @param indexDir
     * @param params
     * @throws IOException
     */
    public CallGraphRetrievalSearcher(Directory indexDir, Map<String, String> params) throws IOException, SearchException {
        // Used with an already built Directory, so no index path is passed to the base class.
        super(null, params);
        // Default qre query parser
        Analyzer analyzer = new StandardAnalyzer();
        // TODO: ENUM FILEDS
        String field = "text";
        // Create a query parser on the field "text"
        this.parser = new QueryParser(field, analyzer);
        // Read the index
        this.reader = DirectoryReader.open(indexDir);

        // Open the index
        this.searcher = new IndexSearcher(this.reader);

        // Initializes the similarity
        this.initializeSimilarity();
    }

    /**
     * Check if the stacktrace exists for this query.
     * @param query
     * @return
     */
    protected boolean queryHasStackTrace(Query query) {
        // The query must be a key in queryStack; otherwise this throws NullPointerException, which
        // searchQuery rethrows as a SearchException.
        return this.queryStack.get(query).size() > 0;
    }

    private void initializeSimilarity() throws SearchException {
        String distAlgorithm = this.params.get("sp");
        // The inner if has no braces. If any key is missing or any value is empty, control falls
        // through to the throw below. alpha and dt must parse as floats.
        if(this.params.containsKey("alpha") && this.params.containsKey("dt") && this
                .params.containsKey("sp"))
            if (!this.params.get("alpha").isEmpty() && !this.params.get("dt").isEmpty() &&
                    !distAlgorithm.isEmpty()) {
                try {
                    this.alpha = Float.parseFloat(this.params.get("alpha"));
                    float distThreshold = Float.parseFloat(this.params.get("dt"));
                    // Set the similarity used in the search:
                    this.similarityCalculator = new StructuralSimilarityCalculator(distThreshold, distAlgorithm);
                    // Default vector space model similarity
                    Similarity similarity = new DefaultSimilarity();
                    this.searcher.setSimilarity(similarity);
                }
                catch (NullPointerException | NumberFormatException e) {
                    throw new SearchException(e.getMessage());
                }
                // Returns past the throw once the similarity setup has succeeded.
                return;
            }
        throw new SearchException("There are no values for alpha, distance threshold (dt), or shortest path algorithm (sp)");
    }

    /**
     * Computes the sim(d,q) based on str_sim and word_sim for the target system.
     * @param structSim
     * @param textualSim
     * @return
     */
    protected float computeTotalSimilarity(float structSim, float textualSim) {
        // Example: with alpha 0.3, structSim 0.5 and textualSim 0.2, the total is 0.3*0.5 +
        // 0.7*0.2 = 0.29. Because beta is 1 - alpha, an alpha outside 0..1 gives one of the terms
        // a negative weight.
        float beta = 1 - this.alpha;
        // sim(d,q) = a * str_sim(d,q) + b * word_sim(d,q)
        return (this.alpha * structSim + beta * textualSim);
    }

    /**
     * Calculates the structural similarity based on a target document and a query.
     * @param query
     * @param corpusDoc
     * @return
     */
    protected float computeStructuralSimilarity(Query query, String corpusDoc) throws SearchException {
        // Stack docs for the current query
        Set<String> stackDocs = null;
        // If the query has no entry, null is passed on as the stack set.
        if (this.queryStack.containsKey(query))
            stackDocs = this.queryStack.get(query);
        return this.similarityCalculator.computeStructuralSimilarity(stackDocs, corpusDoc, true);
    }

    /**
     * Search the query.
     * IMPORTANT: Always retrieve ALL the documents of the corpus.
     *
     * @param query
     * @return
     * @throws SearchException
     */
    @Override
    public List<RetrievalDoc> searchQuery(Query query) throws SearchException {
        // setQueryStack and setCorpus must both have been called. Otherwise the search fails with
        // "Missing objects".
        if(this.queryStack != null && this.corpus != null) {
            List<RetrievalDoc> retrievedDocs = new ArrayList<>();
            try {
                // Parse a simple query that searches for "text":
                String txtQuery = query.getTxt();
                // Increase the number of clauses.
                BooleanQuery.setMaxClauseCount(1000000);
                org.apache.lucene.search.Query luceneQuery = this.parser.parse(txtQuery);
                // Retrieve ALL the docs
                int resultsNumber = this.reader.numDocs();
                TopScoreDocCollector collector = TopScoreDocCollector.create(resultsNumber);
                // Search and collect the results
                this.searcher.search(luceneQuery, collector);

                // Iterate through the results:
                ScoreDoc[] hits = collector.topDocs().scoreDocs;
                for(ScoreDoc hit : hits) {
                    RetrievalDoc doc = new RetrievalDoc();
                    // hit.doc also indexes the corpus list, so the index must have been built from
                    // this same corpus in the same order.
                    float totalSim = hit.score;
                    // Combine with the structural similarity
                    if(this.queryHasStackTrace(query))
                        // Try to compute it
                        totalSim = computeTotalSimilarity(computeStructuralSimilarity(query,
                                this.corpus.get(hit.doc).getOriginalDocName()), hit.score);
                    // In this case, the hit.score represents the word_sim(DT) application for documents d in collection C
                    // Document has similarity with the query?
                    if(totalSim > 0) {
                        doc.setScore(totalSim);
                        doc.setDocId(hit.doc);
                        // Copies the stack distance set by the last structural computation, then
                        // resets it to -1 so a later document cannot inherit it.
                        doc.setStackDist(this.similarityCalculator.getDistStack());
                        this.similarityCalculator.setDistStack(-1);
                        doc.setDocName(this.reader.document(hit.doc).getField("docName").stringValue());
                        retrievedDocs.add(doc);
                    }
                }

                // Add the other documents to the results.
                // Not possible to do it based on the LM, as we don't have vocabulary for all the files.
                for(RetrievalDoc corpusDoc : this.corpus) {
                    // Whether a corpus document counts as already retrieved depends on
                    // RetrievalDoc.equals.
                    if(!retrievedDocs.contains(corpusDoc)) {
                        RetrievalDoc doc = new RetrievalDoc();
                        // With no text match the score is alpha * structSim; for example, alpha
                        // 0.3 and structSim 0.5 give 0.15. Without a stack trace the score stays 0
                        // and the document is dropped.
                        float totalSim = 0;
                        // Combine with the structural similarity
                        if(this.queryHasStackTrace(query))
                            // Try to compute it
                            totalSim = computeTotalSimilarity(computeStructuralSimilarity(query, corpusDoc.getOriginalDocName()), 0); // Word_Sim = 0 - No match
                        // Document has similarity with the query?
                        if(totalSim > 0) {
                            // The docName comes from the corpus doc, as the index has no hit for it.
                            doc.setScore(totalSim);
                            doc.setDocId(corpusDoc.getDocId());
                            doc.setStackDist(this.similarityCalculator.getDistStack());
                            this.similarityCalculator.setDistStack(-1);
                            doc.setDocName(corpusDoc.getDocName());
                            retrievedDocs.add(doc);
                        }
                    }
                }

                // Order the results
                retrievedDocs.sort(RetrievalDoc.ScoreRetrievalDocComparator);
                // Add the rankings
                int i = 0;
                // Ranks follow the sorted order and start at 1.
                for(RetrievalDoc doc : retrievedDocs)
                    doc.setDocRank(++i);
            }
            catch(IOException | ParseException | NullPointerException e) {
                SearchException e2 = new SearchException(e.getMessage());
                ExceptionUtils.addStackTrace(e, e2);
                throw e2;
            }
            return retrievedDocs;
        }
        throw new SearchException("Missing objects to run the search");
    }

    /**
     * Close the index.
     * @throws SearchException
     */
    @Override
    public void close() throws SearchException {
        // Closes only the reader. A Directory passed to the constructor is not closed here.
        if(this.reader != null)
            try {
                this.reader.close();
            }
            catch(IOException e) {
                throw new SearchException(e.getMessage());
            }
    }

    /**
     * Check which file paths from the query stack were not found in the graph.
     * @return
     */
    public Set<String> getNotFoundInGraph() {
        // Returns the calculator's set, which accumulates across all searches run so far.
        return this.similarityCalculator.getNotFoundInGraph();
    }

    public void setQueryStack(Map<Query, Set<String>> queryStack) {
        this.queryStack = queryStack;
    }

    public void setCorpus(List<RetrievalDoc> corpus) {
        this.corpus = corpus;
    }

    public void setCallGraph(Graph<String, String> callGraph) throws ParameterException, SearchException {
        // The calculator is created in the constructor, so the graph can be set any time after
        // construction.
        this.similarityCalculator.setCallGraph(callGraph);
    }
}
