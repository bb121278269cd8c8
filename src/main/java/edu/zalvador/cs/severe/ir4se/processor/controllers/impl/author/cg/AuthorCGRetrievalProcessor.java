/*
 * Runs one retrieval experiment from a parameter file. It reads a corpus and indexes it, then
 * reads the queries, relevance judgments, per-query stack traces and a call graph, and searches
 * each query with a call-graph-aware searcher. When authorship is enabled, it clusters documents
 * by author and raises result scores within each query's author context before evaluating. The
 * same corpus list feeds the indexer, the clustering, the searcher and the evaluator. Indexing
 * must finish before searching, and the searcher is closed before any boosting, which works only
 * on the stored result lists.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.factory.RetrievalFactory;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.QueryAuthorMapper;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataConnComp;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalSearcher;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorCGRetrievalProcessor extends RetrievalProcessor {

	/**
	 * Parameter-file keys; the author_info value selects which authorship file is loaded.
	 */
	private static final String AUTHORSHIP = "authorship";

	private static final String ALL_AUTHORS = "all_authors";
	private static final String RANK_WEIGHT = "rank_weight";
	private static final String BOOST_REPETITION = "boost_repetition";
	private static final String DOC_RANK = "doc_rank";
	private static final String AUTHOR_INFO = "author_info";

	private static Logger LOGGER = LoggerFactory.getLogger(AuthorCGRetrievalProcessor.class);

	@Override
	public void processSystem(String filepath) throws Exception {
		ParamParser parParser = new DefaultParamsParser();
		Map<String, String> params = parParser.readParamFile(filepath);
		String resultFileName = ParameterUtils.getConfigName(params);

		LOGGER.info("Running configuration: " + resultFileName);

		// Author booster parameters
		boolean boostAuthorship = ParameterUtils.getBoolParam(AUTHORSHIP, params);
		// These four flags are read even when authorship is off, but they are only used to build
		// the BoosterGCParams for the booster.
		boolean allAuthors = ParameterUtils.getBoolParam("A", ALL_AUTHORS, params);
		boolean authorRank = ParameterUtils.getBoolParam("R", RANK_WEIGHT, params);
		boolean boostRep = ParameterUtils.getBoolParam("B", BOOST_REPETITION, params);
		boolean docRank = ParameterUtils.getBoolParam("D", DOC_RANK, params);

		AuthorCGParser parser = new AuthorCGParser();
		LOGGER.info("Reading the corpus...");
		List<RetrievalDoc> corpusDocs = parser.readCorpus(ParameterUtils.getCorpFilePath(params),
				ParameterUtils.getDocMapPath(params));

		String retModel = ParameterUtils.getRetrievalModel(params);
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexFolderPath(params);
		// The searcher is later opened on this same folder, so the index built here is what every
		// query runs against.
		FileRetrievalUtils.createEmptyFolder(indxFolder);
		LOGGER.info("Indexing...");
		indexer.buildIndex(indxFolder, corpusDocs, params);

		LOGGER.info("Reading the queries...");
		List<Query> queries = parser.readQueries(ParameterUtils.getQueriesFilePath(params));

		LOGGER.info("Reading the relevance judgments...");
		Map<Query, RelJudgment> relJudments = parser.readReleJudgments(ParameterUtils.getRelJudFilePath(params),
				ParameterUtils.getDocMapPath(params));

		LOGGER.info("Reading the stack traces...");
		// The stack traces are used twice: by the searcher when it ranks results and by the writer
		// when it outputs them.
		Map<Query, Set<String>> queryStack = parser.readQueryStack(ParameterUtils.getStackTraceFilePath(params));

		LOGGER.info("Reading the graph...");
		String granularity = getGranularity(params);
		Graph<String, String> callGraph = parser.readCallGraph(ParameterUtils.getGraphFilePath(params), granularity);

		// STEP 1: Identify author contexts and who is important in those contexts
		AuthorCGBooster booster = null;
		// Both stay null unless authorship is enabled, and they are only dereferenced under that
		// same flag.
		Map<Query, List<ClassAuthor>> queryAuthor = null;

		if (boostAuthorship) {
			LOGGER.info("Reading the authorship info...");
			Map<ClassAuthor, ClassContribution> authorInfo = parser.readAuthorship(getAuthorFile(params));

			LOGGER.info("Assigning authorship contexts to queries...");
			AuthorClusterData clusterData = new AuthorClusterDataConnComp(corpusDocs, authorInfo, callGraph, true, null,
					true);
			// Clustering runs before the same clusterData object is given to both the query mapper
			// and the booster.
			clusterData.clusterDocs();
			QueryAuthorMapper mapper = new QueryAuthorMapper(clusterData, params, corpusDocs);
			queryAuthor = mapper.getQueryAuthorContext(queries);

			BoosterGCParams boosterParams = new BoosterGCParams(allAuthors, authorRank, docRank, boostRep);
			booster = new AuthorCGBooster(clusterData, authorInfo, boosterParams);
		}

		// STEP 2: Search
		CallGraphRetrievalSearcher searcher = new CallGraphRetrievalSearcher(indxFolder, params);
		searcher.setQueryStack(queryStack);
		searcher.setCallGraph(callGraph);
		searcher.setCorpus(corpusDocs);

		RetrievalEvaluator evaluator = new DefaultRetrievalEvaluator(corpusDocs.size());
		Map<Query, List<RetrievalDoc>> queryResults = new HashMap<Query, List<RetrievalDoc>>();
		LOGGER.info("Searching... [" + queries.size() + " queries]");
		try {
			for (Query query : queries) {
				// If a search throws, the error is logged and null is stored for that query, so
				// one failing query does not stop the loop. The boosting step skips null results.
				List<RetrievalDoc> results = null;
				try {
					results = searcher.searchQuery(query);
					setNamesResults(results, corpusDocs);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
				queryResults.put(query, results);
			}
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}

		// STEP 1.5: Boost the results in the corresponding context
		if (boostAuthorship) {
			LOGGER.info("Integrating queries with the authorship info...");
		}

		// A LinkedHashMap keeps the evaluations in query order for evaluateModel.
		Map<Query, List<Double>> queryEvals = new LinkedHashMap<Query, List<Double>>();
		for (Query query : queries) {
			List<RetrievalDoc> results = queryResults.get(query);

			if (boostAuthorship && results != null && !results.isEmpty()) {
				// The bonus is a quarter of the score gap between the first and the last result.
				// For example, scores of 8.0 first and 2.0 last give (8.0 - 2.0) / 4 = 1.5. A
				// single result gives a bonus of 0.
				float bonus = (results.get(0).getDocScore() - results.get(results.size() - 1).getDocScore()) / 4;
				LOGGER.info("Bonus for query " + query.getQueryId() + ": " + bonus);
				// The booster receives the same list object that is stored in queryResults.
				// Evaluation and writing therefore see the list after this call, not a separate
				// copy.
				booster.boostResults(query, results, bonus, queryAuthor.get(query));
			}

			RelJudgment relJudgment = relJudments.get(query);

			// A query with an empty judgment is logged and left out of the evaluation; its results
			// are still written.
			if (relJudgment.getRelevantDocs().isEmpty()) {
				LOGGER.info("No rel jud evaluation for query: " + query.getQueryId());
				continue;
			}
			// Evaluation runs after boosting, so the per-query measures reflect the boosted list,
			// which may be null if the search failed.
			List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJudgment, results);
			queryEvals.put(query, resultsRelJud);
		}

		LOGGER.info("Evaluating the model...");
		RetrievalStats modelStats = evaluator.evaluateModel(queryEvals);

		// Writing the results
		LOGGER.info("Writing the results...");
		AuthorCGWriter writer = new AuthorCGWriter(queryStack);
		// The stats file is removed before the query results and the new stats are written.
		FileRetrievalUtils.removeFile(ParameterUtils.getStatsFilePath(params));
		writer.writeQueryResults(queryResults, ParameterUtils.getResultsFilePath(params));
		writer.writeStats(modelStats, ParameterUtils.getStatsFilePath(params));

		LOGGER.info("Done!");
	}

	/**
	 * Reads the level parameter, trimmed and upper-cased, so " method " becomes "METHOD". A value
	 * that is blank after trimming raises ParseException. The result selects the call graph's
	 * granularity.
	 */
	private String getGranularity(Map<String, String> params) throws ParseException {
		String granularity = params.get("level").trim().toUpperCase();
		if (granularity.isEmpty()) {
			throw new ParseException("There is no value for level");
		}
		return granularity;
	}

	/**
	 * Maps author_info, case-insensitively, to a position in the authorship file path array:
	 * history to 0, first to 1 and javadoc to 2. Any other value throws a RuntimeException naming
	 * it.
	 */
	private String getAuthorFile(Map<String, String> params) {
		String authoInfo = params.get(AUTHOR_INFO);
		String authorFile;

		String[] authorshipFilePaths = ParameterUtils.getAuthorshipFilePaths(params);
		if ("history".equalsIgnoreCase(authoInfo)) {
			authorFile = authorshipFilePaths[0];
		} else if ("first".equalsIgnoreCase(authoInfo)) {
			authorFile = authorshipFilePaths[1];
		} else if ("javadoc".equalsIgnoreCase(authoInfo)) {
			authorFile = authorshipFilePaths[2];
		} else {
			throw new RuntimeException("Author data file not supported: " + authoInfo);
		}
		return authorFile;
	}
}
