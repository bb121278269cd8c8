/*
 * Public entry point for locating documents for a bug report. It rejects a null report, then
 * either returns the subclass's unordered scores or sorts them by descending score and truncates
 * them to a maximum count.
 */
package edu.elnotor.seers.ir4se.retrieval;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.search.ScoreDoc;

public abstract class Retriever {

    protected abstract Scores<ScoreDoc[]> retrieveUnorderedResults(BugReport bugReport) throws IOException, SearchException;

    /**
     * Returns at most maxResults documents, highest score first.
     */
    public Scores<ScoreDoc[]> locate(BugReport bugReport, int maxResults) throws IOException, SearchException {
        // Sorting always applies here, so a negative maxResults makes the stream limit throw
        // IllegalArgumentException.
        return doLocate(bugReport, maxResults, true);
    }

    public Scores<ScoreDoc[]> locate(BugReport bugReport, boolean sorted) throws IOException, SearchException {

        if (sorted) {
            return doLocate(bugReport, Integer.MAX_VALUE, true);
        } else {
            return doLocate(bugReport, Integer.MAX_VALUE, false);
        }
    }

    protected Scores<ScoreDoc[]> doLocate(BugReport bugReport, int maxResults, boolean sorted) throws IOException, SearchException {
        if (bugReport == null)
            throw new SearchException("Bug report cannot be null");

        if (sorted) return retrieveOrderedResults(bugReport, maxResults);
        else return retrieveUnorderedResults(bugReport);
    }

    private Scores<ScoreDoc[]> retrieveOrderedResults(BugReport bugReport, int maxResults) throws IOException, SearchException {
        Scores<ScoreDoc[]> scores = retrieveUnorderedResults(bugReport);

        if (scores == null)
            return null; // happens when the bug report has no query text

        // The comparator puts higher scores first, and because the sort is stable, documents with
        // equal scores keep the order the subclass returned.
        ScoreDoc[] sortedScoreDocs = Arrays.stream(scores.getScores()).sorted(((d1, d2) -> Float.compare(d2.score, d1.score))).limit(maxResults).toArray(ScoreDoc[]::new);

        // The minimum and maximum come from the full unordered result, so they can lie outside the
        // scores of the documents kept after truncation.
        return new Scores<>(sortedScoreDocs, scores.getMinScore(), scores.getMaxScore());
    }
}
