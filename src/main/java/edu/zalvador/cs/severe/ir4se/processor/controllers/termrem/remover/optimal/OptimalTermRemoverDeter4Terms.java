/*
 * Removes at most four terms whose removal alone lowered the first evaluation value below the full
 * query's; terms whose removal gave equal or higher values are never chosen.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;

public class OptimalTermRemoverDeter4Terms extends OptimalTermRemover {
	public OptimalTermRemoverDeter4Terms(RetrievalInput input) throws Exception {
		super(input);
	}
	@Override
	protected boolean isTermToRemove(QueryTermPair termRem) {
		return termRem.type == 1;
	}

	@Override
	protected int numTermsToRemove() {
		return 4;
	}
}
