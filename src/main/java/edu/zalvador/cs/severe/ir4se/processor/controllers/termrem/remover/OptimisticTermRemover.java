package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;

import java.util.List;

/**
 * Optimistic: removes one randomly chosen unique term from the query
 */
public class OptimisticTermRemover extends QueryTermRemover{
	
	public OptimisticTermRemover(RetrievalInput input){
		super(input);
	}
	
	@Override
	public Query processQuery(Query query) throws Exception {
		List<String> terms = QueryTermUtils.getUniqueQueryTerms(query);
		if (terms.isEmpty()) {
			return query;
		}
		
		//the optimistic approach choose the term to be removed
		int termToRemove = (int)(Math.random() * terms.size());
		return QueryTermUtils.removeTermFromQuery(query, terms.get(termToRemove));
	}


	
	
}
