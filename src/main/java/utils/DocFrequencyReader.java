/*
 * Caches, for each term, the number of documents whose configured field contains it, as reported
 * by the index reader.
 */
package utils;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class DocFrequencyReader extends CachedIndexReader<String, Integer> {

    private final String field;

    public DocFrequencyReader(IndexReader indexReader, String field) {
        super(indexReader);
        this.field = field;
    }

    @Override
    protected Integer getNewValue(String key) throws IOException {
        // A term absent from the field gives 0, which is cached like any other count.
        return this.indexReader.docFreq(new Term(this.field, key));
    }
}
