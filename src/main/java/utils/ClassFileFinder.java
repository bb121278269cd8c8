/*
 * Maps a class name to the path of the top-ranked indexed document whose "classes" field holds
 * that exact term, and caches each answer through CachedIndexReader.get.
 */
package utils;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

public class ClassFileFinder extends CachedIndexReader<String, String> {

    private final IndexSearcher indexSearcher;

    public ClassFileFinder(IndexReader corpusIndexReader) {
        super(corpusIndexReader);
        this.indexSearcher = new IndexSearcher(corpusIndexReader);
    }

    @Override
    protected String getNewValue(String key) throws IOException {
        // The key must equal the indexed token exactly, and only the single top hit is fetched. An
        // unknown class gives an empty string, which is cached like a found path.
        TermQuery query = new TermQuery(new Term("classes", key));
        ScoreDoc[] results = this.indexSearcher.search(query, 1).scoreDocs;
        if (results.length < 1) {
            return "";
        }
        return this.indexReader.document(results[0].doc).get("path");
    }

}
