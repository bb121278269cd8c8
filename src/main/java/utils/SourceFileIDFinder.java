/*
 * Opens its own index from a directory path and maps a file path to the id of the document whose
 * "path" field matches it exactly, caching the id.
 */
package utils;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class SourceFileIDFinder extends CachedIndexReader<String, Integer> {

    private final IndexSearcher indexSearcher;

    public SourceFileIDFinder(Path path) throws IOException {
        super(path);
        this.indexSearcher = new IndexSearcher(this.indexReader);
    }

    @Override
    protected Integer getNewValue(String filePath) throws IOException {
        TermQuery query = new TermQuery(new Term("path", filePath));
        TopDocs results = this.indexSearcher.search(query, 1);
        // An unknown path throws IllegalArgumentException instead of returning a value, so nothing
        // is cached for it and the next lookup searches again. When several documents match, only
        // the top hit's id is used.
        if (results.totalHits == 0)
            throw new IllegalArgumentException(
                    String.format("The source file with path %s does not exist in the index", filePath));
        return results.scoreDocs[0].doc;
    }

}
