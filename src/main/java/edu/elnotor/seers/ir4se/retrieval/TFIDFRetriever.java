/*
 * Concrete retriever over the "text" field that matches every document containing at least one
 * query term. It then rescores those documents with log TF-IDF cosine similarity.
 */
package edu.elnotor.seers.ir4se.retrieval;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.elnotor.seers.ir4se.retrieval.similarity.TFIDFLogSimilarity;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

public class TFIDFRetriever extends IndexRetriever {

    protected TFIDFLogSimilarity tfidfSimilarity;

    public TFIDFRetriever(VocabularySource vocabularySource, IndexReader indexReader) {
        super(vocabularySource, indexReader);
        // The similarity reuses the document-frequency reader that the superclass built for the
        // "text" field, so query filtering and weighting use the same counts.
        this.tfidfSimilarity = new TFIDFLogSimilarity(indexReader, docFrequencyReader);
    }

    @Override
    protected String getTextFieldName() {
        return "text";
    }

    @Override
    protected Scores<ScoreDoc[]> scoreDocuments(ScoreDoc[] relatedDocs, BugReport bugReport, Map<String, Integer> queryFreqs) throws IOException {
        return this.tfidfSimilarity.scoreDocuments(relatedDocs, queryFreqs);
    }

    @Override
    protected BooleanQuery createQuery(BugReport bugReport, Map<String, Integer> queryFreqs) {
        BooleanQuery query = new BooleanQuery();
        // One optional clause per distinct term means a document needs only one query term to
        // match. Term counts are not encoded in the query, because the similarity applies them
        // later.
        for (String term : queryFreqs.keySet()) {
            // This field name has to match getTextFieldName, or the search and the weighting would
            // read different fields.
            query.add(new TermQuery(new Term("text", term)), BooleanClause.Occur.SHOULD);
        }
        return query;
    }
}
