package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.EvaluationException;

import java.util.List;
import java.util.Map;

/**
 * Evaluates the results of each query against its relevance judgment, and a model over all its
 * queries.
 */
public interface RetrievalEvaluator {

    /**
     * Returns, in this order: the rank of the first relevant doc, the reciprocal rank, the true
     * positives, the precision, the false negatives, the recall, the F1 score and the average
     * precision.
     */
    List<Double> evaluateRelJudgment(RelJudgment relJudgment, List<RetrievalDoc> results) throws EvaluationException;

    RetrievalStats evaluateModel(Map<Query, List<Double>> queryEvals);

    /**
     * Returns one doc per relevant doc, with its rank in the results (0 when not retrieved) and its
     * score.
     */
    List<RetrievalDoc> filterRelevantDocs(RelJudgment relJudgment, List<RetrievalDoc> results);
}
