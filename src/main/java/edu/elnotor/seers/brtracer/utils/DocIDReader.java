/*
 * Looks up the Lucene documents whose "file" field holds exactly the given key and returns their
 * document IDs, using one IndexSearcher built on the constructor's reader; getNewValue is the hook
 * overridden from CachedIndexReader.
 */
package edu.elnotor.seers.brtracer.utils;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

import utils.CachedIndexReader;

public class DocIDReader extends CachedIndexReader<String, int[]> {



    private final IndexSearcher searcher;

    public DocIDReader(IndexReader indexReader) {
        super(indexReader);
        searcher = new IndexSearcher(indexReader);
    }

    @Override
    protected int[] getNewValue(String key) throws IOException {
        // Integer.MAX_VALUE as the hit limit returns every matching document, not only the
        // top-scoring ones; no match gives an empty array.
        TopDocs results = searcher.search(new TermQuery(new Term("file", key)), Integer.MAX_VALUE);

        if (results.scoreDocs.length > 0) {
            return Arrays.stream(results.scoreDocs)
                    .mapToInt(sd -> sd.doc)
                    .toArray();
        } else {
            return new int[0];
        }
    }

}
