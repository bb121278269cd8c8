/*
 * Declares the output step of a run: the aggregate stats go to one file and the ranked results of
 * every query to another, with any failure reported as WritingException.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.WritingException;

import java.util.List;
import java.util.Map;

/**
 * Writes the evaluation and the results of a run.
 */
public interface RetrievalWriter {

    void writeStats(RetrievalStats stats, String statsFilePath) throws WritingException;

    /**
     * The map pairs each query with its own list of retrieved docs.
     */
    void writeQueryResults(Map<Query, List<RetrievalDoc>> queryRes, String outFilePath) throws WritingException;
}
