/*
 * Ranks source files for a bug report by blending two scores: the rVSM score from rvsmRetriever
 * and a similarity score drawn from earlier bug reports in this retriever's own index. createQuery
 * selects the past reports. scoreDocuments min-max normalizes each score set and combines them as
 * (1 - alpha) times rVSM plus alpha times similarity.
 */
package edu.elnotor.seers.buglocator.retrieval;

import edu.elnotor.seers.buglocator.retrieval.similarity.SimiScoreCalculator;
import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.retrieval.IndexRetriever;
import edu.elnotor.seers.ir4se.retrieval.similarity.BugLocatorBugReportSimilarity;
import edu.elnotor.seers.ir4se.retrieval.similarity.MinMaxScore;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

import utils.DocFrequencyReader;
import utils.FixedFilesReader;

public class BugLocatorRetriever extends IndexRetriever {

  private final SimiScoreCalculator simiScoreCalculator;
  private final BugLocatorBugReportSimilarity bugReportSimilarity;
  private final RVSMRetriever rvsmRetriever;
  /**
   * Weight of the similarity score; rVSM gets 1 - alpha, so 0 ranks by rVSM alone.
   */
  private final float alpha;

  public BugLocatorRetriever(VocabularySource vocabularySource, IndexReader indexReader,
      RVSMRetriever rvsmRetriever, float alpha) {
    super(vocabularySource, indexReader);
    this.rvsmRetriever = rvsmRetriever;
    this.alpha = alpha;
    // Both helpers read this.indexReader, which the super constructor sets, rather than the rVSM
    // source index.
    this.simiScoreCalculator = new SimiScoreCalculator(new FixedFilesReader(this.indexReader));
    this.bugReportSimilarity = new BugLocatorBugReportSimilarity(this.indexReader,
        new DocFrequencyReader(this.indexReader, "fullText"));
  }

  @Override
  protected String getTextFieldName() {
    // The same field that createQuery's term clauses and the document-frequency reader use.
    return "fullText";
  }

  @Override
  protected Scores<ScoreDoc[]> doLocate(BugReport bugReport, int maxResults, boolean sorted)
      throws IOException, SearchException {
    // createQuery needs the creation date for its date filter, so a report without one yields null
    // instead of results.
    if (bugReport.getCreationDate() == null) {
      return null;
    }
    return super.doLocate(bugReport, maxResults, sorted);
  }

  @Override
  protected Scores<ScoreDoc[]> scoreDocuments(ScoreDoc[] relatedDocs, BugReport bugReport,
      Map<String, Integer> queryFreqs) throws IOException, SearchException {
    // Runs on relatedDocs before calculateSimiScores reads them.
    bugReportSimilarity.scoreDocuments(relatedDocs, queryFreqs);
    Scores<Map<Integer, Float>> simiScoreResults = simiScoreCalculator.calculateSimiScores(relatedDocs);
    // Unsorted rVSM results for the same report, computed on rvsmRetriever's index.
    Scores<ScoreDoc[]> rVSMResults = rvsmRetriever.locate(bugReport, false);

    Map<Integer, Float> finalScores = new HashMap<>();

    // Normalize RVSM scores and multiply by (1-alpha)
    float minRVSMScore = rVSMResults.getMinScore();
    float rVSMScoreRange = rVSMResults.getMaxScore() - rVSMResults.getMinScore();

    Arrays.stream(rVSMResults.getScores())
        .forEach(sd -> {
          float normalizedScore;
          if (rVSMScoreRange != 0)
            normalizedScore = (1 - alpha) * ((sd.score - minRVSMScore) / rVSMScoreRange);
          else
            normalizedScore = (1 - alpha) * sd.score;

          finalScores.put(sd.doc, normalizedScore);
        });

    MinMaxScore minMaxScore = new MinMaxScore();
    float simiScoreRange = simiScoreResults.getMaxScore() - simiScoreResults.getMinScore();
    // Normalize simiScores, multiply by alpha and add to the final score
    float minSimiScore = simiScoreResults.getMinScore();
    // Similarity scores are added to the rVSM part under the same doc id, and a document missing
    // from the rVSM results starts from 0. Continuing the example, a similarity of 2 in a range
    // from 0 to 4 adds 0.2 * 0.5 = 0.1, for a total of 0.7.
    simiScoreResults.getScores().entrySet().stream()
        .forEach(e -> {
          int docID = e.getKey();
          float simiScore = e.getValue();

          float rVSMScore = finalScores.getOrDefault(docID, 0F);
          float finalScore;
          if (simiScoreRange != 0)
            finalScore = rVSMScore + (alpha * ((simiScore - minSimiScore) / simiScoreRange));
          else
            finalScore = rVSMScore + (alpha * simiScore);

          finalScores.put(docID, finalScore);
        });
    // The range covers every final score, also of the documents that only rVSM scored.
    finalScores.values().forEach(minMaxScore::updateScores);

    // The entries come from a HashMap, so the array is in no particular order.
    ScoreDoc[] finalScoresArray = finalScores.entrySet().stream()
        .map(e -> new ScoreDoc(e.getKey(), e.getValue()))
        .toArray(ScoreDoc[]::new);
    return new Scores<>(finalScoresArray, minMaxScore);
  }

  @Override
  protected BooleanQuery createQuery(BugReport bugReport, Map<String, Integer> queryFreqs) {
    BooleanQuery query = new BooleanQuery();
    // FILTER limits matches to reports resolved from 1 up to, but not including, this report's
    // creation time, without affecting their scores.
    query.add(
        NumericRangeQuery.newLongRange("resolutionDate", 1L, bugReport.getCreationDate().getMillis(),
            true, false), BooleanClause.Occur.FILTER);
    // The report itself is excluded by its key.
    query.add(new TermQuery(new Term("key", bugReport.getKey())), BooleanClause.Occur.MUST_NOT);
    // Each distinct query term adds an optional SHOULD clause on fullText, which adds to a
    // report's score.
    queryFreqs
        .keySet()
        .forEach(
            term -> query.add(new TermQuery(new Term("fullText", term)),
                BooleanClause.Occur.SHOULD));
    return query;
  }

  /**
   * Returns the reader behind rvsmRetriever, not the indexReader this retriever was built with.
   */
  public IndexReader getSourceTextIndexReader() {
    return rvsmRetriever.getIndexReader();
  }
}
