package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;

import java.util.List;

/**
 * Adds the same number of improving and deteriorating terms, namely the size of
 * the smaller of both lists. If one of the lists is empty, all the terms of the
 * other list are added.
 * 
 */
public class TermFeatureProcessorSameNumTermsTwoClasses extends TermFeatureProcessor {

    private final int sizeLimit = 3;

    public TermFeatureProcessorSameNumTermsTwoClasses(RetrievalInput input) throws Exception {
        super(input);
    }

    @Override
    public void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
            List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame) {
        int iFrom = 0;
        int iTo = sizeLimit;
        int dFrom = 0;
        int dTo = sizeLimit;

        int sizeImpr = listImproved.size();
        int sizeDeter = listDeteriorated.size();

        // Nothing is recorded when both classes are empty.
        if (sizeImpr == 0 && sizeDeter == 0)
            return;

        int min = Math.min(sizeImpr, sizeDeter);
        // For example, 7 improved and 0 deteriorated record all 7.
        if (min == 0) {
            if (sizeImpr != 0) {
                iTo = sizeImpr;
                dTo = min;
            } else {
                iTo = min;
                dTo = sizeDeter;
            }
        } else {
            // For example, 5 improved and 2 deteriorated record the first 2 of each sorted list.
            iTo = min;
            dTo = min;
        }

        addTermsRemoved(qStats, listImproved.subList(iFrom, iTo));
        addTermsRemoved(qStats, listDeteriorated.subList(dFrom, dTo));

    }

}
