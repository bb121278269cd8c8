/*
 * Records every classified term of a query: improved terms ordered by ascending value, then
 * deteriorated by descending value, then unchanged in term order. Each class gets its own ranks
 * starting at 1.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;

import java.util.List;

public class TermFeatureProcessorAllTermsThreeClasses extends TermFeatureProcessor {

    public TermFeatureProcessorAllTermsThreeClasses(RetrievalInput input) throws Exception {
        super(input);
    }

    @Override
    public void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
            List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame) {
        
        addTermsRemoved(qStats, listImproved);
        addTermsRemoved(qStats, listDeteriorated);
        addTermsRemoved(qStats, listSame);
    }

}
