package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.factory.RetrievalFactory;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataConnComp;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.utils.FileRetrievalUtils;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one retrieval configuration and then boosts the results using authorship data before
 * evaluating them. It reads the corpus, indexes it and searches every query. It then maps each
 * query to author contexts, boosts each query's results, scores them against the relevance
 * judgments, and writes the rankings and statistics.
 */
public class AuthorshipRetrievalProcessor extends RetrievalProcessor {

	private static final String ALL_AUTHORS = "all_authors";

	private static final String AUTHOR_CONTRIB_WEIGHT = "author_contrib_weight";

	private static final String RANK_WEIGHT = "rank_weight";

	private static final String BOOST_REPETITION = "boost_repetition";

	private static final String AUTHOR_INFO = "author_info";

	private static Logger LOGGER = LoggerFactory
			.getLogger(AuthorshipRetrievalProcessor.class);

	/**
	 * This method runs a retrieval configuration, boosts the results with the
	 * authorship info and evaluates them.
	 */
	@Override
	public void processSystem(String filepath) throws Exception {
		ParamParser parParser = new DefaultParamsParser();
		Map<String, String> params = parParser.readParamFile(filepath);

		String resultFileName = ParameterUtils.getConfigName(params);
		LOGGER.info("Running configuration: " + resultFileName);

		boolean allAuthors = ParameterUtils.getBoolParam("A", ALL_AUTHORS,
				params);
		boolean authorContrib = ParameterUtils.getBoolParam("C",
				AUTHOR_CONTRIB_WEIGHT, params);
		boolean rankScore = ParameterUtils.getBoolParam("R", RANK_WEIGHT,
				params);
		boolean boostRep = ParameterUtils.getBoolParam("B", BOOST_REPETITION,
				params);

		// READING RESOURCES
		AuthorshipParser parser = new AuthorshipParser();

		LOGGER.info("Reading the corpus...");
		// Reading the corpus
		List<RetrievalDoc> corpusDocs = parser.readCorpus(
				ParameterUtils.getCorpFilePath(params),
				ParameterUtils.getDocMapPath(params));

		// INDEXING FILES
		String retModel = ParameterUtils.getRetrievalModel(params);

		// Building the index to find the top results
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexFolderPath(params);
		// The index folder is emptied before building so files from an earlier run are not mixed
		// into this index.
		FileRetrievalUtils.createEmptyFolder(indxFolder);
		LOGGER.info("Indexing...");
		indexer.buildIndex(indxFolder, corpusDocs, params);

		LOGGER.info("Reading the queries...");
		// Reading the queries
		List<Query> queries = parser.readQueries(ParameterUtils
				.getQueriesFilePath(params));

		LOGGER.info("Reading the relevance judgments...");
		// Reading the relevance judgments
		Map<Query, RelJudgment> relJudments = parser.readReleJudgments(
				ParameterUtils.getRelJudFilePath(params),
				ParameterUtils.getDocMapPath(params));

		LOGGER.info("Reading the authorship info...");
		// Reading the authorship type and contribution info
		Map<ClassAuthor, ClassContribution> authorInfo = parser.readAuthorship(getAuthorFile(params));

		LOGGER.info("Assigning authorship contexts to queries...");
		// Assigning authorship context to queries
		AuthorClusterData clusterData = new AuthorClusterDataConnComp(
				corpusDocs, authorInfo, null, false, null, true);
		// Clustering runs here, before QueryAuthorMapper and AuthorBooster are given this cluster
		// data.
		clusterData.clusterDocs();
		QueryAuthorMapper mapper = new QueryAuthorMapper(clusterData, params,
				corpusDocs);
		Map<Query, List<ClassAuthor>> queryAuthor = mapper
				.getQueryAuthorContext(queries);

		// SEARCHING THE QUERIES
		RetrievalSearcher searcher = RetrievalFactory.getSearcher(
				retModel, params, indxFolder, null);
		RetrievalEvaluator evaluator = new DefaultRetrievalEvaluator(
				corpusDocs.size());
		// Retrieved documents for a query
		Map<Query, List<RetrievalDoc>> queryResults = new HashMap<Query, List<RetrievalDoc>>();

		LOGGER.info("Searching... [" + queries.size() + " queries]");
		try {
			// Retrieving information for a query
			for (Query query : queries) {
				List<RetrievalDoc> results = new ArrayList<RetrievalDoc>();
				try {
					results = searcher.searchQuery(query);
					setNamesResults(results, corpusDocs);

				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}

				// A query whose search threw is still stored, with no results, so every query
				// keeps an entry.
				queryResults.put(query, results);
			}
		} finally {
			if (searcher != null)
				searcher.close();
		}

		LOGGER.info("Integrating queries with the authorship info...");
		// Boosting the documents for relation to an author
		AuthorBooster booster = new AuthorBooster(clusterData);

		// Assigning weights based on the relation to the authors
		Map<Query, List<Double>> queryEvals = new LinkedHashMap<Query, List<Double>>();
		// Evaluating the impact of Authorship for the retrieved documents
		for (Query query : queries) {
			// Evaluating the results
			List<RetrievalDoc> results = queryResults.get(query);
			// The bonus is a quarter of the spread between the first and last result scores. For
			// example, first 8.0 and last 2.0 give (8.0 - 2.0) / 4 = 1.5. A query without results
			// gets no bonus.
			float bonus = results.isEmpty() ? 0 : (results.get(0).getDocScore() - results
					.get(results.size() - 1).getDocScore() ) / 4;
			
			booster.boostResults(results, bonus, authorInfo,
					queryAuthor.get(query), query, allAuthors, authorContrib,
					rankScore, boostRep);
			// Every query needs a judgment entry here. A query with an empty relevant set is
			// logged and left out of the evaluation; its results are still written.
			RelJudgment relJudgment = relJudments.get(query);
			if (relJudgment.getRelevantDocs().isEmpty()) {
				LOGGER.info("No rel jud evaluation for query: "
						+ query.getQueryId());
				continue;
			}
			List<Double> resultsRelJud = evaluator.evaluateRelJudgment(
					relJudgment, results);
			queryEvals.put(query, resultsRelJud);
		}

		LOGGER.info("Evaluating the model...");
		// Let's evaluate the model
		RetrievalStats modelStats = evaluator.evaluateModel(queryEvals);

		LOGGER.info("Writing the results...");
		// Writing the list of queries and rankings
		RetrievalWriter writer = new DefaultRetrievalWriter();
		// The stats file is deleted first, so the write below starts with no file at that path.
		FileRetrievalUtils.removeFile(ParameterUtils.getStatsFilePath(params));
		writer.writeQueryResults(queryResults,
				ParameterUtils.getResultsFilePath(params));
		writer.writeStats(modelStats, ParameterUtils.getStatsFilePath(params));

		LOGGER.info("Done!");
	}

	/**
	 * Picks one authorship file by the case-insensitive author_info value: history is entry 0,
	 * first is entry 1 and javadoc is entry 2. Any other value, or a missing one, throws.
	 */
	private String getAuthorFile(Map<String, String> params) {
		String authoInfo = params.get(AUTHOR_INFO);
		String[] authorshipFilePaths = ParameterUtils.getAuthorshipFilePaths(params);
		String authorFile;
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
