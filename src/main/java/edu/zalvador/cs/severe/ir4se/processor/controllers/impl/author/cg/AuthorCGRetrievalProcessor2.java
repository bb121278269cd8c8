/*
 * Runs one retrieval experiment described by a parameter file: it reads and indexes the corpus,
 * reads queries, relevance judgments, stack traces and a call graph, then searches each query and
 * evaluates the results. When the "authorship" parameter is on, the corpus is clustered with
 * authorship data (call-graph connected components or topics), queries are mapped to scored
 * clusters once up front, and an AuthorCGBooster reworks each query's result list before
 * evaluation. Per-query evaluations feed the model statistics, which AuthorCGWriter writes next to
 * the raw results. The option fields are overwritten by processSystem and then read by
 * computeBonus, so they hold the defaults only when authorship is off.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.ParamParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.factory.RetrievalFactory;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultParamsParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.QueryAuthorMapper;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataConnComp;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterDataTopics;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.CorpusException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParseException;
import edu.zalvador.cs.severe.ir4se.processor.utils.FileRetrievalUtils;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The option fields are per instance, so one instance should run one configuration at a time.
 */
public class AuthorCGRetrievalProcessor2 extends RetrievalProcessor {
	
	/**
	 * Chooses how computeBonus turns a query's result scores into one bonus value.
	 */
	public static enum BonusType { HALF_VAL, QUART_VAL, MEAN, MEDIAN, FIRST_QUARTILE, THIRD_QUARTILE, STDEV, IRQ, MAX;}
	
	/**
	 * Passed to the query-to-cluster mapper; when the bonus is off, MAX is the only accepted
	 * value.
	 */
	public static enum QrClSim { MAX, MEDIAN, MEAN, TOP10_MEAN, TOP3_MEAN, TOP_QUARTILE_MEAN, THIRD_QUARTILE; }
	
	/**
	 * Chooses between the connected-component and the topic-based cluster data classes.
	 */
	public static enum DocClusterMethod { CONN_COMP, TOPICS }
	
	/** Boost with bonus value */
    private boolean useBonus = true;
	private BonusType bonusType = BonusType.HALF_VAL;
	private QrClSim clusterSimilarity = QrClSim.MAX;
    private boolean shrinkClusters = false;
    /**
     * Used only when shrinkClusters is true; otherwise the cluster classes receive null in its
     * place.
     */
    private double percClusterSize = 0.5;
    private boolean singleClusters = true;
    private DocClusterMethod docClusterMethod = DocClusterMethod.CONN_COMP;
	
	private static final String AUTHORSHIP = "authorship";
	private static final String ALL_AUTHORS = "all_authors";
	private static final String RANK_WEIGHT = "rank_weight";
	private static final String BOOST_REPETITION = "boost_repetition";
	private static final String AUTHOR_INFO = "author_info";
	private static final String USE_BONUS_PARAM = "use_bonus";
	private static final String NO_SINGLE_PARAM = "singletons";
	private static final String SHRINK_PARAM = "shrink_clusters";
	private static final String PER_CL_SIZE_PARAM = "perc_cluster_size";
    private static final String BON_TYPE_PARAM = "bonus_type";
    private static final String CL_SIM_PARAM = "cluster_similarity";
    private static final String DOC_CLUSTER_METHOD = "doc_cluster_method";

	private static Logger LOGGER = LoggerFactory.getLogger(AuthorCGRetrievalProcessor2.class);
	

