/*
 * Scores documents by cosine similarity between a query term-frequency map and each document's
 * term vector, with term weights supplied by a subclass. calculateDocNorm computes each document's
 * norm and also fills a per-document term-frequency cache, which calculateDotProduct then reads.
 * Both caches persist across calls on the same instance.
 */
package edu.elnotor.seers.ir4se.retrieval.similarity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.BytesRef;

import utils.TermFrequencyCache;

abstract class CosineSimilarity {

    private final IndexReader indexReader;

    /**
     * Keyed by Lucene doc id and never cleared, so entries stay valid only while the index
     * reader's contents do not change.
     */
    private final Map<Integer, Float> docNormCache = new HashMap<Integer, Float>();

    private final TermFrequencyCache termFrequencyCache = new TermFrequencyCache();

    CosineSimilarity(IndexReader indexReader) {
        this.indexReader = indexReader;
    }

    protected abstract String getTextFieldName();

    protected abstract double calculateFrequencyWeight(String term, int frequency);

    /**
     * Overwrites the score field of the given ScoreDoc objects in place and returns that same
     * array, together with the lowest and highest scores it saw.
     */
    public Scores<ScoreDoc[]> scoreDocuments(ScoreDoc[] relatedDocs, Map<String, Integer> queryFreqs) throws IOException {
        MinMaxScore minMaxScore = new MinMaxScore();

        float queryNorm = calculateQueryNorm(queryFreqs);

        for (ScoreDoc relatedDoc : relatedDocs) {
            float docNorm = calculateDocNorm(relatedDoc.doc);
            float dotProduct = calculateDotProduct(queryFreqs, relatedDoc.doc);

            // calculate the cosine similarity - dot product divided by the product of the lengths;
            // a zero length (no term vector, or only terms of every document) gives 0
            float lengths = queryNorm * docNorm;
            relatedDoc.score = lengths != 0 ? dotProduct / lengths : 0f;

            minMaxScore.updateScores(relatedDoc.score);
        }

        return new Scores<>(relatedDocs, minMaxScore);
    }

    protected float calculateQueryNorm(Map<String, Integer> termFrequencies) {
        // Query terms with an infinite or NaN weight add nothing to the norm. calculateDocNorm
        // does not apply this filter.
        return (float) Math.sqrt(termFrequencies.entrySet().stream().mapToDouble((e) -> {
            String term = e.getKey();
            int frequency = e.getValue();

            double weight = calculateFrequencyWeight(term, frequency);

            if (Double.isFinite(weight)) {
                return Math.pow(weight, 2);
            } else {
                return 0;
            }
        }).sum());
    }

    private float calculateDocNorm(int docId) throws IOException {
        if (docNormCache.containsKey(docId)) {
            return docNormCache.get(docId);
        }

        Terms termVector = indexReader.getTermVector(docId, getTextFieldName());

        float normAccumulator = 0;

        if (termVector != null) {
            TermsEnum iterator = termVector.iterator();

            for (BytesRef term; (term = iterator.next()) != null; ) {
                String termString = term.utf8ToString();
                // On a single document's term vector, totalTermFreq is the term's count within
                // that document.
                int totalTermFreq = (int) iterator.totalTermFreq();

                // The dot product later relies on these cached counts, which is why a document's
                // norm must be computed before its dot product.
                termFrequencyCache.put(termString, docId, totalTermFreq);
                normAccumulator += Math.pow(calculateFrequencyWeight(termString, totalTermFreq), 2);
            }
        }
        float documentNorm = (float) Math.sqrt(normAccumulator);

        docNormCache.put(docId, documentNorm);

        return documentNorm;
    }

    private float calculateDotProduct(Map<String, Integer> queryFrequencies, int docId) throws IOException {
        // Ensure the term frequency cache is populated for this document
        if (!docNormCache.containsKey(docId)) {
            calculateDocNorm(docId);
        }

        return (float) queryFrequencies.entrySet().stream().mapToDouble((e) -> {
            String term = e.getKey();
            // Query terms missing from the document's term vector read as zero and add nothing to
            // the sum.
            int documentTermFrequency = termFrequencyCache.getFrequencyOrZero(term, docId);

            if (documentTermFrequency == 0) {
                // save one calculation
                return 0;
            }

            int queryTermFrequency = e.getValue();

            // Each shared term contributes its document weight times its query weight, with both
            // weights computed by the same formula.
            return calculateFrequencyWeight(term, documentTermFrequency) * calculateFrequencyWeight(term, queryTermFrequency);
        }).sum();
    }
}
