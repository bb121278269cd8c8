/*
 * Removes every query term whose removal alone lowered the first evaluation value below the full
 * query's, with no count limit; if that selects every term, the first-ranked term is kept.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;

public class OptimalTermRemoverDeter extends OptimalTermRemover {
	public OptimalTermRemoverDeter(RetrievalInput input) throws Exception {
		super(input);
	}
	@Override
	protected boolean isTermToRemove(QueryTermPair termRem) {
		return termRem.type == 1;
	}

	@Override
	protected int numTermsToRemove() {
		return Integer.MAX_VALUE;
	}
}