	@Override
	public void processSystem(String filepath) throws Exception {
		
		ParamParser parParser = new DefaultParamsParser();
		Map<String, String> params = parParser.readParamFile(filepath);
		// get run config name
		String configName = ParameterUtils.getConfigName(params);
		LOGGER.info("Running configuration: " + configName);
		
		// retrieval model
		String retModel = ParameterUtils.getRetrievalModel(params);
		
		// authorship extra params
        boolean boostAuthorship = ParameterUtils.getBoolParam(AUTHORSHIP, params);
		// These stay false unless authorship boosting is on, because they are read only inside
		// that branch.
		boolean allAuthors = false;
		boolean authorRank = false;
		boolean boostRep = false;
		if (boostAuthorship) {
			allAuthors = ParameterUtils.getBoolParam("A", ALL_AUTHORS, params);
			authorRank = ParameterUtils.getBoolParam("R", RANK_WEIGHT, params);
			boostRep = ParameterUtils.getBoolParam("B", BOOST_REPETITION, params);
			useBonus = ParameterUtils.getBoolParam("U", USE_BONUS_PARAM, params);
			bonusType = ParameterUtils.getEnumParam(params, BON_TYPE_PARAM, BonusType.class);
			clusterSimilarity = ParameterUtils.getEnumParam(params, CL_SIM_PARAM, QrClSim.class);
			shrinkClusters = ParameterUtils.getBoolParam("SC", SHRINK_PARAM, params);
			percClusterSize = ParameterUtils.getDoubleParam(PER_CL_SIZE_PARAM, params);
			singleClusters = ParameterUtils.getBoolParam("S", NO_SINGLE_PARAM, params);
			docClusterMethod = ParameterUtils.getEnumParam(params, DOC_CLUSTER_METHOD, DocClusterMethod.class);
			
			LOGGER.debug("Doc cluster method: " + docClusterMethod.toString());
			LOGGER.debug("Cluster similarity type: " + clusterSimilarity.toString());
			// Without a bonus, any cluster similarity other than MAX stops the run here, before
			// the corpus is even read.
			if (useBonus)
				LOGGER.debug("Bonus type: " + bonusType.toString());
			else
				if (!clusterSimilarity.equals(QrClSim.MAX))
					throw new RuntimeException("Cluster similarity must be MAX!");
			if (shrinkClusters)
				LOGGER.debug("Cluster shirinking %: " + percClusterSize);
		}
		
		LOGGER.debug("Retrieval model: " + retModel);
		LOGGER.debug("-------------------------------");
		
		//read the corpus and the queries and the relevance judgments
		AuthorCGParser parser = new AuthorCGParser();

		// read the corpus
		LOGGER.info("Reading the corpus...");
		List<RetrievalDoc> corpusDocs = parser.readCorpus(ParameterUtils.getCorpFilePath(params));
		
		// indexing
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexFolderPath(params);
		FileRetrievalUtils.createEmptyFolder(indxFolder);
		LOGGER.info("Indexing...");
		indexer.buildIndex(indxFolder, corpusDocs, params);
		
		// read queries
		LOGGER.info("Reading the queries...");
		List<Query> queries = parser.readQueries(ParameterUtils.getQueriesFilePath(params));
		
		// read rel judgm
		LOGGER.info("Reading the relevance judgments...");
		// Judgments are matched against the corpus docs read above, so the corpus must be read
		// first.
		Map<Query,RelJudgment> relJudments = parser.readRelevantJudgments(ParameterUtils.getRelJudFilePath(params), corpusDocs);

		// read stack traces
		LOGGER.info("Reading the stack traces...");
		Map<Query,Set<String>> queryStack = parser.readQueryStack(ParameterUtils.getStackTraceFilePath(params));
		
		// read graph
		LOGGER.info("Reading the graph...");
		// The granularity comes from the "level" parameter, trimmed and upper-cased before the
		// graph is read.
		String granularity = getGranularity(params);
		Graph<String, String> callGraph = 
				parser.readCallGraph(ParameterUtils.getGraphFilePath(params), granularity);
		
		// compute authorship boosting
		AuthorCGBooster booster = null;
		// Both stay null unless authorship is on; every later use sits behind the same flag.
		Map<Query, List<QueryAuthorMapper.ClusterScorePair>> querySubcluster = null;
		String system = ParameterUtils.getSystem(params);
		if (boostAuthorship) {
			// read authorship
			LOGGER.info("Reading the authorship info...");
			Map<ClassAuthor, ClassContribution> authorInfo = 
					parser.readAuthorship(getAuthorFile(params));
		
			// cluster the docs
			LOGGER.info("Clustering docs...");

			AuthorClusterData clusterData = null;
			if (DocClusterMethod.TOPICS.equals(docClusterMethod)) {
				// Integer division gives half the corpus size, e.g. 101 docs give 50 topics and a
				// one-doc corpus gives 0.
				int numTopics = corpusDocs.size()/2;
				LOGGER.debug("Num of topics: " + numTopics);
				// The ternary yields a boxed Double, so null is passed, not unboxed, when
				// shrinking is off.
				clusterData = new AuthorClusterDataTopics(corpusDocs, authorInfo,
						(shrinkClusters ? percClusterSize : null), numTopics,
						singleClusters);
			} else if (DocClusterMethod.CONN_COMP.equals(docClusterMethod)) {
				clusterData = new AuthorClusterDataConnComp(corpusDocs, authorInfo, callGraph,
						true,
						(shrinkClusters ? percClusterSize : null), 
						singleClusters);
			}
			
			// Clustering must run before validation and mapping, which both read the cluster data;
			// a corpus doc without authorship aborts the run with CorpusException.
			clusterData.clusterDocs();
			validateCorpusWithClusterData(corpusDocs, clusterData);
			
			// map query with cluster contexts
			LOGGER.info("Assigning authorship contexts to queries...");
			
			QueryAuthorMapper mapper = 
					new QueryAuthorMapper(clusterData, params, corpusDocs);
			// Cluster contexts are computed for all queries at once, before any search, and are
			// looked up per query in the loop.
			querySubcluster = mapper.getQueryClusterContext2(queries, clusterSimilarity);
			
			// boost results
			BoosterGCParams boosterParams = 
				new BoosterGCParams(allAuthors, authorRank, boostRep, system);
			booster = new AuthorCGBooster(clusterData, authorInfo, boosterParams);
		}
		
		// set searcher
		RetrievalSearcher searcher = RetrievalFactory.getSearcher(retModel, params, indxFolder, null);
		// Only the "CG" model gets the stack traces, graph and corpus; the cast relies on the
		// factory returning a CallGraphRetrievalSearcher for that name.
		if ("CG".equalsIgnoreCase(retModel)){
			CallGraphRetrievalSearcher cgSearcher = ((CallGraphRetrievalSearcher)searcher);
			cgSearcher.setQueryStack(queryStack);
			cgSearcher.setCallGraph(callGraph);
			cgSearcher.setCorpus(corpusDocs);
		}
		
		// set evaluator
		RetrievalEvaluator evaluator = new DefaultRetrievalEvaluator(corpusDocs.size());
		
		// auxiliary objects
		Map<Query, List<RetrievalDoc>> queryResults = new HashMap<Query, List<RetrievalDoc>>();
		// A LinkedHashMap keeps evaluations in query order for the model evaluation.
		Map<Query, List<Double>> queryEvals = new LinkedHashMap<Query, List<Double>>();
		
		// process queries
		LOGGER.info("Searching... [" + queries.size() + " queries]");
		// The finally block closes the searcher even when a query or the boosting throws.
		try {
			for (Query query: queries) {
				LOGGER.info("Query " + query.getQueryId() + " ------------------------------");
				
				// Every query needs an entry in relJudments, since the judgment is used without a
				// null check.
				RelJudgment relJudgment = relJudments.get(query);
				// A query with no relevant docs is logged; it is still searched and stored, but
				// left out of the evaluation.
				if (relJudgment.getRelevantDocs().isEmpty()){
					LOGGER.info("No rel jud evaluation for query: " + query.getQueryId());
				}
					
				// search
				// A failed search leaves no results, and the query is evaluated as finding nothing.
				List<RetrievalDoc> results = new ArrayList<RetrievalDoc>();
				try {
					results = searcher.searchQuery(query);
					setNamesResults(results, corpusDocs);
					
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}

				// check results
				if (results.isEmpty()){
					LOGGER.warn("No results for query: " + query);
				}
				
				// store results
				queryResults.put(query, results);
				
				// integrate with authorship
				if (boostAuthorship) {
					LOGGER.info("Integrating queries with the authorship info...");				
				}
				
				if (boostAuthorship) {
					// before boosting
					List<Integer> ranksBeforeBoost = getRanksRelDocs(relJudgment, results);
					List<Float> scoresBeforeBoost = getScoresRelDocs(relJudgment, results);
					// The first result is taken as the top score, so results are expected in
					// descending score order; -1 marks an empty list.
					float maxScoreBefore = results.isEmpty()? -1 : results.get(0).getDocScore();
					
					// get cluster context information
					List<QueryAuthorMapper.ClusterScorePair> subClusters = querySubcluster.get(query);
					LOGGER.debug("SbCltrs query " + query.getQueryId() + ": " +subClusters);
					
					// do the boosting
					float bonus = -1;
					if (useBonus) {
						// An empty result list gives NaN here.
						bonus = computeBonus(results);
						LOGGER.info("Bonus for query " + query.getQueryId() + ": " + bonus);
						booster.boostResults2(query, results, bonus, subClusters, relJudgment);
					}
					else
						booster.boostResults3(query, results, subClusters, relJudgment);

					// after boost
					List<Integer> ranksAfterBoost = getRanksRelDocs(relJudgment, results);
					
					// print info
					setNamesResults(relJudgment.getRelevantDocs(), corpusDocs);
					printRelDocsRankingChanges(relJudgment, ranksBeforeBoost, 
							ranksAfterBoost, scoresBeforeBoost, maxScoreBefore, bonus);
				}
					
				// evaluate results
				if (relJudgment.getRelevantDocs().isEmpty()) {
					continue;
				}
				List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJudgment, results);
				queryEvals.put(query, resultsRelJud);
			}
		} finally {
			if (searcher!=null)
				searcher.close();
		}
		
