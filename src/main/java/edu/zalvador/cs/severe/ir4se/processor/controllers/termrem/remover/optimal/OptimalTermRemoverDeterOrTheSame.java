/*
 * Removes every term whose removal alone gave a first evaluation value lower than or equal to the
 * full query's, with no count limit; lower ones are taken first, then equal ones.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;

public class OptimalTermRemoverDeterOrTheSame extends OptimalTermRemover {
	public OptimalTermRemoverDeterOrTheSame(RetrievalInput input) throws Exception {
		super(input);
	}

	@Override
	protected boolean isTermToRemove(QueryTermPair termRem) {
		return termRem.type == 1 || termRem.type == 0;
	}

	@Override
	protected int numTermsToRemove() {
		return Integer.MAX_VALUE;
	}
}
