/*
 * Runs one query-reformulation experiment end to end from a parameter file. It reads the corpus
 * and builds a fresh index, then reads the queries, the query history and the relevance judgments,
 * and picks a term remover named by the first line of query-processor-params.txt. Each query that
 * is not excluded is passed through the remover and searched, and it is evaluated when it has
 * relevant documents. Unless the method is ALL_WORDS, counts of modified and emptied queries are
 * appended to sys-stats.csv. The searcher and index directory are closed before model evaluation,
 * so all searching must finish inside the loop; the results and stats files are then rewritten.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem;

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
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.AuthorCGParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.EntropyTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.HistoryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.NoQueryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.OptimisticTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.POS1TermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.POS2TermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.QueryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.RecentHistoryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.SpecificTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.ThreeWayClassifierTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.TwoWayClassifierTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessoThreeTermsThreeClasses;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessorAllTermsThreeClasses;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessorAllTermsTwoClasses;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessorSameNumTermsTwoClasses;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter10Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter1Term;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter2Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter3Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter4Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter5Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter6Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeter7Terms;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal.OptimalTermRemoverDeterOrTheSame;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.utils.FileRetrievalUtils;
import edu.zalvador.cs.severe.ir4se.processor.utils.ParameterUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTermProcessor extends RetrievalProcessor {
	
	/**
	 * Parameter-map keys; the keyword percentage is read only when the modification method is not
	 * ALL_WORDS.
	 */
	private static final String QUERY_MOD_PARAM = "query_mod_method";
	private static final String PERC_KEYWORDS_PARAM = "perc_keywords";
	
	/**
	 * ALL_WORDS turns off the keyword percentage, the empty-query fallback, the modified/empty
	 * counters and the sys-stats line; any other value turns them on.
	 */
	public enum QueryModificationMethod { ALL_WORDS, REMOVE_NON_FREQUENT, REMOVE_FREQUENT }; 

	/**
	 * Both paths are relative to the working directory; sys-stats.csv is only ever appended to, so
	 * lines from earlier runs stay in it.
	 */
	private File fileSysStats = new File("sys-stats.csv");
	private File paramsFile = new File("query-processor-params.txt");
	
    private static Logger LOGGER = LoggerFactory.getLogger(QueryTermProcessor.class);
    
    @Override
	public void processSystem(String filepath) throws Exception {

        //read params
        ParamParser parParser = new DefaultParamsParser();
        // This map supplies every path and setting used below, and it is also handed to the
        // indexer and the searcher.
        Map<String, String> params = parParser.readParamFile(filepath);
        String configName = ParameterUtils.getConfigName(params);
		LOGGER.info("Running configuration: " + configName);
		String retModel = ParameterUtils.getRetrievalModel(params);
		
		LOGGER.debug("-------------------------------");
		QueryModificationMethod queryModification = ParameterUtils.getEnumParam(params, QUERY_MOD_PARAM, QueryModificationMethod.class);
		// Stays 0 for ALL_WORDS, which is the value the history removers then receive.
		double percKeywords = 0d;
		
		if (!QueryModificationMethod.ALL_WORDS.equals(queryModification)) {
			percKeywords = ParameterUtils.getDoubleParam(PERC_KEYWORDS_PARAM, params);
		}
		
		AuthorCGParser parser = new AuthorCGParser();

		//corpus files
		LOGGER.info("Reading the corpus...");
		String corpFilePath = ParameterUtils.getCorpFilePath(params);
		// The same document list is used for indexing, for resolving relevance judgments, for the
		// evaluator's corpus size and for naming results.
		List<RetrievalDoc> corpusDocs = parser.readCorpus(corpFilePath);
        
		//index
		RetrievalIndexer indexer = RetrievalFactory.createIndexer(retModel);
		String indxFolder = ParameterUtils.getIndexFolderPath(params);
        // The index folder is emptied first so that the index is rebuilt from scratch on every
        // run.
        FileRetrievalUtils.createEmptyFolder(indxFolder);
		LOGGER.info("Indexing...");
		Directory idxDir = indexer.buildIndex(indxFolder, corpusDocs, params);
		
	    //queries files
		LOGGER.info("Reading the queries...");
		String queriesFilePath = ParameterUtils.getQueriesFilePath(params);
	 	// queries leaves out the entries listed in the excluded-queries file and is the set that
	 	// gets searched; allQueries is the full list and reaches only the remover, through
	 	// RetrievalInput.
	 	List<Query> queries = parser.readQueries(queriesFilePath, ParameterUtils.getQueriesExcludedFilePath(params));
	 	List<Query> allQueries = parser.readQueries(queriesFilePath);

		//query history/past experience files
		LOGGER.info("Reading the queries info (history)...");
		String queriesFileInfoPath = ParameterUtils.getQueriesFileInfoPath(params);
	 	List<QueryInfo> queryInfo = parser.readQueriesInfo(queriesFileInfoPath);

	 	//rel jud files
		LOGGER.info("Reading the relevance judgments...");
		// Judgments are keyed by Query, so the lookup inside the loop depends on Query equality; a
		// query missing from this map yields null there and getRelevantDocs() throws a
		// NullPointerException.
		Map<Query, RelJudgment> relJudments = parser.readRelevantJudgments(ParameterUtils.getRelJudFilePath(params), corpusDocs);
		
		String system = ParameterUtils.getSystem(params);
		
		// The searcher is opened from the index folder path rather than from idxDir.
		RetrievalSearcher searcher = RetrievalFactory.getSearcher(retModel, params, indxFolder, null);
		RetrievalEvaluator evaluator = new DefaultRetrievalEvaluator(corpusDocs.size());
		
		// The path is built from the configured file prefix plus a fixed suffix.
		List<Query> queriesPos = parser.readQueries(ParameterUtils.getFilePathPrefix(params) + "_Queries_pos.txt");

		// Only the first line is read; an empty file throws IndexOutOfBoundsException, and the
		// text must exactly match one of the names in createQueryProcessor.
		String processingMethod = FileUtils.readLines(paramsFile).get(0);
		
		//query processor
		RetrievalInput input = new RetrievalInput(corpusDocs, 
						     system, 
						     queries,
						     idxDir,
						     relJudments,
						     queryInfo, 
						     queryModification, 
						     queriesPos, 
						     allQueries);
	    
		// An unknown method name throws here, before any query is searched.
		QueryTermRemover queryProcessor = createQueryProcessor(processingMethod, input, percKeywords);

		// queryResults is a HashMap keyed by the modified query, so its order is not fixed;
		// queryEvals is keyed by the original query.
		Map<Query, List<RetrievalDoc>> queryResults = new HashMap<>();
		Map<Query, List<Double>> queryEvals = new LinkedHashMap<>();//keeps the queries in insertion order
		    
		LOGGER.info("Searching... [" + queries.size() + " queries]");
		
		try {
	    	// The counters change only for methods other than ALL_WORDS and feed the sys-stats
	    	// line written after the loop.
	    	int numQueriesModified = 0;
	    	int numQueriesEmpty = 0;
	        //process each query
	        for(Query query : queries) {
	        	LOGGER.info("Query " + query.getQueryId() + " ------------------------------");
	        	
        		// Looked up with the original query, not the modified one.
        		RelJudgment relJudgment = relJudments.get(query);
	        	// Queries with no relevant documents are logged. They are still searched, but left
	        	// out of the evaluation.
	        	if(relJudgment.getRelevantDocs().isEmpty()) {
	        		LOGGER.info("No rel jud evaluation for query: " + query.getQueryId());
	        	}
					
	        	// The remover's output is judged by comparing its text with the original text.
	        	Query modQuery = queryProcessor.processQuery(query);

	     		if (!QueryModificationMethod.ALL_WORDS.equals(queryModification)) {
	     			
	     			// If the remover drops every term, for example turning "null pointer" into "",
	     			// the original query is searched instead and counted as empty rather than as
	     			// modified.
	     			if (modQuery.getTxt().trim().isEmpty()) {
	     				//use the old query
	     				LOGGER.warn("Query " + query.getQueryId() + " was modified but it ended up with no text, reverting... ");
	     				modQuery = query;
	     				numQueriesEmpty++;
	     			} else if (!query.getTxt().equals(modQuery.getTxt())) {
	     				LOGGER.debug("Query has been modified: " + modQuery.getQueryId());
	     				numQueriesModified++;
	     			} else {
	     				LOGGER.debug("Query " + query.getQueryId() + " has NOT been modified!");
	     			}
	     		}
	     			
	            // Starting from null lets a failed search be told apart from one that ran.
	            List<RetrievalDoc> results = null;
	            try {
	            	//search the query on the index
	            	results = searcher.searchQuery(modQuery);
	            	setNamesResults(results, corpusDocs);
	            } catch (Exception e) {
	            	LOGGER.error(e.getMessage(), e);
	            }

	            // A failed search leaves no results, and the query is evaluated as finding nothing.
	            if(results == null || results.isEmpty()) {
					LOGGER.warn("No results for query: " + modQuery);
				}	
			    
	            //all results for each query
	            queryResults.put(modQuery, results);
	            // Skipping here keeps queries without relevant documents out of queryEvals and
	            // therefore out of the model stats.
	            if (relJudgment.getRelevantDocs().isEmpty()) {
	            	continue;
	            }
	            List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJudgment, results);
	            
	            // Stored under the original query, in the order the queries were processed.
	            queryEvals.put(query, resultsRelJud);
	        }
	        
	        if (!QueryModificationMethod.ALL_WORDS.equals(queryModification)) {
	        	// Builds one semicolon-separated line of system, config name, queries searched,
	        	// queries modified and queries emptied, ending in CRLF; for example
	        	// "sysA;cfg1;50;12;3" means 12 of 50 queries changed and 3 fell back to their
	        	// original text.
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append(system);
	        	buffer.append(";");
	        	buffer.append(configName);
	        	buffer.append(";");
	        	buffer.append(queries.size());
	        	buffer.append(";");
	        	buffer.append(numQueriesModified);
	        	buffer.append(";");
	        	buffer.append(numQueriesEmpty);
	        	buffer.append("\r\n");
	        	FileUtils.write(fileSysStats, buffer.toString(), true);
	        }
			        
		}finally {
			// The finally block runs even when the loop throws; the exception then propagates, and
			// nothing below it is evaluated or written.
			if(searcher != null) {
				searcher.close();
			}
			// idxDir is closed without a null check, because buildIndex has already returned by
			// this point.
			idxDir.close();
		}
	    
		LOGGER.info("Evaluating the model...");
		// Evaluation uses only the lists collected in the loop, which is why the searcher can
		// already be closed.
		RetrievalStats modelStats = evaluator.evaluateModel(queryEvals);
		
		RetrievalWriter writer = new DefaultRetrievalWriter();

		LOGGER.info("Writing the results...");
		
		//remove previous output files
		FileRetrievalUtils.removeFile(ParameterUtils.getStatsFilePath(params));
		FileRetrievalUtils.removeFile(ParameterUtils.getResultsFilePath(params));
		
		writer.writeQueryResults(queryResults, ParameterUtils.getResultsFilePath(params));
		writer.writeStats(modelStats, ParameterUtils.getStatsFilePath(params));

		LOGGER.debug("Stats written in " + ParameterUtils.getStatsFilePath(params));
		LOGGER.info("Done!");
	}
	
	/**
	 * Maps the method name to a remover by exact, case-sensitive match; a null name falls through
	 * to the final branch and throws "Wrong param: null". Only the two history removers take
	 * percKeywords.
	 */
	private QueryTermRemover createQueryProcessor(String processingMethod, RetrievalInput input, double percKeywords) throws Exception {

		QueryTermRemover remover = null;

		if ("last_history".equals(processingMethod)) {
			remover = new RecentHistoryTermRemover(percKeywords, input, 0);
		} else if ("query_history".equals(processingMethod)) {
			remover = new HistoryTermRemover(percKeywords, input, 0);
		} else if ("specific_words".equals(processingMethod)) {
			remover = new SpecificTermRemover(input);
		} else if ("train-all-terms-3-classes".equals(processingMethod)) {
			remover = new TermFeatureProcessorAllTermsThreeClasses(input);
		} else if ("train-all-terms-2-classes".equals(processingMethod)) {
			remover = new TermFeatureProcessorAllTermsTwoClasses(input);
		} else if ("train-same-num-terms-2-classes".equals(processingMethod)) {
			remover = new TermFeatureProcessorSameNumTermsTwoClasses(input);
		} else if ("train-3-terms-3-classes".equals(processingMethod)) {
			remover = new TermFeatureProcessoThreeTermsThreeClasses(input);
		} else if ("random".equals(processingMethod)) {
			remover = new OptimisticTermRemover(input);
		} else if ("classify".equals(processingMethod)) {
			remover = new TwoWayClassifierTermRemover(input);
		} else if ("classify3".equals(processingMethod)) {
			remover = new ThreeWayClassifierTermRemover(input);
		} else if ("no_mod".equals(processingMethod)) {
			remover = new NoQueryTermRemover(input);
		} else if ("remove_pos1".equals(processingMethod)) {
			remover = new POS1TermRemover(input);
		} else if ("remove_pos2".equals(processingMethod)) {
			remover = new POS2TermRemover(input);
		} else if ("optimal_deter".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter(input);
		} else if ("optimal_deter1".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter1Term(input);
		} else if ("optimal_deter2".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter2Terms(input);
		} else if ("optimal_deter3".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter3Terms(input);
		} else if ("optimal_deter4".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter4Terms(input);
		} else if ("optimal_deter5".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter5Terms(input);
		} else if ("optimal_deter6".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter6Terms(input);
		} else if ("optimal_deter7".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter7Terms(input);
		} else if ("optimal_deter10".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeter10Terms(input);
		} else if ("optimal_deter_or_same".equals(processingMethod)) {
			remover = new OptimalTermRemoverDeterOrTheSame(input);
		} else if ("entropy".equals(processingMethod)) {
			remover = new EntropyTermRemover(input);
		} else {
			throw new RuntimeException("Wrong param: " + processingMethod);
		}
		
		// The remover is never null here, because every path that leaves it unset has already
		// thrown.
		LOGGER.debug("Remover: " + remover.getClass().getSimpleName());
		
		return remover;
	}
	
}
