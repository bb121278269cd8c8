/*
 * Removes only one term: the first, as ordered by effectComparatorImprov, among those whose
 * removal alone lowered the first evaluation value below the full query's.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;

public class OptimalTermRemoverDeter1Term extends OptimalTermRemover {
	public OptimalTermRemoverDeter1Term(RetrievalInput input) throws Exception {
		super(input);
	}
	@Override
	protected boolean isTermToRemove(QueryTermPair termRem) {
		return termRem.type == 1;
	}

	@Override
	protected int numTermsToRemove() {
		return 1;
	}
}
