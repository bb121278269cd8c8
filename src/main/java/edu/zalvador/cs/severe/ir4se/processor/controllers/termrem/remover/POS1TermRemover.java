/*
 * Keeps only the query terms tagged as noun, verb or adjective and removes every other unique
 * term. The constructor first sorts the input's query info by date, finds the most recent query
 * and stores the query info before it. processQuery reads each term's tag from the tagged copy of
 * the query, found at the same index in the input's tagged-query list.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;

/**
 * Consider Part of Speech (this method considers only NN, JJ and VB)
 */
public class POS1TermRemover extends QueryTermRemover{
	
	private List<QueryInfo> previousQueryInfo;
	
	private int totalTfQueries;
	
	private DirectoryReader reader;

	private long totalTfCorpus;

	/**
	 * Default constructor
	 * 
	 * @param input
	 * @throws IOException 
	 */
	public POS1TermRemover(RetrievalInput input) throws IOException{
		super(input);
		computeStats(input);
	}
	
	/**
	 * The most recent query must be resolved from the date-sorted list before getPreviousQInfo can
	 * collect the entries that precede it.
	 */
	private void computeStats(RetrievalInput input) throws IOException{
		//sort queries by date
		List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(input.getQueryInfo());
		//get most recent query executed
		Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());
		//get previous queries executed, in order of the date
		previousQueryInfo = QueryTermUtils.getPreviousQInfo(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);
	}
	
	
	/**
	 * Tags are matched exactly, so a term tagged with any other string, for example NNS or DT, is
	 * added to the removal list.
	 */
	List<String> posAllowed = Arrays.asList("NN","VB","JJ");
	
	@Override
	public Query processQuery(Query query) throws Exception {
		
		List<String> terms = QueryTermUtils.getUniqueQueryTerms(query);
		
		List<String> termsRemoved = new ArrayList<>();
		
		// The tagged list is read by the position of the query in it; an absent query yields -1,
		// which makes get throw IndexOutOfBoundsException.
		int i = input.getQueriesPos().indexOf(query);
		Query queryPos = input.getQueriesPos().get(i);
		String[] allQTermsPos = QueryTermUtils.getQueryTerms(queryPos);
		
		for (String term : terms) {
			String pos = TermFrequencyData.getPos(term, allQTermsPos);
			if(! posAllowed.contains(pos)){
				termsRemoved.add(term);
			}
		}
		
		return QueryTermUtils.removeTermsFromQuery(query, termsRemoved);
	}

	
}
