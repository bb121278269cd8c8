/*
 * Log TF-IDF weighting for cosine similarity over the "text" field. The document count comes from
 * the index reader, and document frequencies come from the shared reader.
 */
package edu.elnotor.seers.ir4se.retrieval.similarity;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.lucene.index.IndexReader;

import utils.DocFrequencyReader;

public class TFIDFLogSimilarity extends CosineSimilarity {

    private final float numDocs;

    private final DocFrequencyReader docFrequencyReader;

    public TFIDFLogSimilarity(IndexReader indexReader, DocFrequencyReader docFrequencyReader) {
        super(indexReader);
        this.docFrequencyReader = docFrequencyReader;
        this.numDocs = indexReader.numDocs();
    }

    @Override
    protected String getTextFieldName() {
        return "text";
    }

    @Override
    protected double calculateFrequencyWeight(String term, int frequency) {
        try {
            // With numDocs = 100 and a document frequency of 10, a count of 1 gives (0 + 1) × ln
            // 10 ≈ 2.30 and a count of 3 gives (1.10 + 1) × 2.30 ≈ 4.83. A document frequency of 0
            // yields an infinite weight.
            return (Math.log(frequency) + 1) * Math.log(numDocs / docFrequencyReader.get(term));
        } catch (IOException e) {
            // The override cannot declare IOException and is called from stream lambdas, so the
            // exception is wrapped as unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
