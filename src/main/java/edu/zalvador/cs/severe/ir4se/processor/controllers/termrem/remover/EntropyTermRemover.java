/*
 * Removes from a query every unique term whose query-based feature at index 3 is exactly 0.0. The
 * constructor computes the same history and corpus statistics as the classifier remover, from the
 * query info preceding the most recent input query, and opens an index reader. processQuery needs
 * only the query-side features. Unlike ClassifierTermRemover2, nothing here guarantees that any
 * term survives.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.IndexStats;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.stats.TermFrequencyData;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;

public class EntropyTermRemover extends QueryTermRemover {
	
    private List<QueryInfo> previousQueryInfo;
    
    private TermFrequencyData freqData;
	
	private int totalTfQueries;

	private DirectoryReader reader;

	private long totalTfCorpus;
    
    public EntropyTermRemover(RetrievalInput input) throws IOException {
        super(input);
        
        computeStats(input);
        
    }

	private void computeStats(RetrievalInput input) throws IOException {

		List<QueryInfo> sortedQueryInfo = QueryTermUtils.sortQueriesInfoByDate
        		(input.getQueryInfo());
        
        Query mostRecentQuery = QueryTermUtils.getMostRecentQuery(sortedQueryInfo, input.getQueries());
        
        this.previousQueryInfo = QueryTermUtils.getPreviousQInfo
        		(mostRecentQuery, input.getQueryInfo(), sortedQueryInfo);
        
        freqData = new TermFrequencyData
        		(previousQueryInfo.size(), input.getCorpusDocs().size());
        
        freqData.computeQueriesTermFrequencies(previousQueryInfo);
        
        freqData.computeCorpusTermFrequencies(input.getCorpusDocs());
        
        freqData.computeCooccurQueryDocFreq(previousQueryInfo);
        
        freqData.computeCooccurCorpusDocFreq(input.getCorpusDocs());
        
        this.totalTfQueries = freqData.getTotalTfQueries();
        
        this.reader = DirectoryReader.open(input.getIdxDir());
        this.totalTfCorpus = IndexStats.getTotalTfCorpus(reader);
	}
	
	List<String> pos= Arrays.asList("CD", "IN", "RB");
	
	@Override
	public Query processQuery(Query query) throws Exception {
		
		List<String> terms = QueryTermUtils.getUniqueQueryTerms(query);
		
        List<String> termsRemoved = new ArrayList<>();
        
        // Needs an equal query in queriesPos; otherwise indexOf gives -1 and get throws.
        int i=input.getQueriesPos().indexOf(query);
        
        Query queryPos = input.getQueriesPos().get(i);
        
        // we get the terms from the POS query
        String[] allQTermsPos = QueryTermUtils.getQueryTerms(queryPos);
        
        for (String term : terms) {
            Object[] features = freqData.getQuTermFeaturesQueries(term, query, terms, 
            		totalTfQueries,allQTermsPos);
            
            // Feature 3 must be a non-null Double; the cast and unboxing fail on any other value.
            // For example, a query with terms whose feature 3 values are 0.0, 0.2 and 0.0 loses
            // the first and third terms.
            if((Double)features[3]==0.0){
            	termsRemoved.add(term);
            }
        }
        
        // Removal happens even when termsRemoved holds every term of the query.
        return QueryTermUtils.removeTermsFromQuery(query, termsRemoved);
	}

}
