/*
 * Base for query modifiers: stores the retrieval input for subclasses, and each subclass returns
 * its changed query.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;

public abstract class QueryTermRemover {

	protected RetrievalInput input;

	public QueryTermRemover(RetrievalInput input){
		this.input = input;
	}
	
	/**
	 * Implementations may return the same query unchanged.
	 */
	public abstract Query processQuery(Query query) throws Exception;
	
}
