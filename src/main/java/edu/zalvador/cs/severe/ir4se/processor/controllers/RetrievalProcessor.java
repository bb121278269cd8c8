package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.RetrievalStatsAccumulator;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.List;

/**
 * Runs the retrieval of one system, as its parameter file sets it up.
 */
public abstract class RetrievalProcessor {

    protected RetrievalStatsAccumulator statsAccumulator = new RetrievalStatsAccumulator();

    public abstract void processSystem(String filepath) throws Exception;

    public void setStatsAccumulator(RetrievalStatsAccumulator statsAccumulator) {
        this.statsAccumulator = statsAccumulator;
    }

    /**
     * Gives each result the name of the corpus doc with the same id. The results keep their order.
     */
    protected void setNamesResults(List<RetrievalDoc> results, List<RetrievalDoc> corpus) {
        for (RetrievalDoc result : results) {
            result.setDocName(corpus.get(corpus.indexOf(result)).getDocName());
        }
    }
}
