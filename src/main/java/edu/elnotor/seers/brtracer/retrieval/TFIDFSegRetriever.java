/*
 * Scores source documents against a query by splitting each document's text into fixed-size word
 * segments and keeping the best segment's cosine score. The constructor replaces the parent's
 * similarity with a segment-aware one. For each document, the segment norms are computed once from
 * its stored text, and this fills a per-segment term frequency cache as a side effect. Dot
 * products then read that cache, so the norms must be computed before the dot products for the
 * same document. Both caches last as long as the similarity object.
 */
package edu.elnotor.seers.brtracer.retrieval;

import edu.elnotor.seers.brtracer.utils.SegmentedTermFrequencyCache;
import edu.elnotor.seers.ir4se.retrieval.IndexRetriever;
import edu.elnotor.seers.ir4se.retrieval.TFIDFRetriever;
import edu.elnotor.seers.ir4se.retrieval.similarity.MinMaxScore;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.elnotor.seers.ir4se.retrieval.similarity.TFIDFLogSimilarity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;

import utils.DocFrequencyReader;

public class TFIDFSegRetriever extends TFIDFRetriever {
  public TFIDFSegRetriever(IndexRetriever.VocabularySource vocabularySource,
                           IndexReader indexReader,
                           int splitLength) {
    super(vocabularySource, indexReader);
    // splitLength is the segment size in words; BRTracer passes 800.
    this.tfidfSimilarity = new TFIDFSegSimilarity(indexReader, docFrequencyReader, splitLength);
  }

  private class TFIDFSegSimilarity extends TFIDFLogSimilarity {

    private final int splitLength;

    // Caches the frequency of a term in a certain document segment.
    private SegmentedTermFrequencyCache termFrequencyCache;

    // Caches the precomputed segment norms for each document. This map's lifetime is the whole run.
    private Map<Integer, float[]> segmentNormsCache;

    TFIDFSegSimilarity(IndexReader indexReader, DocFrequencyReader docFrequencyReader, int splitLength) {
      super(indexReader, docFrequencyReader);
      this.splitLength = splitLength;
      this.termFrequencyCache = new SegmentedTermFrequencyCache();
      this.segmentNormsCache = new HashMap<>();
    }

    @Override
    public Scores<ScoreDoc[]> scoreDocuments(ScoreDoc[] relatedDocs,
                                             Map<String, Integer> queryFreqs) throws IOException {
      MinMaxScore minMaxScore = new MinMaxScore();
      float queryNorm = calculateQueryNorm(queryFreqs);

      // Each document's score in the input array is overwritten with the score of its best
      // segment.
      for (ScoreDoc relatedDoc : relatedDocs) {
        float[] segmentNorms = calculateSegmentNorms(relatedDoc.doc);

        // Store the score for each segment, to later take the max score.
        float[] segmentScores = new float[segmentNorms.length];
        float maxSegmentScore = Float.MIN_VALUE;
        int maxSegmentPos = 0;

        // Calculate the score for all segments of this document.
        for (int segmentPos = 0; segmentPos < segmentNorms.length; segmentPos++) {
          float dotProduct = calculateDotProduct(queryFreqs, relatedDoc.doc, segmentPos);
          float segmentNorm = segmentNorms[segmentPos];
          // Cosine of query and segment: the dot product divided by the product of both norms.
          float segmentScore = dotProduct / (queryNorm * segmentNorm);
          segmentScores[segmentPos] = segmentScore;

          if (segmentScore > maxSegmentScore) {
            maxSegmentScore = segmentScore;
            maxSegmentPos = segmentPos;
          }
        }

        // Example: segment scores 0.2, 0.7 and 0.4 give maxSegmentPos 1 and a document score of
        // 0.7.
        relatedDoc.score = segmentScores[maxSegmentPos];
        minMaxScore.updateScores(relatedDoc.score);
      }

      return new Scores<>(relatedDocs, minMaxScore);
    }

    private float calculateDotProduct(Map<String, Integer> queryFreqs, int docId, int segmentPos)
        throws IOException {

      // If not already cached, calculate the norms for all segments of this document,
      // populating the termFrequencyCache as well.
      if (!segmentNormsCache.containsKey(docId)) {
        // Ensures termFrequencyCache holds this document's counts even when no earlier norm
        // computation has run for it.
        calculateSegmentNorms(docId);
      }

      return (float) queryFreqs.entrySet().stream().mapToDouble(e -> {
        String term = e.getKey();
        int documentTermFrequency = termFrequencyCache.getFrequencyOrZero(term, docId, segmentPos);
        // Query terms absent from the segment contribute zero, and their weights are not computed.
        if (documentTermFrequency == 0) {
          return 0;
        }
        int queryTermFrequency = e.getValue();
        return calculateFrequencyWeight(term, documentTermFrequency) *
            calculateFrequencyWeight(term, queryTermFrequency);
      }).sum();
    }

    private float[] calculateSegmentNorms(int docID) throws IOException {
      // Check if already computed.
      if (segmentNormsCache.containsKey(docID)) {
        return segmentNormsCache.get(docID);
      }

      String fullText = TFIDFSegRetriever.this.indexReader.document(docID)
          .getField(TFIDFSegRetriever.this.getTextFieldName()).stringValue();
      // The text is split into words on runs of spaces only.
      String[] words = fullText.split(" +");
      // The segment count rounds up: 2000 words with splitLength 800 give 3 segments, covering
      // words 0 to 799, 800 to 1599 and 1600 to 1999.
      float[] norms = new float[(int) Math.ceil((float) words.length / splitLength)];
      int segmentPos = 0;

      for (int splitStart = 0; splitStart < words.length; splitStart += splitLength) {
        int splitEnd = Math.min(splitStart + splitLength, words.length);

        Map<String, Integer> freqs = new HashMap<>();
        for (int i = splitStart; i < splitEnd; i++) {
          String word = words[i];
          freqs.put(word, freqs.getOrDefault(word, 0) + 1);
        }

        // Copied because the lambda below needs an effectively final value.
        int finalSegmentPos = segmentPos;
        // The norm is the square root of the sum of squared weights of each distinct term in the
        // segment. Each term's count is cached under its document and segment position along the
        // way.
        float segmentNorm = (float) Math.sqrt(freqs.entrySet().stream().mapToDouble(e -> {
              String term = e.getKey();
              Integer freq = e.getValue();
              termFrequencyCache.put(term, docID, finalSegmentPos, freq);
              return Math.pow(calculateFrequencyWeight(term, freq), 2);
            }
        ).sum());

        norms[segmentPos] = segmentNorm;
        segmentPos++;
      }

      // Cached per document, so later queries reuse the norms and frequencies without rereading
      // the text.
      segmentNormsCache.put(docID, norms);
      return norms;
    }
  }
}
