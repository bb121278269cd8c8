package edu.zalvador.cs.severe.ir4se.processor.controllers;

import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.IndexerException;

import java.util.List;
import java.util.Map;

import org.apache.lucene.store.Directory;

/**
 * Builds a Lucene index of the corpus docs, in the given folder or where the implementation
 * chooses.
 */
public interface RetrievalIndexer {

    Directory buildIndex(String indexPath, List<RetrievalDoc> docs, Map<String, String> params)
            throws IndexerException;

    Directory buildIndex(List<RetrievalDoc> docs, Map<String, String> params) throws IndexerException;
}
