/*
 * Pass-through remover: processQuery returns the very query instance it receives, so retrieval
 * runs on the unmodified query.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;

public class NoQueryTermRemover extends QueryTermRemover {

	public NoQueryTermRemover(RetrievalInput input) {
		super(input);
	}

	@Override
	public Query processQuery(Query query) throws Exception {
		return query;
	}
}
