/*
 * Chooses which classified terms of a query get recorded, taking equal counts from the improved,
 * deteriorated and unchanged lists when all three are non-empty. The base class sorts the improved
 * list by ascending and the deteriorated list by descending effectiveness, so each sublist keeps
 * the leading entries, while the unchanged list stays in query-term order.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features;

import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;

import java.util.List;

public class TermFeatureProcessoThreeTermsThreeClasses extends TermFeatureProcessor {

    public TermFeatureProcessoThreeTermsThreeClasses(RetrievalInput input) throws Exception {
        super(input);
    }

    @Override
    public void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
            List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame) {

        int iTo = -1;
        int dTo = -1;
        int sTo = -1;
        int sizeImpr = listImproved.size();
        int sizeDeter = listDeteriorated.size();
        int sizeSame = listSame.size();
        int min = Math.min(sizeImpr, sizeDeter);
        int min2 = Math.min(min, sizeSame);
        // When any list is empty, each non-empty list gives up to its first three entries; sizes
        // 5, 0 and 2 record 3, 0 and 2 terms.
        if (min2 == 0) {
            if (sizeImpr == 0)
                iTo = 0;
            else
                iTo = (sizeImpr > 3) ? 3 : sizeImpr;

            if (sizeDeter == 0)
                dTo = 0;
            else
                dTo = (sizeDeter > 3) ? 3 : sizeDeter;

            if (sizeSame == 0)
                sTo = 0;
            else
                sTo = (sizeSame > 3) ? 3 : sizeSame;
        } else {
            // With all three lists non-empty, each gives the smallest size with no cap of three,
            // so sizes 4, 6 and 5 record four terms from each.
            iTo = min2;
            dTo = min2;
            sTo = min2;
        }

        addTermsRemoved(qStats, listImproved.subList(0, iTo));
        addTermsRemoved(qStats, listDeteriorated.subList(0, dTo));
        addTermsRemoved(qStats, listSame.subList(0, sTo));
    }
}
