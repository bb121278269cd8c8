/*
 * Builds a fresh Lucene index from a file holding one JSON object per line. buildIndex parses each
 * line into the subclass's element type with Gson, passes it to createDocument, and adds each
 * non-null document with a sequential docID. Subclasses supply createDocument and may use the
 * shared field type and Gson instance. The writer commits on close, or rolls back if reading,
 * parsing or document creation throws.
 */
package edu.elnotor.seers.ir4se.index.building;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.elnotor.seers.ir4se.index.utils.DateTimeJsonAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.joda.time.DateTime;

public abstract class IndexBuilder<T> {
    public static final String DOC_ID_FIELD_NAME = "docID";
    protected final FieldType storedWithTermVectors;
    private final FieldType indexedWithTermVectors;
    private final Class<T> jsonElementClass;
    protected Gson gson;

    public IndexBuilder(Class<T> jsonElementClass) {
        this.jsonElementClass = jsonElementClass;

        storedWithTermVectors = new FieldType();
        storedWithTermVectors.setStored(true);
        // Document frequencies are indexed without positions, and a term vector is kept for each
        // document.
        storedWithTermVectors.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
        storedWithTermVectors.setStoreTermVectors(true);
        storedWithTermVectors.setTokenized(true);

        // A copy of the stored type that indexes the same way but keeps no stored value.
        indexedWithTermVectors = new FieldType(storedWithTermVectors);
        indexedWithTermVectors.setStored(false);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps JSON keys such as created_at onto Java fields such as createdAt.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeJsonAdapter());

        gson = gsonBuilder.create();
    }

    public void buildIndex(Path sourceFilePath, Path indexPath) throws IOException {
        IndexWriterConfig writerConfig = createIndexBuilderConfig();

        FSDirectory directory = FSDirectory.open(indexPath);
        IndexWriter indexWriter = new IndexWriter(directory, writerConfig);

        try (BufferedReader br = new BufferedReader(new FileReader(sourceFilePath.toFile()))) {
            String line;

            // IDs count only the documents that are added: if the second of three lines yields
            // null, the two documents get IDs 1 and 2.
            int docID = 1;
            while ((line = br.readLine()) != null) {
                T item = gson.fromJson(line, jsonElementClass);

                Document newDocument = createDocument(item);

                if (newDocument != null) {

                    newDocument.add(new StringField(DOC_ID_FIELD_NAME, String.valueOf(docID++), Field.Store.YES));

                    indexWriter.addDocument(newDocument);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed build commits nothing and releases the index's write lock.
            indexWriter.rollback();
            directory.close();
            throw e;
        }

        // Closing commits the added documents and releases the write lock.
        indexWriter.close();
        directory.close();
    }

    private IndexWriterConfig createIndexBuilderConfig() {
        IndexWriterConfig writerConfig = new IndexWriterConfig(new WhitespaceAnalyzer());
        // CREATE replaces any index already at the path instead of appending to it.
        writerConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        return writerConfig;
    }

    /**
     * Returning null skips the line without using up a docID.
     */
    protected abstract Document createDocument(T item) throws IOException;
}
