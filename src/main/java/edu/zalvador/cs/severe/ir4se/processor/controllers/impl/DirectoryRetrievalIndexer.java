/*
 * Builds a Lucene index from a list of RetrievalDoc objects, with subclasses choosing where it
 * lives through getIndexingDirectory. Both buildIndex variants open an IndexWriter with a
 * whitespace analyzer, add one three-field document per RetrievalDoc via getLuceneDocument, and
 * then close the writer before returning the directory. The path-taking variant checks that the
 * target folder exists and is empty before it touches it. The path-less variant passes null for
 * the file, so it only suits subclasses that ignore that argument. IO failures are rethrown as
 * IndexerException carrying the original message.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalIndexer;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.IndexerException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;

public abstract class DirectoryRetrievalIndexer implements RetrievalIndexer {

    @Override
    public Directory buildIndex(String indexPath, List<RetrievalDoc> docs, Map<String, String> params)
            throws IndexerException {
        File indexFile = new File(indexPath);

        // A null list fails at once, before any folder check or directory is opened.
        if (docs == null) {
            throw new IndexerException("The document list is missing");
        }

        Directory directory;

        // Refusing a missing folder, a plain file or a folder with any entry means this method
        // never appends to or mixes with an existing index.
        if (indexFile.exists() && indexFile.isDirectory()) {
            if (indexFile.list().length == 0) {

                // WhitespaceAnalyzer splits tokens only on whitespace, so the text must already be
                // normalised by the caller; terms are not lowercased or stemmed here.
                IndexWriterConfig config = new IndexWriterConfig(new WhitespaceAnalyzer());

                IndexWriter writer = null;

                try {
                    directory = getIndexingDirectory(indexFile);

                    writer = new IndexWriter(directory, config);

                    for(RetrievalDoc retDoc : docs) {
                        Document luceneDoc = getLuceneDocument(retDoc);
                        writer.addDocument(luceneDoc);
                    }

                } catch (IOException e) {
                    throw new IndexerException(e.getMessage());
                } finally {
                    // Closing the writer commits the added documents, which is why the directory
                    // is only returned after this block; a close failure throws from the finally
                    // block and replaces any exception from the try.
                    try {
                        if(writer != null)
                            writer.close();
                    } catch (IOException e) {
                        throw new IndexerException(e.getMessage());
                    }
                }

            } else {
                throw new IndexerException("The index folder is not empty: " + indexPath);
            }
        } else {
            throw new IndexerException("The index folder doesn't exist or is not a directory: " + indexPath);
        }

        return directory;
    }

    @Override
    public Directory buildIndex(List<RetrievalDoc> docs, Map<String, String> params) throws IndexerException {
        if (docs == null) {
            throw new IndexerException("The document list is missing");
        }

        Directory directory;

        IndexWriterConfig config = new IndexWriterConfig(new WhitespaceAnalyzer());

        IndexWriter writer = null;

        try {
            // Null is passed as the file, which works only with implementations such as the
            // in-memory one that never read it.
            directory = getIndexingDirectory(null);

            writer = new IndexWriter(directory, config);

            for (RetrievalDoc retDoc : docs) {
                Document luceneDoc = getLuceneDocument(retDoc);
                writer.addDocument(luceneDoc);
            }

        } catch (IOException e) {
            throw new IndexerException(e.getMessage());
        } finally {
            try {
                if(writer != null)
                    writer.close();
            } catch (IOException e) {
                throw new IndexerException(e.getMessage());
            }
        }

        return directory;
    }

    /**
     * Supplies the storage for the index; the file argument is the checked index folder, or null
     * in the path-less buildIndex.
     */
    public abstract Directory getIndexingDirectory(File indexFile) throws IOException;

    /**
     * Each field gets its own new FieldType because the three fields are indexed differently.
     */
    protected Document getLuceneDocument(RetrievalDoc doc) {
        Document luceneDoc = new Document();
        FieldType type;

        type = new FieldType();
        type.setStoreTermVectors(true);
        type.setTokenized(true);
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
        type.setStoreTermVectorPositions(true);
        type.setStored(true);
        // The id is indexed with document frequencies and term vectors with positions, and it is
        // also stored so that hits can be mapped back to a RetrievalDoc.
        luceneDoc.add(new Field("docNo", doc.getDocId().toString(), type));

        type = new FieldType();
        type.setStoreTermVectors(false);
        type.setTokenized(false);
        type.setStored(true);
        // No index options are set, so the name is stored for display but is not searchable.
        luceneDoc.add(new Field("docName", doc.getDocName(), type));

        type = new FieldType();
        type.setStoreTermVectors(true);
        type.setTokenized(true);
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
        type.setStoreTermVectorPositions(true);

        // The body is indexed with term vectors but not stored, so its text cannot be read back
        // from a search hit.
        luceneDoc.add(new Field("text", doc.getDocText(), type));

        return luceneDoc;
    }
}
