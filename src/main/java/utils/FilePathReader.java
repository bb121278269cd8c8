/*
 * Caches the stored "path" field value of each Lucene document, keyed by document id.
 */
package utils;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public class FilePathReader extends CachedIndexReader<Integer, String> {

    public FilePathReader(IndexReader corpusIndexReader) {
        super(corpusIndexReader);
    }

    @Override
    protected String getNewValue(Integer key) throws IOException {
        // Loads the document's stored fields, so "path" must be stored in the index, not only
        // indexed.
        return this.indexReader.document(key).get("path");
    }

}
