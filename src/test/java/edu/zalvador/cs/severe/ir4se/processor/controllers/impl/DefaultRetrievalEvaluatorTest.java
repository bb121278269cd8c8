/*
 * Checks DefaultRetrievalEvaluator on hand-made documents: evaluateRelJudgment returns eight
 * values per query, and filterRelevantDocs returns the relevant documents with their ranks. docs
 * builds documents named "d" plus the id. evaluate uses 10 as the first argument, which gives the
 * rank 11 seen for unretrieved queries, and n as the precision cut-off.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import static org.junit.Assert.assertEquals;

import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DefaultRetrievalEvaluatorTest {

    private static List<RetrievalDoc> docs(int... ids) {
        List<RetrievalDoc> docs = new ArrayList<>();
        for (int id : ids) {
            docs.add(new RetrievalDoc(id, "d" + id, null));
        }
        return docs;
    }

    private static List<Double> evaluate(int n, List<RetrievalDoc> relevant, List<RetrievalDoc> results)
            throws Exception {
        RelJudgment judgment = new RelJudgment();
        judgment.setRelevantDocs(relevant);
        return new DefaultRetrievalEvaluator(10, n).evaluateRelJudgment(judgment, results);
    }

    @Test
    public void evaluatesTheEightValuesOfAQuery() throws Exception {
        // rank, rec. rank, true positives, precision, false negatives, recall, f1, avg precision.
        // Relevant docs at ranks 2 and 4; only the first three results count for precision.
        assertEquals(Arrays.asList(2.0, 0.5, 1.0, 1 / 3.0, 1.0, 0.5, 0.4, (1 / 2.0 + 2 / 4.0) / 2),
                evaluate(3, docs(7, 9), docs(1, 7, 2, 9)));
        // Not retrieved: the rank is the corpus size + 1.
        assertEquals(Arrays.asList(11.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0), evaluate(10, docs(3), null));
        // With no relevant docs, every value but the rank is zero, false negatives included.
        assertEquals(Arrays.asList(11.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
                evaluate(10, Collections.emptyList(), docs(1)));
    }

    @Test
    public void filtersTheRelevantDocsWithTheirRanks() {
        RelJudgment judgment = new RelJudgment();
        judgment.setRelevantDocs(docs(2, 8));
        // The relevant docs come back in judgment order: d2 with rank 2, its position in the
        // results, and d8, not retrieved, with rank 0.
        List<RetrievalDoc> filtered = new DefaultRetrievalEvaluator(10).filterRelevantDocs(judgment, docs(5, 2));
        assertEquals(2, filtered.get(0).getDocRank());
        assertEquals(0, filtered.get(1).getDocRank());
    }
}
