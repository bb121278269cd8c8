package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;

/**
 * Part of Speech based query term weighting
 * 
 * Nouns get the weight 1 and all other terms the weight 0.147
 * 
 */
public class POS2TermRemover extends QueryTermRemover{
	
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
	public POS2TermRemover(RetrievalInput input) throws IOException{
		super(input);
		computeStats(input);
	}
	
	private void computeStats(RetrievalInput input) throws IOException{
		//sort queries by date
		List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate(input.getQueryInfo());
		//get most recent query executed
		Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());
		//get previous queries executed, in order of the date
		previousQueryInfo = QueryTermUtils.getPreviousQInfo(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);
	}
	
	
	List<String> posAllowed = Arrays.asList("NN","VB","JJ");
	
	@Override
	public Query processQuery(Query query) throws Exception {
		
		String[] terms = QueryTermUtils.getQueryTerms(query);

		int i = input.getQueriesPos().indexOf(query);
		Query queryPos = input.getQueriesPos().get(i);
		String[] allQTermsPos = QueryTermUtils.getQueryTerms(queryPos);
		
		//Assign new terms with weighting - NOUNS get 1.0 and other POS get 0.147
		for (int j = 0; j < terms.length; j++) {
			String term = terms[j];
			String pos = getPos(j,allQTermsPos);
			if("NN".equals(pos)){
				term += "^1";
			}else{
				term += "^0.147";
			}
			terms[j] = term;
		}
		
		Query newQuery = new Query(query.getQueryId(), getText(terms));
		newQuery.copyInfo(query);
		
		return newQuery;
	}
	
	private String getText(String[] terms){
		StringBuffer newText = new StringBuffer();
		for (String qTerm : terms) {
			newText.append(qTerm);
			newText.append(" ");
		}
		return newText.toString().trim();
	}
	
	private String getPos(int j, String[] allQTermsPos){
		String termPos = allQTermsPos[j];
		int colonIndex = termPos.indexOf(":");
		if(colonIndex != -1){
			return termPos.substring(colonIndex+1,termPos.length());
		}
		return null;
	}

	
}
