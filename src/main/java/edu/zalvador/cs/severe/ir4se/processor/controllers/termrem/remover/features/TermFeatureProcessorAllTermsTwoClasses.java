/*
 * Records the improved and deteriorated terms of a query in full, improved by ascending and
 * deteriorated by descending value, each ranked from 1. Terms whose removal leaves the baseline
 * unchanged are not recorded.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;

import java.util.List;

public class TermFeatureProcessorAllTermsTwoClasses extends TermFeatureProcessor {

    public TermFeatureProcessorAllTermsTwoClasses(RetrievalInput input) throws Exception {
        super(input);
    }

    @Override
    public void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
            List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame) {
        addTermsRemoved(qStats, listImproved);

        addTermsRemoved(qStats, listDeteriorated);
    }

}
