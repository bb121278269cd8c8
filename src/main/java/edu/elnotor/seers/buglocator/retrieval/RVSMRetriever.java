/*
 * Computes rVSM scores by taking the TF-IDF results for a bug report and multiplying each one by a
 * length factor for the scored document. The factor is the logistic function of the document's
 * stored length, rescaled with the minimum and maximum from IndexStats, so longer documents get a
 * larger boost. RVSMNormCalculator computes this factor per document id on top of
 * CachedIndexReader.
 */
package edu.elnotor.seers.buglocator.retrieval;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.entity.IndexStats;
import edu.elnotor.seers.ir4se.retrieval.Retriever;
import edu.elnotor.seers.ir4se.retrieval.TFIDFRetriever;
import edu.elnotor.seers.ir4se.retrieval.similarity.MinMaxScore;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;

import utils.CachedIndexReader;

public class RVSMRetriever extends Retriever {

  private final RVSMNormCalculator documentNormCache;
  private TFIDFRetriever tfidfRetriever;

  public RVSMRetriever(TFIDFRetriever tfidfRetriever, IndexStats indexStats) {
    this.tfidfRetriever = tfidfRetriever;
    this.documentNormCache = initializeNormCalculator(tfidfRetriever.getIndexReader(), indexStats);
  }

  @Override
  protected Scores<ScoreDoc[]> retrieveUnorderedResults(BugReport bugReport)
      throws IOException, SearchException {
    Scores<ScoreDoc[]> tfidfScores = tfidfRetriever.locate(bugReport, false);
    MinMaxScore minMaxScore = new MinMaxScore();
    // Each ScoreDoc from the TF-IDF result is rescaled in place, and the min and max are tracked
    // over the rescaled values rather than the original ones.
    ScoreDoc[] rVSMScores = Arrays.stream(tfidfScores.getScores())
        .map(sd -> {
          try {
            // Scale each TF-IDF score by the document's length factor
            sd.score *= documentNormCache.get(sd.doc);
            minMaxScore.updateScores(sd.score);
            return sd;
          } catch (IOException e) {
            // The lambda cannot throw a checked IOException, so it wraps it and rethrows it
            // unchecked.
            throw new UncheckedIOException(e);
          }
        })
        .toArray(ScoreDoc[]::new);
    return new Scores<>(rVSMScores, minMaxScore);
  }

  public IndexReader getIndexReader() {
    return tfidfRetriever.getIndexReader();
  }

  /**
   * Overridable hook that runs from the constructor, so an override cannot rely on its own
   * subclass fields being set yet.
   */
  protected RVSMNormCalculator initializeNormCalculator(IndexReader indexReader,
      IndexStats indexStats) {
    return new RVSMNormCalculator(indexReader, indexStats);
  }

  protected static class RVSMNormCalculator extends CachedIndexReader<Integer, Float> {

    protected final IndexStats indexStats;

    public RVSMNormCalculator(IndexReader indexReader, IndexStats indexStats) {
      super(indexReader);
      this.indexStats = indexStats;
    }

    @Override
    protected Float getNewValue(Integer key) throws IOException {
      // Reads the stored length field that SourceCodeIndexBuilder writes as an int word count.
      int docLength = (Integer) this.indexReader.document(key).getField("length").numericValue();
      float normalizedDocLength = normalizeDocumentLength(docLength, indexStats);
      // Logistic factor 1 / (1 + e^-x): x from 0 to 1 gives a factor from 0.5 to about 0.73.
      return 1f / (1f + (float) Math.exp(-normalizedDocLength));
    }

    protected float normalizeDocumentLength(int docLength, IndexStats indexStats) {
      int minLength = indexStats.getMinLength();
      int maxLength = indexStats.getMaxLength();
      // Min-max rescaling: with min 10 and max 110, a length of 60 gives 0.5 and a factor of about
      // 0.62.
      return ((float) docLength - minLength) / (maxLength - minLength);
    }
  }
}
