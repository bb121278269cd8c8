/*
 * Reads a document's stored "fixedFiles" field, a semicolon-separated list of integers, and caches
 * the parsed list by document id.
 */
package utils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class FixedFilesReader extends CachedIndexReader<Integer, List<Integer>> {

    public FixedFilesReader(IndexReader indexReader) {
        super(indexReader);
    }

    @Override
    protected List<Integer> getNewValue(Integer key) throws IOException {
        final Document document = this.indexReader.document(key);

        // Example: "4;17;9" gives [4, 17, 9]; an empty or non-numeric piece makes parseInt throw
        // NumberFormatException.
        return Stream.of(document.getField("fixedFiles").stringValue().split(";"))
                .map(Integer::parseInt).collect(Collectors.toList());
    }

}
