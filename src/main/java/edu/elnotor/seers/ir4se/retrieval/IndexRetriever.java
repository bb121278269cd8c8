/*
 * Base retriever that turns a bug report into a Lucene query and rescores the matches. Its
 * retrieval path runs getQueryString, extractQueryFreqs, the subclass's createQuery, an index
 * search and then the subclass's scoreDocuments. The term-frequency map built from the report is
 * passed to both subclass hooks. The document-frequency reader is shared with subclasses and is
 * bound to the field that getTextFieldName names.
 */
package edu.elnotor.seers.ir4se.retrieval;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldDocs;

import utils.DocFrequencyReader;

public abstract class IndexRetriever extends Retriever {

    /**
     * Selects which bug report fields supply the query text.
     */
    public enum VocabularySource {
        TITLE, DESCRIPTION, TITLE_AND_DESCRIPTION
    }

    static {
        // set the max clause count to a high value
        BooleanQuery.setMaxClauseCount(10000);
    }

    private final VocabularySource vocabularySource;

    protected final DocFrequencyReader docFrequencyReader;

    protected final IndexReader indexReader;

    protected final IndexSearcher indexSearcher;

    public IndexRetriever(VocabularySource vocabularySource, IndexReader indexReader) {
        this.vocabularySource = vocabularySource;
        this.indexReader = indexReader;
        this.indexSearcher = new IndexSearcher(indexReader);
        // getTextFieldName is called here, while the superclass constructor runs and before
        // subclass fields are assigned, so overrides must return a value that does not depend on
        // instance state.
        docFrequencyReader = new DocFrequencyReader(this.indexReader, getTextFieldName());
    }

    protected abstract String getTextFieldName();

    protected abstract Scores<ScoreDoc[]> scoreDocuments(ScoreDoc[] relatedDocs, BugReport bugReport,
                                                         Map<String, Integer> queryFreqs) throws IOException, SearchException;

    protected abstract BooleanQuery createQuery(BugReport bugReport, Map<String, Integer> queryFreqs);

    @Override
    protected Scores<ScoreDoc[]> retrieveUnorderedResults(BugReport bugReport) throws IOException, SearchException {
        String queryString = getQueryString(bugReport);
        if (queryString == null) {
            // Null means the selected field or fields are missing; Retriever passes it through to
            // callers instead of searching.
            return null;
        }

        Map<String, Integer> queryFreqs = extractQueryFreqs(queryString);

        BooleanQuery query = createQuery(bugReport, queryFreqs);

        // Asks for every hit in index order without computing Lucene scores, because
        // scoreDocuments assigns each document's score afterwards.
        TopFieldDocs searchResults = indexSearcher.search(query, Integer.MAX_VALUE, Sort.INDEXORDER, false, false);

        ScoreDoc[] relatedDocs = searchResults.scoreDocs;

        return scoreDocuments(relatedDocs, bugReport, queryFreqs);
    }

    protected String getQueryString(BugReport bugReport) {
        String queryString;
        switch (vocabularySource) {
            case TITLE:
                if (bugReport.getTitle() == null) {
                    return null;
                }
                queryString = bugReport.getTitle();
                break;
            case DESCRIPTION:
                if (bugReport.getDescription() == null) {
                    return null;
                }
                queryString = bugReport.getDescription();
                break;
            case TITLE_AND_DESCRIPTION:
                // don't return null unless both the title and description are null
                if (bugReport.getTitle() == null && bugReport.getDescription() == null) {
                    return null;
                } else if (bugReport.getTitle() == null) {
                    queryString = bugReport.getDescription();
                } else if (bugReport.getDescription() == null) {
                    queryString = bugReport.getTitle();
                } else {
                    // A title "NPE on save" and a description "crash in editor" give the query
                    // "NPE on save crash in editor".
                    queryString = bugReport.getTitle() + " " + bugReport.getDescription();
                }
                break;
            default:
                throw new IllegalArgumentException("vocabularySource must be one of the constants defined" +
                        "in the enum");
        }
        return queryString;
    }

    protected Map<String, Integer> extractQueryFreqs(String queryString) throws IOException {
        // count the number of occurrences of each word
        Map<String, Integer> queryFreqs = new HashMap<>();

        // Splits only on runs of space characters and keeps case, so "crash stack  crash" gives
        // {crash=2, stack=1} when both terms occur in the index. Only a term's first occurrence
        // consults the document-frequency reader, and terms it reports as absent never enter the
        // map.
        for (String term : queryString.split(" +")) {
            if (queryFreqs.containsKey(term)) {
                queryFreqs.put(term, queryFreqs.get(term) + 1);
            } else if (docFrequencyReader.get(term) > 0) {
                // if the term does not appear in any indexed documents, then the
                // tf-idf score would be 0 so we don't bother adding it to the map
                queryFreqs.put(term, 1);
            }
        }
        return queryFreqs;
    }

    public IndexReader getIndexReader() {
        return indexReader;
    }
}
