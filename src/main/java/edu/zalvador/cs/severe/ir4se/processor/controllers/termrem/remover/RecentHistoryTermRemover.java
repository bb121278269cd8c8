package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.QueryTermProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.StatsWritter;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Use only the history of the last recent query, while others not
 */
public class RecentHistoryTermRemover extends HistoryTermRemover{
	
	private TermFrequencyData freqData;
	
	private List<QueryInfo> previousQueryInfo;
	
	private List<String> mostFreqTerms;
	
	private LinkedHashSet<String> prevTgtTerms;

	private StatsWritter wr;

	/**
	 * Default constructor
	 * 
	 * @param percKeywords
	 * @param input
	 * @param thresholdQuery
	 * @throws IOException 
	 */
	public RecentHistoryTermRemover(double percKeywords, RetrievalInput input, int thresholdQuery) throws IOException{
		super(percKeywords, input, thresholdQuery);
		
		setDataFromPastHistory();
		
		//create the statistic writer
		wr = new StatsWritter(input, freqData, previousQueryInfo, mostFreqTerms);
		wr.writeDFDistributions();
		wr.writeQueryTermsInfo();
	}

	
	private void setDataFromPastHistory() throws IOException{
		//sort queries by date
		List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(input.getQueryInfo());
		//get most recent query executed
		Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());
		//get previous queries executed, in order of the date
		previousQueryInfo = QueryTermUtils.getPreviousQInfo(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);
		//get correspondent queries that last was based on 
		List<Query> prevQueriesHist = getPreviousQueries(mostRecentQuery, sortedQueryInfo);
		
		//get target terms specific queries
		this.prevTgtTerms = getPreviousTgtTerms(prevQueriesHist);

		//get freq data if previous queries 
		this.freqData = new TermFrequencyData(previousQueryInfo.size(), input.getCorpusDocs().size());
		freqData.computeQueriesTermFrequencies(previousQueryInfo);
		freqData.computeTargetWordsStats(input);
		
		//get most freq terms and stop words
		this.mostFreqTerms = getMostFrequentTermsDfPerc(freqData);		
	}
	
	@Override
	public Query processQuery(Query query) throws Exception {
		if(QueryTermProcessor.QueryModificationMethod.ALL_WORDS.equals(input.getQueryModification())){
			return query;
		}
		
		return getQueryByDFThresholdLastHistory(query);
	}
	
	private Query getQueryByDFThresholdLastHistory(Query query) throws IOException{
		
		//get query terms frequencies
		HashMap<String, Integer> queryTermsFreq = QueryTermUtils.getQueryTermsFrequency(query);

		//choose the ones that are common to the target keywords
		//here we select all the terms respective to all documents
		Set<String> tgtComTerms = getTargetCommonTerms(queryTermsFreq, input.getRelJudments().get(query));

		//print statistics for the given query
		wr.writeQueryStats(query, queryTermsFreq, tgtComTerms, prevTgtTerms);

		//modify query
		return modifyQuery(query, mostFreqTerms, prevTgtTerms);
	}


	/**
	 * Get all terms of the query that are also targets for the query
	 * @param queryTermsFreq
	 * @param relJudgment
	 * @return - the set of common terms
	 * @throws IOException
	 */
	protected Set<String> getTargetCommonTerms(HashMap<String, Integer> queryTermsFreq, RelJudgment relJudgment) throws IOException {
		Set<String> allCommonWords = new LinkedHashSet<String>();
		
		//iterate over common documents
		List<RetrievalDoc> relevantDocs = relJudgment.getRelevantDocs();
		for (RetrievalDoc relDoc : relevantDocs) {
			//get terms of the documents
			int indexOf = input.getCorpusDocs().indexOf(relDoc);
			String[] termsDoc = input.getCorpusDocs().get(indexOf).getDocText().split( " " ); 

			//determine common words
			Set<String> commonWords = determineCommonWords(queryTermsFreq.keySet(), termsDoc);
			allCommonWords.addAll(commonWords);
		}
		
		return allCommonWords;
	}
	
	/**
	 * Return the common words in two lists
	 */
	private Set<String> determineCommonWords(Set<String> termsQuery, String[] termsDoc){
		Set<String> words = new HashSet<String>();
		for (String tDoc : termsDoc) {
			for (String tQuery : termsQuery) {
				if(tDoc.equals(tQuery)){
					words.add(tQuery);
				}
			}
		}
		return words;
	}
}
