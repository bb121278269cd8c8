/*
 * Computes a document's length in one field as the sum of the term frequencies in its stored term
 * vector, and caches it by Lucene document id.
 */
package utils;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;

public class DocumentLengthReader extends CachedIndexReader<Integer, Integer> {

    private String fieldName;

    public DocumentLengthReader(IndexReader indexReader, String fieldName) {
        super(indexReader);
        this.fieldName = fieldName;
    }

    @Override
    protected Integer getNewValue(Integer key) throws IOException {
        // The field must have term vectors stored for this document; otherwise there is no vector
        // to iterate.
        final Terms termVector = this.indexReader.getTermVector(key, this.fieldName);
        final TermsEnum iterator = termVector.iterator();
        // Example: a vector holding "bug" twice and "fix" once gives a length of 3.
        int count = 0;
        while (iterator.next() != null) {
            // In a term vector this is the term's frequency in the document.
            count += iterator.totalTermFreq();
        }
        return count;
    }
}
