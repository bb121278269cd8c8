/*
 * Replaces the document-length weighting of the RVSM retriever with a logistic curve centred on
 * the median document length. The inner calculator reads each document's stored length field. It
 * turns that length into an offset from the median, scaled by the index's length range, and maps
 * the result through a steep sigmoid.
 */
package edu.elnotor.seers.brtracer.retrieval;

import edu.elnotor.seers.buglocator.retrieval.RVSMRetriever;
import edu.elnotor.seers.entity.IndexStats;
import edu.elnotor.seers.ir4se.retrieval.TFIDFRetriever;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public class RVSMSegRetriever extends RVSMRetriever {

  /**
   * Steepness of the sigmoid: larger values make the weight switch more sharply around the median
   * length.
   */
  protected float lengthNormFactor = 50.0f;

  public RVSMSegRetriever(TFIDFRetriever tfidfRetriever,
                          IndexStats indexStats) {
    super(tfidfRetriever, indexStats);
  }

  @Override
  protected RVSMNormCalculator initializeNormCalculator(IndexReader indexReader,
                                                        IndexStats indexStats) {
    return new RVSMSegNormCalculator(indexReader, indexStats);
  }

  private class RVSMSegNormCalculator extends RVSMNormCalculator {
    RVSMSegNormCalculator(IndexReader indexReader, IndexStats indexStats) {
      super(indexReader, indexStats);
    }

    @Override
    protected Float getNewValue(Integer key) throws IOException {
      // The key is the document ID; that document's stored numeric length field is read from the
      // index.
      int docLength = (Integer) indexReader.document(key).getField("length").numericValue();
      float normalizedDocLength = normalizeDocumentLength(docLength, indexStats);
      // Sigmoid of 50 times the normalized length. A median-length document gets 1/(1+e^0) = 0.5;
      // longer documents move toward 1 and shorter ones toward 0.
      return 1f / (1f + (float) Math.exp(-RVSMSegRetriever.this.lengthNormFactor * normalizedDocLength));
    }

    @Override
    protected float normalizeDocumentLength(int docLength, IndexStats indexStats) {
      int minLength = indexStats.getMinLength();
      int maxLength = indexStats.getMaxLength();
      // The offset from the median length is divided by the spread between the shortest and
      // longest lengths in the index stats.
      return (docLength - indexStats.getMedianLength()) / (maxLength - minLength);
    }
  }
}