		// evaluate the model
		LOGGER.info("Evaluating the model...");
		// Only the queries that reached evaluation in the loop count here.
		RetrievalStats modelStats = evaluator.evaluateModel(queryEvals);
		
		// store the results
		LOGGER.info("Writing the results...");
		AuthorCGWriter writer = new AuthorCGWriter(queryStack);
		// Any previous stats file is removed before the new results and stats are written.
		FileRetrievalUtils.removeFile(ParameterUtils.getStatsFilePath(params));
		writer.writeQueryResults(queryResults, ParameterUtils.getResultsFilePath(params));
		writer.writeStats(modelStats, ParameterUtils.getStatsFilePath(params));
		LOGGER.debug("Stats written in " + ParameterUtils.getStatsFilePath(params) );
		
		LOGGER.info("Done!");
	}
	
	/**
	 * Checks every corpus doc id against the cluster data's name cache; all missing docs are
	 * logged first, then a single CorpusException stops the run.
	 */
	private void validateCorpusWithClusterData(List<RetrievalDoc> corpusDocs, AuthorClusterData clusterData) throws CorpusException {
		boolean docsWithNoAuthorship = false;
		for (RetrievalDoc doc : corpusDocs){
			String docName = clusterData.getDocsNamesCacheById().get(doc.getDocId());
			if (docName == null){
				docsWithNoAuthorship = true;
				LOGGER.error("Document does not have authorship information: " + doc.getDocId() + " - " + doc.getDocName());
			}
		}
		if (docsWithNoAuthorship){
			throw new CorpusException("Some documents of the corpus do not have authorship information!");
		}
	}

	/**
	 * Returns one score per relevant doc, in judgment order, found by equals via indexOf; a doc
	 * not in the results gets -1.
	 */
	private List<Float> getScoresRelDocs(RelJudgment relJudgment, List<RetrievalDoc> results) {
		List<RetrievalDoc> relevantDocs = relJudgment.getRelevantDocs();
		List<Float> scores = new ArrayList<>();
		
		// iterate and get scores
		for (RetrievalDoc relDoc : relevantDocs) {
			int indexOf = results.indexOf(relDoc);
			scores.add( indexOf == -1 ? -1 : results.get(indexOf).getDocScore() );
		}
		
		return scores;
	}

	/**
	 * The three lists are aligned by index with the judgment's relevant docs, so they must all
	 * come from the same judgment.
	 */
	private void printRelDocsRankingChanges(RelJudgment relJudgment, List<Integer> ranksBeforeBoost,
			List<Integer> ranksAfterBoost, List<Float> scoresBeforeBoost, float maxScoreBefore, float bonus) {
		
		LOGGER.debug("Ranking transitions of relevant docs");
		List<RetrievalDoc> relevantDocs = relJudgment.getRelevantDocs();
		for (int i = 0; i< relevantDocs.size(); i++) {
			RetrievalDoc relDoc = relevantDocs.get(i);
			LOGGER.debug("Rank transition for doc: " +  relDoc.getDocId() + ", ( " + 
					ranksBeforeBoost.get(i) + " -> " + ranksAfterBoost.get(i) + 
					" ), score before: " + scoresBeforeBoost.get(i) + 
					", max score: " + maxScoreBefore + ", bonus: " + bonus);
		}
	}

	/**
	 * Ranks are 1-based: a relevant doc at index 0 gets rank 1, and a doc that was not retrieved
	 * gets -1.
	 */
	private List<Integer> getRanksRelDocs(RelJudgment relJudgment, List<RetrievalDoc> results) {
		List<RetrievalDoc> relevantDocs = relJudgment.getRelevantDocs();
		List<Integer> ranks = new ArrayList<>();
		
		// iterate and get ranks
		for (RetrievalDoc relDoc : relevantDocs) {
			int indexOf = results.indexOf(relDoc);
			ranks.add( indexOf == -1 ? indexOf : indexOf+1 );
		}
		
		return ranks;
	}

	/**
	 * Expects results sorted by descending score, and returns NaN for an empty list. HALF_VAL and
	 * QUART_VAL use the spread between first and last: top 0.9 and last 0.1 give 0.4 and 0.2. MAX
	 * is the top score. The other types use Commons Math statistics over all scores; IRQ is the
	 * 75th minus the 25th percentile, and STDEV is the bias-corrected sample standard deviation.
	 */
	private float computeBonus(List<RetrievalDoc> results) {
		if (results.isEmpty()) return Float.NaN;
				
		float bonus = 0;
		
		if (bonusType.equals(BonusType.MAX))
			bonus = results.get(0).getDocScore();
		else if (bonusType.equals(BonusType.HALF_VAL))
			bonus = (results.get(0).getDocScore() - 
					results.get(results.size()-1).getDocScore()) / 2f;
		else if (bonusType.equals(BonusType.QUART_VAL))
			bonus = (results.get(0).getDocScore() - 
					results.get(results.size()-1).getDocScore()) / 4f;
		else {
			// gen stats
			double[] dataValues = new double[results.size()];
			for (int i=0; i<results.size(); i++) {
				RetrievalDoc doc = results.get(i);
				dataValues[i] = doc.getDocScore();
			}
			DescriptiveStatistics statsObj = new DescriptiveStatistics(dataValues);
			
			// With a single result, MEAN returns that score directly.
			if (bonusType.equals(BonusType.MEAN))
				if (results.size()==1) bonus = results.get(0).getDocScore();
				else bonus = (float)statsObj.getMean();
			else if (bonusType.equals(BonusType.MEDIAN))
				bonus = (float)statsObj.getPercentile(50);
			else if (bonusType.equals(BonusType.FIRST_QUARTILE))
				bonus = (float)statsObj.getPercentile(25);
			else if (bonusType.equals(BonusType.THIRD_QUARTILE))
				bonus = (float)statsObj.getPercentile(75);
			else if (bonusType.equals(BonusType.STDEV))
				bonus = (float)statsObj.getStandardDeviation();
			else if (bonusType.equals(BonusType.IRQ))
				bonus = (float)(statsObj.getPercentile(75)-statsObj.getPercentile(25));						
			else
				throw new RuntimeException("Wrong bonus type: " + bonusType);	
		}
		return bonus;
	}


	/**
	 * The "level" key must be present and non-blank; a blank value throws ParseException.
	 */
	private String getGranularity(Map<String, String> params) throws ParseException {
		String granularity = params.get("level").trim().toUpperCase();
		if (granularity.isEmpty()) {
			throw new ParseException("There is no value for level");
		}
		return granularity;
	}
	
	/**
	 * Maps author_info case-insensitively to a path index: history to 0, first to 1, javadoc to 2.
	 * Any other value, including a missing one, throws a RuntimeException.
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
