/*
 * Keeps the index in memory: each call returns a fresh RAMDirectory and ignores the file argument,
 * which may be null.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class RAMRetrievalIndexer extends DirectoryRetrievalIndexer {

    @Override
    public Directory getIndexingDirectory(File indexFile) throws IOException {
        return new RAMDirectory();
    }
}
