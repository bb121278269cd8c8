package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.QureRetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RAMRetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParseException;
import edu.zalvador.cs.severe.ir4se.processor.utils.FileRetrievalUtils;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one configuration. It indexes the corpus in memory, reads the queries, stack traces and
 * call graph, searches each query that has a stack trace, then evaluates and writes the results.
 */
public class CallGraphRetrievalProcessor extends RetrievalProcessor {
    private static Logger LOGGER = LoggerFactory.getLogger(CallGraphRetrievalProcessor.class);

    @Override
    public void processSystem(String filepath) throws Exception {

        // Read all the params
        ParamParser parParser = new DefaultParamsParser();
        Map<String, String> params = parParser.readParamFile(filepath);

        String resultFileName = ParameterUtils.getConfigName(params);
        LOGGER.info("Running configuration: " + resultFileName);

        CallGraphRetrievalParser parser = new CallGraphRetrievalParser();
        // Read the corpus docs
        LOGGER.info("Reading the corpus...");
        List<RetrievalDoc> docs = parser.readCorpus(ParameterUtils.getCorpFilePath(params),
                ParameterUtils.getDocMapPath(params));

        ParameterUtils.getRetrievalModel(params);
        CallGraphRetrievalSearcher searcher = null;
        // Use RAM disk Lucene index
        RAMRetrievalIndexer indexer = new RAMRetrievalIndexer();
        LOGGER.info("Indexing...");
        Directory index = indexer.buildIndex(docs, params);

        LOGGER.info("Reading the queries...");
        List<Query> queries = parser.readQueriesWithKey(ParameterUtils.getQueriesFilePath(params),
                ParameterUtils.getOriginalQueriesPath(params));

        // Add system info to the queries
        queries.forEach(q -> q.addInfoAttribute("system", params.get("system")));

        LOGGER.info("Total # of queries: " + queries.size());
        // Read the Query Stack File
        LOGGER.info("Reading the query stack...");
        Map<Query, Set<String>> queryStack = parser.readQueryStack(ParameterUtils.getStackTraceFilePath(params));

        // Counts only queries whose stack-trace set is non-empty.
        LOGGER.info("# of queries with traces: " + queryStack.entrySet().stream().filter(q -> !q.getValue().isEmpty()).count());

        LOGGER.info("Reading the graph...");
        // Upper-cased so that a level of "c" still matches the "C" case in readCallGraph.
        String granularity = this.getGranularity(params);
        Graph<String, String> callGraph = parser.readCallGraph(ParameterUtils.getGraphFilePath(params), granularity);

        // The setters must run before searching. searchQuery throws when the stack map or corpus
        // is unset, and the graph is handed to the similarity calculator created in the
        // constructor.
        searcher = new CallGraphRetrievalSearcher(index, params);
        searcher.setQueryStack(queryStack);
        searcher.setCallGraph(callGraph);
        searcher.setCorpus(docs);

        RetrievalEvaluator evaluator = new DefaultRetrievalEvaluator(docs.size(), 10);

        // Load relevance judgments
        LOGGER.info("Reading the relevance judgments...");
        Map<Query, RelJudgment> relJudgements = parser.readReleJudgments(ParameterUtils.getRelJudFilePath(params),
                ParameterUtils.getDocMapPath(params));

        Map<Query, List<RetrievalDoc>> filteredDocResults = new LinkedHashMap<>();
        Map<Integer, Integer> docResultsSize = new LinkedHashMap<>();
        Map<Query, List<Double>> queryEvals = new LinkedHashMap<>();
        Map<Query, List<RetrievalDoc>> queryResults = new HashMap<>();
        LOGGER.info("Searching...");
        try {
            // Only queries with a non-empty stack-trace set are searched. The others appear in no
            // result, evaluation or output map.
            for(Query query : queries) {
                // Skip queries without stack trace
                if(queryStack.get(query) == null || queryStack.get(query).size() <= 0)
                    continue;
                List<RetrievalDoc> results = null;
                // Let the user know of exceptions, but keep processing
                try {
                    results = searcher.searchQuery(query);
                    // The result is recorded before evaluation, so a query whose evaluation fails
                    // still has an entry here but none in queryEvals.
                    queryResults.put(query, results);

                    // Rel Jud evaluation
                    // Process the Rel Judgment evaluation:
                    RelJudgment relJudgment = relJudgements.get(query);
                    // A query missing from the judgments throws at this point and is logged and
                    // skipped by the catch below. A query with an empty judgment is logged and left
                    // out of the evaluation; its results are still written.
                    if(relJudgment.getRelevantDocs().isEmpty()) {
                        LOGGER.info("No rel jud evaluation for query: " + query.getQueryId());
                        continue;
                    }
                    List<RetrievalDoc> relRetJud = evaluator.filterRelevantDocs(relJudgment, results);
                    // Evaluate the query based on the Rel Judgment
                    List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJudgment, results);

                    // Keep in memory to evaluate the overall model
                    filteredDocResults.put(query, relRetJud);
                    // Keyed by query ID, so two queries with the same ID share one entry.
                    docResultsSize.put(query.getQueryId(), results.size());
                    queryEvals.put(query, resultsRelJud);
                }
                catch(Exception e) {
                    // A failure affects only this query; the loop goes on with the next one.
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // The set collects misses from all searches so they are reported once, after the loop.
            Set<String> notFoundInGraph = searcher.getNotFoundInGraph();
            if (!notFoundInGraph.isEmpty()) {
                StringBuffer buf = new StringBuffer("Docs not found in graph: ");
                for (String notFound : notFoundInGraph) {
                    buf.append(notFound + ",");
                }
                LOGGER.error(buf.toString());
            }
        }
        finally {
            // Close the search object
            if(searcher != null)
                searcher.close();
        }

        LOGGER.info("Evaluating the model...");
        // Evaluate the model
        RetrievalStats modelStats = evaluator.evaluateModel(queryEvals);
        // dt is parsed as the searcher parses it; graph distances are whole numbers, so the whole
        // part of dt is the threshold in effect.
        modelStats.setAlpha(Double.valueOf(params.get("alpha")));
        modelStats.setLambda((int) Float.parseFloat(params.get("dt")));

        // Filtered files - Create the filtered file
        String systemName = ParameterUtils.getSystem(params);
        QureRetrievalWriter writer = new QureRetrievalWriter(systemName, docs, filteredDocResults, docResultsSize);
        LOGGER.info("Writing the results...");
        // Write the filtered docs
        LOGGER.info("Writing filtered docs...");
        String filteredResultsPath = ParameterUtils.getResultsFilePath(params, "filt-results");
        // Remove file first
        FileRetrievalUtils.removeFile(filteredResultsPath);
        // Passing null for QureStatsInfo object, as we don't need it
        writer.writeStats(null, filteredResultsPath);
        LOGGER.info(filteredResultsPath);

        // Write the queries results (not in QuRE format)
        // Model and query stats
        LOGGER.info("Writing stats...");
        RetrievalWriter writer2 = new DefaultRetrievalWriter();
        // Remove file first
        FileRetrievalUtils.removeFile(ParameterUtils.getStatsFilePath(params));
        writer2.writeQueryResults(queryResults, ParameterUtils.getResultsFilePath(params));
        writer2.writeStats(modelStats, ParameterUtils.getStatsFilePath(params));
        // Adds this model's stats to statsAccumulator under the system name.
        statsAccumulator.addStats(systemName, modelStats);

        LOGGER.info("Done!");
    }

    /**
     * The "level" key must be present; without it, trim throws NullPointerException. A blank value
     * throws ParseException.
     */
    private String getGranularity(Map<String, String> params) throws ParseException {
        String granularity = params.get("level").trim().toUpperCase();
        if(granularity.isEmpty())
            throw new ParseException("There is no value for level");
        return granularity;
    }
}
