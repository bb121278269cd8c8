/*
 * Supplies the inherited retrieval indexer with an in-memory Lucene directory, so the index is
 * built in RAM, the given file is ignored and nothing is written to disk.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DirectoryRetrievalIndexer;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class AuthorCGIndexer extends DirectoryRetrievalIndexer
{
    @Override
    public Directory getIndexingDirectory( File indexFile )
            throws IOException
    {
        return new RAMDirectory();
    }
}
