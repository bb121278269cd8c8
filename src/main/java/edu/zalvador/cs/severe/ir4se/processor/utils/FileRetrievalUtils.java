package edu.zalvador.cs.severe.ir4se.processor.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File helpers for the processors' index and output files.
 */
public class FileRetrievalUtils {

    /**
     * Afterwards the folder exists, with its parents, and is empty.
     */
    public static void createEmptyFolder(String folderPath) throws IOException {
        File folder = new File(folderPath);
        FileUtils.forceMkdir(folder);
        FileUtils.cleanDirectory(folder);
    }

    /**
     * A missing file is not an error.
     */
    public static void removeFile(String filePath) throws IOException {
        FileUtils.deleteQuietly(new File(filePath));
    }
}
