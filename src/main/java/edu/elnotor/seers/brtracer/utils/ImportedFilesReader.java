/*
 * Turns a document's imports into the document IDs of the files they resolve to: the stored
 * "imports" field is split on semicolons, each statement is resolved by the PackageTree, and all
 * hits are merged into one array.
 */
package edu.elnotor.seers.brtracer.utils;

import edu.elnotor.seers.entity.PackageTree;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;

import utils.CachedIndexReader;

public class ImportedFilesReader extends CachedIndexReader<Integer, int[]> {

    private final PackageTree packageTree;

    public ImportedFilesReader(IndexReader indexReader, PackageTree packageTree) {
        super(indexReader);
        this.packageTree = packageTree;
    }

    @Override
    protected int[] getNewValue(Integer key) throws IOException {
        // A set, so a file reached through several imports appears only once; the array order
        // follows the HashSet, not the import order.
        Set<Integer> importedFiles = new HashSet<>();

        Arrays.stream(indexReader.document(key).get("imports").split(";"))
                .forEach((importStatement -> {
                    for (int docID : packageTree.getFilesForImport(importStatement)) {
                        importedFiles.add(docID);
                    }
                }));


        return importedFiles.stream().mapToInt(id -> id).toArray();
    }
}
