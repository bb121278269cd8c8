/*
 * Stores the index on disk by opening a Lucene FSDirectory at the path of the file that buildIndex
 * passes in.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DefaultRetrievalIndexer extends DirectoryRetrievalIndexer {

    @Override
    public Directory getIndexingDirectory(File indexFile) throws IOException {
        return FSDirectory.open(indexFile.toPath());
    }
}
