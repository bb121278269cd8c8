/*
 * Applies its parent's log TF-IDF cosine weighting, but takes document norms and term frequencies
 * from term vectors of the "fullText" field.
 */
package edu.elnotor.seers.ir4se.retrieval.similarity;

import org.apache.lucene.index.IndexReader;

import utils.DocFrequencyReader;

public class BugLocatorBugReportSimilarity extends TFIDFLogSimilarity {

    public BugLocatorBugReportSimilarity(IndexReader indexReader, DocFrequencyReader docFrequencyReader) {
        super(indexReader, docFrequencyReader);
    }

    @Override
    protected String getTextFieldName() {
        return "fullText";
    }
}
