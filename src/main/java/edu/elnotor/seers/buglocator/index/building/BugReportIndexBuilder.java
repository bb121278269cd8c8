package edu.elnotor.seers.buglocator.index.building;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.index.building.IndexBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SourceFileIDFinder;

/**
 * Indexes the bug reports of one system, so that BugLocator can find the reports similar to a new
 * one and the files they fixed. The fixed files are stored as the document ids of the source-code
 * index, joined by ';'.
 */
public class BugReportIndexBuilder extends IndexBuilder<BugReport> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BugReportIndexBuilder.class);

  private final Path sourceCodeIndexPath;
  private SourceFileIDFinder sourceFileIDFinder;

  public BugReportIndexBuilder(Path sourceCodeIndexPath) {
    super(BugReport.class);
    this.sourceCodeIndexPath = sourceCodeIndexPath;
  }

  @Override
  public void buildIndex(Path sourceFilePath, Path indexPath) throws IOException {
    // The source-code index is only opened when this index is actually built.
    sourceFileIDFinder = new SourceFileIDFinder(sourceCodeIndexPath);
    super.buildIndex(sourceFilePath, indexPath);
  }

  /**
   * Fixed files missing from the source-code index are logged and left out; a report with no
   * fixed file left is not indexed.
   */
  @Override
  protected Document createDocument(BugReport item) throws IOException {
    List<String> fixedFileIDs = new ArrayList<>();
    for (String fixedFile : item.getFixedFiles()) {
      try {
        fixedFileIDs.add(String.valueOf(sourceFileIDFinder.get(fixedFile)));
      } catch (IllegalArgumentException e) {
        LOGGER.error("Ignoring fixed file of bug " + item.getKey() + ": " + e.getMessage());
      }
    }
    if (fixedFileIDs.isEmpty()) {
      LOGGER.error("Ignoring bug " + item.getKey() + " without fixed files in the index");
      return null;
    }

    Document document = new Document();
    document.add(new StringField("key", item.getKey(), Field.Store.YES));
    // A missing title or description adds no text.
    String fullText = (item.getTitle() != null ? item.getTitle() : "") + " "
        + (item.getDescription() != null ? item.getDescription() : "");
    document.add(new Field("fullText", fullText, storedWithTermVectors));
    // An unknown resolution date is stored as 0, below the lower bound BugLocatorRetriever
    // filters with, so such a report is never taken as a similar one.
    long resolutionDate = item.getResolutionDate() != null ? item.getResolutionDate().getMillis() : 0L;
    document.add(new LongField("resolutionDate", resolutionDate, Field.Store.YES));
    document.add(new StoredField("fixedFiles", String.join(";", fixedFileIDs)));
    return document;
  }
}
